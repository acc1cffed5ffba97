/*
 * Tests the main list. A tap expands a row in place or opens the single-song screen, depending on
 * a static setting. The jump box scrolls to a title prefix, menu filters narrow and label the
 * list, and dragging near the right edge shows a letter overlay. Rows are read by asking the
 * adapter for the view at a position and joining its text views.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SongListTest extends AppTestSupport {

	/**
	 * Each child TextView's text followed by a newline, so a collapsed row gives just "Title\n".
	 */
	private String rowText(String title) {
		LinearLayout row = (LinearLayout) list().getView(position(title), null, null);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			text.append(((TextView) row.getChildAt(i)).getText()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void tapExpandsRowToAuthorAndLyricsThenCollapses() {
		start();
		ListView lv = controller.get().getListView();
		shadowOf(lv).performItemClick(position("Amazing Grace"));
		// A first tap expands the row to title, author, a blank line and lyrics; the second tap
		// collapses it to the title.
		assertTrue(rowText("Amazing Grace").startsWith(
				"Amazing Grace\nJohn Newton\n\nAmazing grace! How sweet the sound\n"));
		shadowOf(lv).performItemClick(position("Amazing Grace"));
		assertEquals("Amazing Grace\n", rowText("Amazing Grace"));
	}

	@Test
	public void tapOpensSingleScreenWhenSetToNewScreen() {
		start();
		HymnLyricsPlusCoreActivity.openHymnInNewScreen = true;
		shadowOf(controller.get().getListView()).performItemClick(position("Silent Night"));
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SingleHymnActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent carries the song's title and author as extras.
		assertEquals("Silent Night", intent.getStringExtra("title"));
		assertEquals("Joseph Mohr", intent.getStringExtra("author"));
	}

	@Test
	public void jumpBoxScrollsToFirstTitleStartingWithTheLetters() {
		start();
		// All 8 rows are expanded before the jump, which must still land on the matching row.
		for (int i = 0; i < 8; i++) {
			shadowOf(controller.get().getListView()).performItemClick(i);
		}
		EditText jumpTo = (EditText) controller.get().findViewById(R.id.jumpToBox);
		// Lowercase "jo" is expected to match a title starting with "Joy", so the prefix match
		// ignores case.
		jumpTo.setText("jo");
		ListView lv = controller.get().getListView();
		// A measure and layout pass at 320 by 400 px is run so getFirstVisiblePosition reflects
		// the requested scroll.
		lv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 320, 400);
		assertEquals(position("Joy to the World"), lv.getFirstVisiblePosition());
	}

	/**
	 * Opens the filters menu, picks the option, types the text into the filter dialog and presses
	 * its filter button.
	 */
	private void filterBy(String option, String text) {
		menu(R.id.filters);
		choose(option);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.filterInput)).setText(text);
		dialog.findViewById(R.id.filter).performClick();
		idle();
	}

	@Test
	public void filtersListMatchingSongsAndNameTheFilter() {
		start();
		filterBy("Filter by title", "grace");
		// The label reads "Kind:text" for the text filters.
		assertEquals("Title:grace", filterLabel());
		assertEquals("Amazing Grace|", titles());
		// The filter must survive a pause and resume of the activity.
		controller.pause().resume();
		assertEquals("Amazing Grace|", titles());
		filterBy("Filter by author", "watts");
		assertEquals("Author:watts", filterLabel());
		// "watts" matches two authors whose names are capitalized, so author matching is partial
		// and ignores case.
		assertEquals("Joy to the World|O God, Our Help in Ages Past|", titles());
		filterBy("Filter by lyrics", "river");
		assertEquals("Lyrics:river", filterLabel());
		assertEquals("It Is Well with My Soul|", titles());

		menu(R.id.filters);
		choose("Filter by category");
		choose("Christmas");
		assertEquals("Category:Christmas", filterLabel());
		assertEquals("Joy to the World|Silent Night|", titles());
		menu(R.id.filters);
		choose("Show songs with chords");
		assertEquals("Songs with chords", filterLabel());
		assertEquals("Amazing Grace|", titles());
		menu(R.id.filters);
		choose("Show favorites");
		assertEquals("Favorites", filterLabel());
		// No song has been made a favorite, so the favorites filter shows nothing.
		assertEquals("", titles());
		menu(R.id.filters);
		choose("Show all");
		assertEquals(8, list().getCount());
	}

	@Test
	public void customAndBuiltinFiltersAreOfferedOnceACustomSongExists() {
		start();
		menu(R.id.filters);
		// Without custom songs the filters menu leaves out "Show custom songs"; that dialog is
		// left open and the next menu call opens a new one.
		assertFalse(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
				.contains("Show custom songs"));
		HymnLyricsMO song = new HymnLyricsMO();
		song.setTitle("Evening Song");
		song.setLyrics("Now the day is over");
		song.setUserSong(true);
		new HymnLyricsService(controller.get()).create(song);
		menu(R.id.filters);
		choose("Show custom songs");
		assertEquals("Custom songs", filterLabel());
		assertEquals("Evening Song|", titles());
		menu(R.id.filters);
		choose("Show built-in songs");
		assertEquals("Built-in songs", filterLabel());
		// The built-in filter shows the 8 built-in songs and leaves out Evening Song.
		assertEquals(8, list().getCount());
	}

	/** Drags the list by the given distance and returns the overlay while the finger is down. */
	private TextView drag(float x, int distance) throws Exception {
		HymnLyricsPlusCoreActivity main = controller.get();
		long down = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 250, 0));
		for (int step = 1; step <= 10; step++) {
			main.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20,
					MotionEvent.ACTION_MOVE, x, 250 + distance * step / 10, 0));
			idle();
		}
		Field overlay = HymnLyricsPlusCoreActivity.class.getDeclaredField("overlay");
		overlay.setAccessible(true);
		return (TextView) overlay.get(main);
	}

	/**
	 * An up event ends the gesture, so the next drag starts from a fresh down.
	 */
	private void lift() {
		long now = SystemClock.uptimeMillis();
		controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	@Test
	public void dragShowsOverlayLetterOnlyNearRightEdge() throws Exception {
		start();
		// 20 px from the right edge, the finger moves up 200 px, which scrolls the list to later
		// rows, so the first visible row is past 0.
		TextView overlay = drag(controller.get().getListView().getWidth() - 20, -200);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		int first = controller.get().getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		// The overlay shows the first letter of the first visible title.
		assertEquals(list().getHymn(first).getTitle().substring(0, 1), overlay.getText());
		lift();
		// Dragging 20 px from the left edge leaves the overlay hidden.
		assertEquals(View.INVISIBLE, drag(20, 200).getVisibility());
	}

}
