/*
 * Answers the daily alarm by picking one song and posting a notification that opens it. It reads
 * every song in title order, takes the one at the day of the year modulo the song count, and puts
 * that song's id in the open_id extra of the main screen intent.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.hotd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltetra.android.hymnlyrics.openhymnlyrics.HymnLyricsPlusCoreActivity;
import com.raltetra.android.hymnlyrics.openhymnlyrics.R;
import com.raltetra.android.hymnlyrics.openhymnlyrics.Sort;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Posts the hymn of the day: the song at the day of the year's place in the title order.
 * Tapping the notification opens that song.
 */
public class HotdAlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "hotd";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ArrayList<HymnLyricsMO> hymns = new HymnLyricsService(context).retrieveAll(Sort.TITLE);
		// With no songs there is nothing to show, and the modulo below would divide by zero.
		if (hymns.isEmpty()) {
			return;
		}
		// DAY_OF_YEAR starts at 1, so with 8 songs day 1 gives index 1 and day 8 gives index 0;
		// the cycle repeats every 8 days and shifts when a new year begins.
		HymnLyricsMO hymn = hymns.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % hymns.size());

		Intent open = new Intent(context, HymnLyricsPlusCoreActivity.class);
		open.putExtra("open_id", hymn.getId());
		// FLAG_UPDATE_CURRENT lets today's open_id replace yesterday's in the single intent with
		// request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating the channel on every alarm is allowed; an existing channel with this id is
		// kept.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				"Hymn Of The Day", NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("Hymn Of The Day")
				.setContentText(hymn.getTitle())
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		// The fixed id makes each day's notification replace the previous one instead of stacking.
		manager.notify(NOTIFICATION_ID, notification);
	}

}
