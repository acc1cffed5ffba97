/*
 * Schedules and cancels a daily repeating broadcast aimed at this app's own package. setupAlarm
 * and cancel build the same PendingIntent, with the same action, package and request code 0.
 * Because of that, cancel matches the alarm that setupAlarm set, and a second setupAlarm replaces
 * the first alarm instead of adding another.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.hotd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules the daily "HOTD_ALARM" broadcast that HotdAlarmReceiver answers.
 */
public class HotdAlarmManager {

	public static final String ACTION = "HOTD_ALARM";

	private static final int HOUR_OF_DAY = 8;

	private final Context context;

	public HotdAlarmManager(Context context) {
		this.context = context;
	}

	/**
	 * Repeats every day at eight in the morning, from the next one on.
	 */
	public void setupAlarm() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// Once eight o'clock has passed today, as at 9:30, the first run moves to 8:00 tomorrow;
		// before then it stays today.
		if (calendar.before(Calendar.getInstance())) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		// RTC doesn't wake the device, so a broadcast that falls due while it sleeps waits until
		// it wakes.
		getAlarmManager().setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, getAlarmIntent());
	}

	public void cancel() {
		getAlarmManager().cancel(getAlarmIntent());
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getAlarmIntent() {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

}
