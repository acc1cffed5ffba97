/*
 * Holds the song list of the main screen and builds a row view for each song. Every retrieve
 * method opens a HymnLyricsService, fetches a list in the given sort order and swaps it in through
 * setHymns, which tells the list view to redraw. reloadData picks one of these queries from the
 * activity's static filter mode and filter text. Rows opened by toggle are remembered by song id,
 * and getView reads the activity's static style, font and chord settings on every call.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltetra.android.hymnlyrics.hymnlyricslibrary.ChordUtil;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.StanzaUtil;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The song list of the main screen. A row shows the title; an expanded row also shows the author
 * and the lyrics, arranged by the settings of HymnLyricsPlusCoreActivity.
 */
public class HymnListAdapter extends BaseAdapter {

	private final Context context;
	private final ListActivity activity;
	/**
	 * Only setHymns replaces this list, as a whole; the positions passed to getHymn index into
	 * whichever list is current.
	 */
	private ArrayList<HymnLyricsMO> hymns = new ArrayList<HymnLyricsMO>();
	/**
	 * Holds song ids rather than positions, so a row stays open when a new sort or filter moves it
	 * to another place.
	 */
	private final HashSet<Integer> expandedIds = new HashSet<Integer>();

	public HymnListAdapter(Context context, ListActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * notifyDataSetChanged makes the list view call getCount and getView again; without it the old
	 * rows would stay on screen.
	 */
	private void setHymns(ArrayList<HymnLyricsMO> hymns) {
		this.hymns = hymns;
		notifyDataSetChanged();
	}

	public void retrieveAll(int sort) {
		setHymns(new HymnLyricsService(context).retrieveAll(sort));
	}

	public void retrieveFavorites(int sort) {
		setHymns(new HymnLyricsService(context).retrieveFavorites(sort));
	}

	public void retrieveAllByTitle(String title, int sort) {
		setHymns(new HymnLyricsService(context).retrieveAllByTitle(title, sort));
	}

	public void retrieveAllByLyrics(String lyrics, int sort) {
		setHymns(new HymnLyricsService(context).retrieveAllByLyrics(lyrics, sort));
	}

	public void retrieveAllByTitleAndLyrics(String title, String lyrics, int sort) {
		setHymns(new HymnLyricsService(context).retrieveAllByTitleAndLyrics(title, lyrics, sort));
	}

	public void retrieveAllByAuthor(String author, int sort) {
		setHymns(new HymnLyricsService(context).retrieveAllByAuthor(author, sort));
	}

	public void retrieveAllByKeyword(String keyword, int sort) {
		setHymns(new HymnLyricsService(context).retrieveAllByKeyword(keyword, sort));
	}

	/**
	 * Runs the current filter mode with the current filter text again.
	 */
	public void reloadData(int sort) {
		HymnLyricsService service = new HymnLyricsService(context);
		// Category mode searches the keywords with this text, and title-and-lyrics mode passes it
		// as both the title and the lyrics.
		String text = HymnLyricsPlusCoreActivity.filterText;
		switch (HymnLyricsPlusCoreActivity.filterMode) {
		case HymnLyricsPlusCoreActivity.FILTER_MODE_FAVORITES:
			retrieveFavorites(sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_TITLE:
			retrieveAllByTitle(text, sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_LYRICS:
			retrieveAllByLyrics(text, sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_TITLE_LYRICS:
			retrieveAllByTitleAndLyrics(text, text, sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_CATEGORY:
			retrieveAllByKeyword(text, sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_AUTHOR:
			retrieveAllByAuthor(text, sort);
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_CHORDS:
			setHymns(service.retrieveChords(sort));
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_POPULAR_WITH_NO_CHORDS:
			setHymns(service.retrievePopularWithNoChords(sort));
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_CUSTOM_SONGS:
			setHymns(service.retrieveCustomSongs(sort));
			break;
		case HymnLyricsPlusCoreActivity.FILTER_MODE_BUILTIN_SONGS:
			setHymns(service.retrieveBuiltinSongs(sort));
			break;
		// Any mode not named above lists every song.
		default:
			retrieveAll(sort);
		}
	}

	public HymnLyricsMO getHymn(int position) {
		return hymns.get(position);
	}

	/**
	 * Expands the row to the author and lyrics, or collapses it.
	 */
	public void toggle(int position) {
		int id = getHymn(position).getId();
		// remove returns false when the id was not present, so a single call opens a closed row
		// and closes an open one.
		if (!expandedIds.remove(id)) {
			expandedIds.add(id);
		}
		notifyDataSetChanged();
	}

	/**
	 * Doesn't call notifyDataSetChanged, so rows already on screen keep their look until the next
	 * reload or redraw.
	 */
	public void collapseHymns() {
		expandedIds.clear();
	}

	/**
	 * Moves the list to the first title that starts with the text, ignoring case.
	 */
	public void scrollTo(String text) {
		// Searches linearly in list order and leaves the selection unchanged when no title
		// matches; an empty text matches the first song.
		for (int i = 0; i < hymns.size(); i++) {
			if (hymns.get(i).getTitle().toLowerCase().startsWith(text.toLowerCase())) {
				activity.getListView().setSelection(i);
				return;
			}
		}
	}

	public int getCount() {
		return hymns.size();
	}

	public Object getItem(int position) {
		return getHymn(position);
	}

	public long getItemId(int position) {
		return getHymn(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HymnLyricsMO hymn = getHymn(position);
		int style = HymnLyricsPlusCoreActivity.style;
		float scaleFactor = HymnLyricsPlusCoreActivity.scaleFactor;
		// Builds a new row on each call without reusing convertView, so every setting read here
		// shows at the next redraw.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(12, 12, 12, 12);

		TextView title = new TextView(context);
		String text = hymn.getTitle();
		// 9999999 means the song has no number
		if (HymnLyricsPlusCoreActivity.showHymnNumbers && hymn.getHymnNumber() != Sort.MAX) {
			text = hymn.getHymnNumber() + ". " + text;
		}
		title.setText(text);
		title.setTextSize(HymnLyricsPlusCoreActivity.fontSizeTitle * scaleFactor);
		title.setTextColor(Colors.getTextColor(style));
		title.setTypeface(HymnLyricsPlusCoreActivity.typeface, Typeface.BOLD);
		row.addView(title);

		if (expandedIds.contains(hymn.getId())) {
			String lyrics = hymn.getLyrics();
			// The refrain is arranged on the raw text, so each repeated refrain keeps its chords
			// for the chord step below.
			if (HymnLyricsPlusCoreActivity.refrainBetweenStanzas) {
				lyrics = StanzaUtil.refrainBetweenAllStanzas(lyrics);
			}
			TextView lyricsView = new TextView(context);
			float fontSize = HymnLyricsPlusCoreActivity.fontSizeText * scaleFactor;
			if (HymnLyricsPlusCoreActivity.showChords) {
				// Chords line up with their syllables only in a monospace face
				lyrics = ChordUtil.showChords(lyrics);
				// Shrinks the text by ten percent; for example, a text size of 18 with a scale
				// factor of 1.0 gives 16.2.
				fontSize *= 0.90;
				lyricsView.setTypeface(Typeface.MONOSPACE);
			} else {
				lyrics = ChordUtil.stripChords(lyrics);
				lyricsView.setTypeface(HymnLyricsPlusCoreActivity.typeface);
			}
			// The author is added after the chord step, so a bracketed part of the name is neither
			// stripped nor set on a chord line.
			if (hymn.getAuthor() != null && hymn.getAuthor().length() > 0) {
				lyrics = hymn.getAuthor() + "\n\n" + lyrics;
			}
			lyricsView.setText(lyrics);
			lyricsView.setTextSize(fontSize);
			lyricsView.setTextColor(Colors.getLyricsColor(style));
			row.addView(lyricsView);
		}
		return row;
	}

}
