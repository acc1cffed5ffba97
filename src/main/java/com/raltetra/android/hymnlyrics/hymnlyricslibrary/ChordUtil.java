package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyrics carry their chords inline in angle brackets, before the syllable they fall on:
 * "&lt;G&gt;Amazing &lt;C&gt;grace".
 */
public class ChordUtil {

	private static final Pattern CHORD = Pattern.compile("<([^<>\n]*)>");

	public static String stripChords(String lyrics) {
		return CHORD.matcher(lyrics).replaceAll("");
	}

	/**
	 * Sets the chords of each line on a line of their own above it, each at the column of its
	 * syllable, for a monospace face. A chord that would touch the one before it moves one space
	 * past it. Lines without chords stay as they are.
	 */
	public static String showChords(String lyrics) {
		StringBuilder result = new StringBuilder();
		for (String line : lyrics.split("\n", -1)) {
			StringBuilder chords = new StringBuilder();
			StringBuilder text = new StringBuilder();
			Matcher matcher = CHORD.matcher(line);
			int last = 0;
			while (matcher.find()) {
				text.append(line, last, matcher.start());
				if (chords.length() > 0 && chords.length() >= text.length()) {
					chords.append(' ');
				}
				while (chords.length() < text.length()) {
					chords.append(' ');
				}
				chords.append(matcher.group(1));
				last = matcher.end();
			}
			if (last > 0) {
				result.append(chords).append('\n');
			}
			result.append(text).append(line.substring(last)).append('\n');
		}
		return result.substring(0, result.length() - 1);
	}

}
