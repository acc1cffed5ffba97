/*
 * Supplies the launcher's built-in song text from a raw resource and keeps the category list in
 * memory.
 */
package com.raltetra.android.openhymnlyrics;

import android.content.Context;

import com.raltetra.android.hymnlyrics.hymnlyricslibrary.IHymnLyricsData;

import java.io.InputStream;

/**
 * The built-in songs of res/raw/hymns.txt; the categories start as their keywords.
 */
public class OpenHymnLyricsData implements IHymnLyricsData {

	private final Context context;

	/**
	 * setCategories replaces this array as a whole, and getCategories returns this same array, not
	 * a copy.
	 */
	private String[] categories = { "Assurance", "Christmas", "Comfort", "Grace", "Peace",
			"Popular", "Praise", "Salvation", "Trinity" };

	public OpenHymnLyricsData(Context context) {
		this.context = context;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public InputStream getSongData() {
		// Opens a new stream on each call, and the caller closes it, as DataLoader does.
		return context.getResources().openRawResource(R.raw.hymns);
	}

}
