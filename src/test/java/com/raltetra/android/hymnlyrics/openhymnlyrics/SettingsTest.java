/*
 * Tests the settings dialog and the data actions it offers, reached through the real menu. Changes
 * to the spinners, checkboxes and search text apply when OK is pressed. They are expected to
 * survive a restart and be restored into the main activity's static fields. The reload and delete
 * buttons ask for confirmation in an alert, whose positive button confirm presses. The last test
 * covers the daily song alarm, its notification and the screen that the notification opens.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	/**
	 * Each call opens a new settings dialog from the menu and returns the newest dialog.
	 */
	private Dialog settings() {
		menu(R.id.settings);
		return latestDialog();
	}

	/**
	 * Calls the spinner's selection listener directly, with a null view and the position as id.
	 */
	private void select(Dialog settings, int spinnerId, int position) {
		Spinner spinner = (Spinner) settings.findViewById(spinnerId);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private HymnLyricsService service() {
		return new HymnLyricsService(controller.get());
	}

	/**
	 * Inserts through the service directly, without going through the editor dialog.
	 */
	private void addCustomSong(String title) {
		HymnLyricsMO song = new HymnLyricsMO();
		song.setTitle(title);
		song.setLyrics("Words");
		song.setUserSong(true);
		service().create(song);
	}

	@Test
	public void settingsApplyOnDismissAndAreKeptAcrossRestart() {
		HymnLyricsPlusCoreActivity main = start();
		Dialog settings = settings();
		// Font size position 3 is expected to give a jump box text size of 20 and, after restart,
		// a scale factor of 1.25.
		select(settings, R.id.fontSizeSpinner, 3);
		select(settings, R.id.styleSpinner, 1);
		// Each checkbox starts off, so one click turns it on.
		click(settings, R.id.refrainBetweenStanzasCheckBox);
		click(settings, R.id.showChordsCheckbox);
		click(settings, R.id.showHymnNumbersCheckbox);
		click(settings, R.id.openHymnInNewScreenCheckbox);
		((EditText) settings.findViewById(R.id.youtubeSearchText)).setText("choir");
		click(settings, R.id.okButton);

		assertEquals(20f, ((TextView) main.findViewById(R.id.jumpToBox)).getTextSize(), 0.01);
		// Style 1 is expected to paint the window background with the color Colors gives for style
		// 1.
		assertEquals(Colors.getBackgroundColor(1),
				((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
		assertEquals("Amazing Grace", list().getHymn(0).getTitle());
		assertEquals("O God, Our Help in Ages Past", list().getHymn(7).getTitle());
		LinearLayout row = (LinearLayout) list().getView(0, null, null);
		// With numbers shown, a row's label reads "number. title".
		assertEquals("1. Amazing Grace", ((TextView) row.getChildAt(0)).getText().toString());

		// The activity is destroyed and every static setting is reset to its default. The values
		// checked after the new start can then only come from storage, not from leftover static
		// fields.
		controller.pause().stop().destroy();
		HymnLyricsPlusCoreActivity.scaleFactor = 1;
		HymnLyricsPlusCoreActivity.style = 0;
		HymnLyricsPlusCoreActivity.refrainBetweenStanzas = false;
		HymnLyricsPlusCoreActivity.showChords = false;
		HymnLyricsPlusCoreActivity.showHymnNumbers = false;
		HymnLyricsPlusCoreActivity.openHymnInNewScreen = false;
		HymnLyricsPlusCoreActivity.youtubeSearch = "";
		start();
		assertEquals(1.25f, HymnLyricsPlusCoreActivity.scaleFactor, 0);
		assertEquals(1, HymnLyricsPlusCoreActivity.style);
		assertTrue(HymnLyricsPlusCoreActivity.refrainBetweenStanzas);
		assertTrue(HymnLyricsPlusCoreActivity.showChords);
		assertTrue(HymnLyricsPlusCoreActivity.showHymnNumbers);
		assertTrue(HymnLyricsPlusCoreActivity.openHymnInNewScreen);
		assertEquals("choir", HymnLyricsPlusCoreActivity.youtubeSearch);
		// The list order after restart matches the order seen before it.
		assertEquals("O God, Our Help in Ages Past", list().getHymn(7).getTitle());
	}

	@Test
	public void reloadRestoresBuiltinSongsKeepingFavoritesAndDeletesRemoveTheChosenSet() {
		start();
		addCustomSong("Mine");
		addCustomSong("Yours");
		longPress("Silent Night");
		choose("Add to favorites");
		HymnLyricsMO rock = service().retrieveByTitle("Rock of Ages");
		// Changing a built-in song's number makes the reload visible: waitFor polls until Rock of
		// Ages is back at 7.
		rock.setHymnNumber(99);
		service().update(rock);

		click(settings(), R.id.reloadData);
		confirm();
		waitFor(() -> service().retrieveByTitle("Rock of Ages").getHymnNumber() == 7);
		assertTrue(service().retrieveByTitle("Silent Night").isFavorite());
		// 8 built-in plus 2 custom songs: reload keeps the custom songs and the favorite.
		assertEquals(10, list().getCount());

		click(settings(), R.id.deleteBuiltin);
		confirm();
		// Deleting built-in songs leaves only the custom ones; deleting custom songs next empties
		// the list.
		assertEquals("Mine|Yours|", titles());
		click(settings(), R.id.deleteCustom);
		confirm();
		assertEquals("", titles());
	}

	@Test
	public void reloadRestoresBuiltinSongsWhenOnlyCustomSongsRemain() {
		start();
		addCustomSong("Mine");
		click(settings(), R.id.deleteBuiltin);
		confirm();
		assertEquals("Mine|", titles());
		click(settings(), R.id.reloadData);
		confirm();
		// Reload must restore the built-in songs even when none remain, giving 8 plus Mine.
		waitFor(() -> list().getCount() == 9);
	}

	@Test
	public void hymnOfTheDayNotifiesASongThatTheNotificationOpens() throws Exception {
		HymnLyricsPlusCoreActivity main = start();
		// Checking the box is expected to schedule an alarm that repeats once a day.
		click(settings(), R.id.notifyHotdCheckbox);
		ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// Sending the alarm's PendingIntent by hand posts the notification, whose text must be a
		// title in the list.
		alarm.operation.send();
		idle();
		Notification notification = shadowOf(main.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0);
		String title = notification.extras.getString(Notification.EXTRA_TEXT);
		assertTrue(titles().contains(title + "|"));
		// Unchecking the box cancels the alarm.
		click(settings(), R.id.notifyHotdCheckbox);
		assertNull(alarms.getNextScheduledAlarm());

		// A tap is simulated by starting the main activity with the notification's intent. The
		// activity is expected to forward to the single-song screen for the notified title.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		HymnLyricsPlusCoreActivity opened = Robolectric
				.buildActivity(HymnLyricsPlusCoreActivity.class, tap).setup().get();
		Intent single = shadowOf(opened).getNextStartedActivity();
		assertEquals(SingleHymnActivity.class.getName(), single.getComponent().getClassName());
		assertEquals(title, single.getStringExtra("title"));
	}

}
