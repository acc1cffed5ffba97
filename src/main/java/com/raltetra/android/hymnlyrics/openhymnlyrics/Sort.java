/*
 * Holds shared integer constants: two sort order codes and a MAX value.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

public class Sort {

	public static final int TITLE = 0;
	public static final int HYMN_NUMBER = 1;
	public static final int MAX = 9999999;

}
