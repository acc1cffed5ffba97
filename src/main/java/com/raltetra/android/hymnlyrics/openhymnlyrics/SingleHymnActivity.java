/*
 * Shows one hymn's title and lyrics, styled from the static settings of
 * HymnLyricsPlusCoreActivity, and offers options to share it, search for a video and toggle its
 * favorite status. For user-created songs it also offers editing and deletion. onCreate copies the
 * launching intent's extras into fields and loads the stored record by id; setTitle and setLyrics
 * render from those fields and are rerun whenever the fields change. The options menu is rebuilt
 * before each display, so its visible items follow the current favorite flag and song kind.
 * Editing goes through two managed dialogs: a form that writes changes back through
 * HymnLyricsService, and a message box for validation errors.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetra.android.hymnlyrics.hymnlyricslibrary.ChordUtil;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.StanzaUtil;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

public class SingleHymnActivity extends Activity {

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
	 * refresh the matching dialog.
	 */
	private static final int DIALOG_MESSAGE = 10;
	private static final int DIALOG_CUSTOM_SONG = 16;
	/**
	 * Bundle key under which the text for the message dialog travels.
	 */
	private static final String MESSAGE = "Message";
	/**
	 * Stored record for hymnId, read only to decide which menu items apply.
	 */
	HymnLyricsMO hymn;
	private View view;
	private String title;
	private String author;
	private String lyrics;
	/**
	 * Stays 0 when the intent carries no extras, and that 0 is still used for the lookup in
	 * onCreate.
	 */
	private int hymnId;
	private boolean favorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			hymnId = extras.getInt("id");
			title = extras.getString("title");
			author = extras.getString("author");
			lyrics = extras.getString("lyrics");
			favorite = extras.getBoolean("favorite");
		}
		setContentView(R.layout.single_hymn);
		// Loaded after setContentView; the displayed text comes from the extras, not from this
		// record.
		hymn = service.retrieveById(hymnId);

		view =  getWindow().getDecorView();

		// Background colour is chosen from the shared style setting and applied to the whole
		// window decor view.
		int colour = Colors.getBackgroundColor(HymnLyricsPlusCoreActivity.style);
		view.setBackgroundColor(colour);
		setTitle();
		setLyrics();
	}

	private void setTitle() {
		// Local copy so the star suffix never ends up in the field, which the share and video
		// actions reuse.
		String title = this.title;
		if (favorite) {
			title = title + " ★";
		}
		TextView text =  (TextView) this.findViewById(R.id.title);
		// Wrapped in bold markup and parsed as HTML, so markup characters in the title are
		// interpreted rather than shown literally.
		text.setText(Html.fromHtml("<b>" + title + "</b>"));
		text.setTextSize(HymnLyricsPlusCoreActivity.fontSizeTitle * HymnLyricsPlusCoreActivity.scaleFactor);
		text.setTextColor(Colors.getTextColor(HymnLyricsPlusCoreActivity.style));
	}

	private void setLyrics() {
		TextView text =  (TextView) this.findViewById(R.id.lyrics);
		// An author, when present, is prefixed as its own paragraph followed by a blank line; an
		// empty or null author adds nothing.
		String authorHeading = "";
		if (this.author != null && this.author.length() > 0) {
			authorHeading += this.author + "\n\n";
		}
		if (HymnLyricsPlusCoreActivity.refrainBetweenStanzas) {
			// Overwrites the field itself, so later shares send the lyrics with the refrain
			// inserted.
			this.lyrics = StanzaUtil.refrainBetweenAllStanzas(this.lyrics);
		}
		if (HymnLyricsPlusCoreActivity.showChords) {
			text.setText(authorHeading + ChordUtil.showChords(lyrics));
		} else {
			text.setText(authorHeading + ChordUtil.stripChords(lyrics));
		}
		// Example: text size 20 and scale 1.5 give 30, or 27 when chords are shown, which also
		// switches to a monospace face.
		float fontSize = HymnLyricsPlusCoreActivity.fontSizeText * HymnLyricsPlusCoreActivity.scaleFactor;
		if (HymnLyricsPlusCoreActivity.showChords) {
			fontSize *= 0.90;
			text.setTypeface(Typeface.MONOSPACE);
		} else {
			text.setTypeface(Typeface.SANS_SERIF);
		}
		text.setTextSize(fontSize);
		text.setTextColor(Colors.getLyricsColor(HymnLyricsPlusCoreActivity.style));
	}

	/**
	 * Returns true without inflating anything; the items are added in onPrepareOptionsMenu
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Handles item selections
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.share) {
			shareHymn(title, author, lyrics);
			return true;
		} else if (item.getItemId() == R.id.youtube) {
			HymnLyricsPlusCoreActivity.startVideo(title);
			return true;
		} else if (item.getItemId() == R.id.add_favorite) {
			// Passes the flag value held before the toggle, then sets the local flag and redraws
			// the title so the star appears.
			HymnLyricsPlusCoreActivity.setFavoriteFlag(hymnId, favorite);
			this.favorite = true;
			setTitle();
			view.invalidate();
			return true;
		} else if (item.getItemId() == R.id.remove_favorite) {
			// Same sequence as adding, ending with the star removed from the title.
			HymnLyricsPlusCoreActivity.setFavoriteFlag(hymnId, favorite);
			this.favorite = false;
			setTitle();
			view.invalidate();
			return true;
		} else if (item.getItemId() == R.id.edit_song) {
			showDialog(DIALOG_CUSTOM_SONG);
			return true;
		} else if (item.getItemId() == R.id.delete_song) {
			HymnLyricsService service = new HymnLyricsService(getApplicationContext());
			// After deletion the activity closes, since there is nothing left to display.
			service.delete(hymnId);
			(Toast.makeText(getApplicationContext(), "Deleted custom song",
					Toast.LENGTH_LONG)).show();
			this.finish();
			return true;
		} else if (item.getItemId() == R.id.close) {
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Prepare optionsMenuItems
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and reinflated on every preparation so visibility reflects the current state
		// without stacking duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.single_hymn_menu, menu);
		MenuItem addFavorite = menu.findItem(R.id.add_favorite);
		MenuItem deleteFavorite = menu.findItem(R.id.remove_favorite);
		MenuItem shareLyrics = menu.findItem(R.id.share);
		MenuItem editSong = menu.findItem(R.id.edit_song);
		MenuItem deleteSong = menu.findItem(R.id.delete_song);
		
		// Sharing is offered for every song; edit and delete appear only for songs the user
		// created.
		if (hymn.isUserSong()) {
			shareLyrics.setVisible(true);
			editSong.setVisible(true);
			deleteSong.setVisible(true);
		} else {
			shareLyrics.setVisible(true);
			editSong.setVisible(false);
			deleteSong.setVisible(false);
		}

		if (this.favorite) {
			addFavorite.setVisible(false);
			deleteFavorite.setVisible(true);
		} else {
			addFavorite.setVisible(true);
			deleteFavorite.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void shareHymn(String title, String author, String lyrics) {
		// Any failure to build or start the chooser is caught and reported with a toast instead of
		// ending the activity.
		try {
			Intent intent = Intent.createChooser(
					HymnLyricsPlusCoreActivity.createShareIntent(title, author, lyrics),
					title);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			(Toast.makeText(this, "Could not share hymn",
					Toast.LENGTH_LONG)).show();
		}
	}

	/**
	 * Prepares dialog - sets messages before displaying dialog
	 * 
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs on every showing of a managed dialog, while onCreateDialog runs only on the first,
		// so per-showing content is refreshed here.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_MESSAGE:
			// The message dialog is built once, so each new text from args has to be set here.
			String message = args.getString(MESSAGE);
			((AlertDialog) dialog).setMessage(message);
			break;
		case DIALOG_CUSTOM_SONG:
			if (HymnLyricsPlusCoreActivity.ENABLE_CUSTOM_SONGS) {
				HymnLyricsService service = new HymnLyricsService(getApplicationContext());
				EditText title = (EditText) dialog.findViewById(R.id.titleInput);
				EditText author = (EditText) dialog.findViewById(R.id.authorInput);
				EditText lyrics = (EditText) dialog.findViewById(R.id.lyricsInput);
				// Fields are cleared and then reloaded from storage, so edits left unsaved by a
				// cancel do not carry over to the next showing.
				title.setText("");
				author.setText("");
				lyrics.setText("");
				HymnLyricsMO song = service.retrieveById(this.hymnId);
				if (song != null) {
					title.setText(song.getTitle());
					author.setText(song.getAuthor());
					lyrics.setText(song.getLyrics());
				}
			}
			break;
		}
	}

	/**
	 * Builds each managed dialog once per id; returns null when custom songs are disabled or the
	 * id is unknown.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {

		case DIALOG_MESSAGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = args.getString(MESSAGE);
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();
				}
			});
			return builder.create();

		case DIALOG_CUSTOM_SONG:
			if (HymnLyricsPlusCoreActivity.ENABLE_CUSTOM_SONGS) {
				return createCustomSongDialog(hymnId);
			} else {
				return null;
			}

		default:
			return null;
		}
	}

	/**
	 * Builds the full-screen, non-cancelable edit form for songId, prefilled when songId is
	 * positive and a record exists; save validates, stores and refreshes the screen, cancel only
	 * dismisses.
	 */
	public Dialog createCustomSongDialog(final int songId) {
		final Dialog dialog = new Dialog(this);
		final HymnLyricsService service = new HymnLyricsService(this);
		dialog.setContentView(R.layout.add_edit_song);
		dialog.setTitle(this.getString(R.string.Custom_Song));
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		final EditText title = (EditText) dialog.findViewById(R.id.titleInput);
		final EditText author = (EditText) dialog.findViewById(R.id.authorInput);
		final EditText lyrics = (EditText) dialog.findViewById(R.id.lyricsInput);
		if (songId > 0) {
			HymnLyricsMO song = service.retrieveById(songId);
			if (song != null) {
				title.setText(song.getTitle());
				author.setText(song.getAuthor());
				lyrics.setText(song.getLyrics());
			}
		}

		Button save = (Button) dialog.findViewById(R.id.song_save);
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle args = new Bundle();
				// Title and lyrics must be non-empty, while an empty author is allowed; a failure
				// opens the message dialog on top and leaves the form open.
				if ((title.getText().toString()).equals("")) {
					args.putString(MESSAGE, "Please enter a title");
					showDialog(DIALOG_MESSAGE, args);
				} else if ((lyrics.getText().toString()).equals("")) {
					args.putString(MESSAGE, "Please enter the lyrics");
					showDialog(DIALOG_MESSAGE, args);
				} else {

					HymnLyricsService service = new HymnLyricsService(getApplicationContext());
					// Reloads the record and overwrites its text fields, marking it as a user song
					// before the update.
					HymnLyricsMO dto = service.retrieveById(songId);
					dto.setTitle(title.getText().toString());
					dto.setAuthor(author.getText().toString());
					dto.setLyrics(lyrics.getText().toString());
					dto.setUserSong(true);
					dto.setId(songId);
					service.update(dto);
					(Toast.makeText(getApplicationContext(), "Updated custom song",
							Toast.LENGTH_LONG)).show();
					// Fields are updated before the redraw so setTitle and setLyrics render the
					// new values.
					SingleHymnActivity.this.title = title.getText().toString();
					SingleHymnActivity.this.author = author.getText().toString();
					SingleHymnActivity.this.lyrics = lyrics.getText().toString();
					// dismissDialog keeps the dialog managed, so the next edit reuses it and
					// onPrepareDialog refills it.
					dismissDialog(DIALOG_CUSTOM_SONG);
					setTitle();
					setLyrics();
				}
			}
		});
		Button cancel = (Button) dialog.findViewById(R.id.song_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismissDialog(DIALOG_CUSTOM_SONG);
			}
		});

		return dialog;
	}

}
