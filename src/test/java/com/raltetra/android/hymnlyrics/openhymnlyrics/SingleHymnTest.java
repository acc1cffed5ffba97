/*
 * Tests the single-song screen, which the list opens when the open-in-new-screen setting is on.
 * open sets that static flag, clicks the row and builds SingleHymnActivity from the intent the
 * main activity started. Each call therefore gives a fresh screen built with the current static
 * settings. The checks cover how chords and refrains are laid out and the screen's menu actions
 * for custom and built-in songs.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SingleHymnTest extends AppTestSupport {

	private SingleHymnActivity open(String title) {
		HymnLyricsPlusCoreActivity.openHymnInNewScreen = true;
		// Needs start to have run; position throws if the title is not in the list.
		shadowOf(controller.get().getListView()).performItemClick(position(title));
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SingleHymnActivity.class, intent).setup().get();
	}

	private static String text(SingleHymnActivity single, int id) {
		return ((TextView) single.findViewById(id)).getText().toString();
	}

	/**
	 * Passes a new RoboMenu to onPrepareOptionsMenu and reads back the visibility of the edit
	 * item.
	 */
	private static boolean offersEdit(SingleHymnActivity single) {
		Menu menu = new RoboMenu(single);
		single.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.edit_song).isVisible();
	}

	@Test
	public void showsSongWithChordsAndRefrainAsSet() {
		start();
		// The settings are static fields, so they are set before open builds the screen.
		HymnLyricsPlusCoreActivity.showChords = true;
		HymnLyricsPlusCoreActivity.refrainBetweenStanzas = true;
		SingleHymnActivity single = open("Amazing Grace");
		assertEquals("Amazing Grace", text(single, R.id.title));
		// With chords on, each chord line is written above its lyric line, and a monospace
		// typeface keeps the chords over their syllables.
		assertTrue(text(single, R.id.lyrics).startsWith("John Newton\n\n"
				+ "G       G7         C         G\nAmazing grace! How sweet the sound\n"));
		assertEquals(Typeface.MONOSPACE, ((TextView) single.findViewById(R.id.lyrics)).getTypeface());
		// split("Refrain:").length - 1 counts the occurrences. With the refrain repeated between
		// stanzas it appears 3 times, and with that setting off it appears once.
		assertEquals(3, text(open("It Is Well with My Soul"), R.id.lyrics).split("Refrain:").length - 1);

		HymnLyricsPlusCoreActivity.showChords = false;
		HymnLyricsPlusCoreActivity.refrainBetweenStanzas = false;
		assertTrue(text(open("Amazing Grace"), R.id.lyrics).startsWith(
				"John Newton\n\nAmazing grace! How sweet the sound\nThat saved"));
		assertEquals(1, text(open("It Is Well with My Soul"), R.id.lyrics).split("Refrain:").length - 1);
	}

	@Test
	public void menuSharesSearchesFavorsEditsDeletesAndCloses() {
		HymnLyricsPlusCoreActivity main = start();
		HymnLyricsService service = new HymnLyricsService(main);
		HymnLyricsMO song = new HymnLyricsMO();
		song.setTitle("Evening Song");
		song.setLyrics("Now the day is over");
		song.setKeywords("Evening");
		song.setHymnNumber(7);
		song.setUserSong(true);
		service.create(song);
		// The song is created outside the list, so reloadData rebuilds the adapter, sorted by
		// title, before open looks up its row.
		list().reloadData(Sort.TITLE);
		SingleHymnActivity single = open("Evening Song");
		assertTrue(offersEdit(single));

		shadowOf(single).clickMenuItem(R.id.share);
		// Share starts a chooser, and the send intent is its EXTRA_INTENT. With no author set, the
		// shared text begins with the lyrics.
		Intent send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Now the day is over\n\n"));
		shadowOf(single).clickMenuItem(R.id.youtube);
		// The search intent is read from the main activity, not from the single-song screen.
		assertEquals("https://m.youtube.com/results?q=Evening%20Song ",
				shadowOf(main).getNextStartedActivity().getDataString());

		shadowOf(single).clickMenuItem(R.id.add_favorite);
		// A favorite is marked by a star after the title; remove_favorite takes the star away
		// again.
		assertEquals("Evening Song ★", text(single, R.id.title));
		assertTrue(service.retrieveByTitle("Evening Song").isFavorite());
		shadowOf(single).clickMenuItem(R.id.remove_favorite);
		assertEquals("Evening Song", text(single, R.id.title));
		assertFalse(service.retrieveByTitle("Evening Song").isFavorite());

		shadowOf(single).clickMenuItem(R.id.edit_song);
		Dialog edit = latestDialog();
		((EditText) edit.findViewById(R.id.lyricsInput)).setText("Night is drawing nigh");
		edit.findViewById(R.id.song_save).performClick();
		// Saving the edit keeps number 7 and updates the lyrics shown without reopening the
		// screen.
		assertEquals("Night is drawing nigh", service.retrieveByTitle("Evening Song").getLyrics());
		assertEquals(7, service.retrieveByTitle("Evening Song").getHymnNumber().intValue());
		assertEquals("Night is drawing nigh", text(single, R.id.lyrics));

		shadowOf(single).clickMenuItem(R.id.delete_song);
		assertNull(service.retrieveByTitle("Evening Song"));
		// Deleting the song also finishes the screen.
		assertTrue(single.isFinishing());

		SingleHymnActivity builtin = open("Silent Night");
		// Built-in songs do not offer the edit action.
		assertFalse(offersEdit(builtin));
		shadowOf(builtin).clickMenuItem(R.id.close);
		assertTrue(builtin.isFinishing());
	}

}
