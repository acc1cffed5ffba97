package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

public class StanzaUtil {

	/**
	 * Stanzas are separated by blank lines. The refrain is the stanza whose first line starts
	 * with this marker; the data holds it once, usually after the first stanza.
	 */
	public static final String REFRAIN = "Refrain:";

	/**
	 * The stanzas, each followed by the refrain. Lyrics without a refrain are returned as they
	 * are, and lyrics already arranged this way stay the same.
	 */
	public static String refrainBetweenAllStanzas(String lyrics) {
		String[] stanzas = lyrics.trim().split("\n\\s*\n");
		String refrain = null;
		for (String stanza : stanzas) {
			if (stanza.trim().startsWith(REFRAIN)) {
				refrain = stanza.trim();
			}
		}
		if (refrain == null) {
			return lyrics;
		}
		StringBuilder result = new StringBuilder();
		for (String stanza : stanzas) {
			if (!stanza.trim().startsWith(REFRAIN)) {
				result.append(stanza.trim()).append("\n\n").append(refrain).append("\n\n");
			}
		}
		return result.toString().trim();
	}

}
