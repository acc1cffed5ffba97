/*
 * Maps a style position to its background, text, lyrics and divider colours, each held in a
 * parallel array indexed by that position. The values are ARGB with full alpha, and a style
 * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * The colours of each entry of R.array.styles, by its position: Light, Dark, Sepia.
 */
public class Colors {

	private static final int[] BACKGROUND = { 0xFFFFFFFF, 0xFF000000, 0xFFF4ECD8 };
	private static final int[] TEXT = { 0xFF000000, 0xFFFFFFFF, 0xFF4A3420 };
	private static final int[] LYRICS = { 0xFF333333, 0xFFCCCCCC, 0xFF5B4636 };
	private static final int[] DIVIDER = { 0xFFBBBBBB, 0xFF444444, 0xFFC8B89A };

	public static int getBackgroundColor(int style) {
		return BACKGROUND[style];
	}

	public static int getTextColor(int style) {
		return TEXT[style];
	}

	public static int getLyricsColor(int style) {
		return LYRICS[style];
	}

	/**
	 * Builds a new drawable on each call, so no two callers share one instance.
	 */
	public static Drawable getDivider(int style) {
		return new ColorDrawable(DIVIDER[style]);
	}

}
