/*
 * Tests songs the user creates through the custom-songs menu: adding them, editing them in place
 * from a long press, deleting them, the validation messages, and backing them up to and loading
 * them from text files. addSong opens the editor, stores it in songDialog, fills the title, lyrics
 * and category fields and presses save; fill and save act on whatever dialog songDialog holds. The
 * file tests answer the document-picker intent at once with a file URI. They then wait for the
 * result alert, which appears only after waitFor has polled.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomSongsTest extends AppTestSupport {

	/**
	 * Editor dialog used by fill and save; addSong and the edit step each point it at the newest
	 * dialog.
	 */
	private Dialog songDialog;

	/**
	 * Replaces the field's text, so passing "" clears it.
	 */
	private void fill(int id, String text) {
		((EditText) songDialog.findViewById(id)).setText(text);
	}

	private void save() {
		songDialog.findViewById(R.id.song_save).performClick();
		idle();
	}

	private void addSong(String title, String lyrics, String category) {
		menu(R.id.custom_songs);
		choose("Add song");
		songDialog = latestDialog();
		fill(R.id.titleInput, title);
		fill(R.id.lyricsInput, lyrics);
		fill(R.id.hymnCategoryInput, category);
		save();
	}

	/**
	 * Builds a new service on the running activity for each call, so checks read songs through the
	 * service rather than from the list shown.
	 */
	private HymnLyricsService service() {
		return new HymnLyricsService(controller.get());
	}

	/**
	 * Message of the newest alert dialog, or "" when there is no alert or no message, so the
	 * startsWith checks inside waitFor never meet null.
	 */
	private String message() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
		return message == null ? "" : message.toString();
	}

	@Test
	public void customSongIsAddedEditedInPlaceAndDeleted() {
		start();
		addSong("Morning Song", "Lord, I sing", "Morning");
		assertTrue(titles().contains("Morning Song|"));
		assertTrue(service().retrieveByTitle("Morning Song").isUserSong());
		longPress("Morning Song");
		// Marking the song as a favorite before the edit lets the test check that saving the edit
		// keeps that flag.
		choose("Add to favorites");

		longPress("Morning Song");
		choose("Edit custom song");
		songDialog = latestDialog();
		assertEquals("Morning Song", ((EditText) songDialog.findViewById(R.id.titleInput))
				.getText().toString());
		// The new lyrics begin with a chord marker in angle brackets; the test expects hasChords
		// to become true from that text.
		fill(R.id.lyricsInput, "<G>Lord, we sing");
		save();
		// A count of one after the edit shows that the save replaced the song instead of adding a
		// copy.
		assertEquals(1, service().getCustomCount());
		HymnLyricsMO edited = service().retrieveByTitle("Morning Song");
		assertEquals("<G>Lord, we sing", edited.getLyrics());
		assertTrue(edited.isFavorite());
		assertTrue(edited.hasChords());

		addSong("Evening Song", "Now the day is over", "Evening");
		assertEquals(2, service().getCustomCount());
		// Adding a second song must leave the lyrics of the edited first song as they were.
		assertEquals("<G>Lord, we sing", service().retrieveByTitle("Morning Song").getLyrics());

		longPress("Evening Song");
		choose("Delete custom song");
		assertFalse(titles().contains("Evening Song"));
		// Deleting the song removes it from the list and from the service, which returns null for
		// its title.
		assertNull(service().retrieveByTitle("Evening Song"));
	}

	@Test
	public void emptyTitleOrLyricsShowsMessageAndSavesNothing() {
		start();
		// Empty title with lyrics given: the title message is shown and nothing is stored.
		addSong("", "Words", "");
		assertEquals("Please enter a title", message());
		// The same dialog is still open after the rejected save, so its fields are filled again
		// and saved a second time.
		fill(R.id.titleInput, "No Words");
		fill(R.id.lyricsInput, "");
		save();
		assertEquals("Please enter the lyrics", message());
		assertEquals(0, service().getCustomCount());
	}

	@Test
	public void categoryFilterOffersTheCategoryOfANewCustomSong() {
		start();
		// The category list is opened once before the song exists. The pick made after adding the
		// song then checks that the new category is offered.
		menu(R.id.filters);
		choose("Filter by category");
		choose("Peace");
		addSong("Evening Song", "Now the day is over", "Evening");
		menu(R.id.filters);
		choose("Filter by category");
		choose("Evening");
		assertEquals("Evening Song|", titles());
	}

	/**
	 * Option 0 backs up through a create-document intent; any other value loads through an
	 * open-document intent. The picker is answered with RESULT_OK and the file's URI.
	 */
	private void pickFile(int option, File file) {
		menu(R.id.custom_songs);
		choose(option == 0 ? "Backup songs" : "Load songs");
		Intent picker = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(option == 0 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT,
				picker.getAction());
		shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
	}

	private String load(String text) throws Exception {
		// Writes the text as UTF-8 to a temporary file and loads it, then waits for the summary
		// alert and presses its positive button. Resetting the alert shadow afterwards stops the
		// next load's waitFor from seeing this summary.
		File file = File.createTempFile("songs", ".txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		pickFile(1, file);
		waitFor(() -> message().startsWith("Songs inserted"));
		String result = message();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		return result;
	}

	@Test
	public void backupWritesCustomSongsAndLoadingItBackAppliesTheFile() throws Exception {
		start();
		addSong("Evening Song", "Now the day is over", "Evening");
		File backup = File.createTempFile("backup", ".txt");
		pickFile(0, backup);
		// The backup is complete once the alert reports one saved song.
		waitFor(() -> message().startsWith("Custom songs saved: 1"));
		String text = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
		// Expected backup format: the Title, Author, Keywords (with a trailing comma) and Number
		// lines, then "Lyrics:", the lyric lines and a "---" separator. The song was added without
		// a number and is written as 9999999.
		assertEquals("Title: Evening Song\nAuthor: \nKeywords: Evening,\nNumber: 9999999\n"
				+ "Lyrics:\nNow the day is over\n---\n", text);

		// Traced: custom songs are deleted first, then Rock of Ages is made a favorite. Unknown
		// matches no song, so favoriting and clearing it changes nothing. Evening Song is inserted
		// again from the backup text, and New Song is inserted with number 12 even though no "---"
		// follows it. That gives 2 inserted, 0 updated, 2 numbered and 1 favorite.
		assertEquals("Songs inserted: 2\nSongs updated: 0\nHymn number count: 2\nFavorites: 1",
				load("Delete custom\nFavorite: Rock of Ages\nFavorite: Unknown\nClear favorite: Unknown\n" + text
						+ "Title: New Song\nNumber: 12\nLyrics:\nNew words\n"));
		assertEquals("Evening Song|New Song|", String.join("|",
				service().retrieveCustomSongs(0).stream().map(HymnLyricsMO::getTitle)
						.toArray(String[]::new)) + "|");
		assertEquals(12, service().retrieveByTitle("New Song").getHymnNumber().intValue());
		// New Song has no Keywords line, so it must not inherit Evening from the song before it.
		assertFalse(service().retrieveByTitle("New Song").getKeywords().contains("Evening"));
		assertTrue(service().retrieveByTitle("Rock of Ages").isFavorite());
	}

	@Test
	public void fileCommandsApplyWithoutInsertingSongs() throws Exception {
		start();
		// Commands alone insert nothing, so every count is 0; the 8 built-in songs remain and
		// Clear numbers sets their numbers to Sort.MAX.
		assertEquals("Songs inserted: 0\nSongs updated: 0\nHymn number count: 0\nFavorites: 0",
				load("Delete custom\nClear numbers\n"));
		assertEquals(8, service().getCount());
		assertEquals(Sort.MAX, service().retrieveByTitle("Amazing Grace").getHymnNumber().intValue());

		// Commands apply in file order: Rock of Ages is made a favorite and then cleared, leaving
		// only Silent Night.
		load("Favorite: Silent Night\nFavorite: Rock of Ages\nClear favorite: Rock of Ages\n");
		assertEquals(1, service().retrieveFavorites(0).size());
		assertEquals("Silent Night", service().retrieveFavorites(0).get(0).getTitle());

		// Clear favorites and Delete built-in songs follow the insert of Mine, leaving Mine as the
		// only song and no favorites.
		load("Title: Mine\nLyrics:\nWords\n---\nClear favorites\nDelete built-in songs\n");
		assertEquals(0, service().retrieveFavorites(0).size());
		assertEquals("Mine|", titles());
		// Delete all removes custom and built-in songs alike, leaving a count of 0.
		load("Delete all\n");
		assertEquals(0, service().getCount());
	}

}
