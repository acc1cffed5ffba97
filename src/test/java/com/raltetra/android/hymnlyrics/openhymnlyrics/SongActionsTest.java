/*
 * Tests the list's long-press menu and the favorite marker. Each action starts with longPress,
 * which opens the item menu for a title, and choose, which picks an entry. Results are read from
 * started intents, the clipboard, the newest dialog and the service.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest extends AppTestSupport {

	@Test
	public void favoriteIsStoredListedAndStarredInSingleScreen() {
		start();
		longPress("Silent Night");
		choose("Add to favorites");
		menu(R.id.filters);
		choose("Show favorites");
		assertEquals("Silent Night|", titles());

		HymnLyricsPlusCoreActivity.openHymnInNewScreen = true;
		// Row 0 is Silent Night, because the favorites filter leaves a single row.
		shadowOf(controller.get().getListView()).performItemClick(0);
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		SingleHymnActivity single = Robolectric.buildActivity(SingleHymnActivity.class, open).setup().get();
		assertEquals("Silent Night ★", ((TextView) single.findViewById(R.id.title)).getText().toString());

		longPress("Silent Night");
		choose("Remove from favorites");
		// Removing the favorite while the favorites filter is on empties the list.
		assertEquals("", titles());
	}

	@Test
	public void longPressSharesCopiesSearchesShowsInfoAndEditsNumber() {
		HymnLyricsPlusCoreActivity main = start();
		longPress("Amazing Grace");
		choose("Share");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Amazing Grace", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text starts with the author, then the lyrics without chord markers.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"John Newton\n\nAmazing grace! How sweet the sound\n"));

		longPress("Amazing Grace");
		choose("Copy to clipboard");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text, unlike the shared text, starts with the title and keeps the raw chord
		// markers in angle brackets.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(
				"Amazing Grace\n\nJohn Newton\n\n<G>Amazing <G7>grace!"));

		longPress("Amazing Grace");
		choose("YouTube");
		assertEquals("https://m.youtube.com/results?q=Amazing%20Grace ",
				shadowOf(main).getNextStartedActivity().getDataString());

		longPress("Amazing Grace");
		choose("Hymn info");
		assertTrue(((TextView) latestDialog().findViewById(R.id.background_text)).getText()
				.toString().contains("printed in the Olney Hymns of 1779"));

		// Numbers are shown and the list is sorted by hymn number, so the renumbered song is
		// expected at row index 3.
		HymnLyricsPlusCoreActivity.showHymnNumbers = true;
		HymnLyricsPlusCoreActivity.sortBy = Sort.HYMN_NUMBER;
		longPress("O God, Our Help in Ages Past");
		choose("Edit song number");
		Dialog number = latestDialog();
		((EditText) number.findViewById(R.id.hymnNumberInput)).setText("3");
		number.findViewById(R.id.song_save).performClick();
		idle();
		assertEquals(3, new HymnLyricsService(main).retrieveByTitle("O God, Our Help in Ages Past")
				.getHymnNumber().intValue());
		assertEquals(3, position("O God, Our Help in Ages Past"));
		LinearLayout row = (LinearLayout) list().getView(3, null, null);
		// The row label combines number and title as "3. title".
		assertEquals("3. O God, Our Help in Ages Past", ((TextView) row.getChildAt(0)).getText());
	}

}
