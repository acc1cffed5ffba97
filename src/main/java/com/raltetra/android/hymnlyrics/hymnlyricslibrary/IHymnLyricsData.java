package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

import java.io.InputStream;

/**
 * The song data that a launcher hands to the main screen: the built-in songs and the categories
 * offered by the category filter.
 */
public interface IHymnLyricsData {

	String[] getCategories();

	void setCategories(String[] categories);

	/**
	 * The built-in songs in the text form that DataLoader reads.
	 */
	InputStream getSongData();

}
