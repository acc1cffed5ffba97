package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

public class StringUtil {

	/**
	 * The title without a leading hymn number, e.g. "12. Amazing Grace" gives "Amazing Grace".
	 */
	public static String stripHymnNumber(String title) {
		return title.replaceFirst("^\\s*\\d+[\\s.:)-]*", "");
	}

}
