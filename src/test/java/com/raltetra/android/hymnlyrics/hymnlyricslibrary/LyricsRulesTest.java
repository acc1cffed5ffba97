/*
 * Checks the library's text rules on small inputs: chord placement and stripping, refrain
 * arrangement, and removal of a leading hymn number.
 */
package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LyricsRulesTest {

	@Test
	public void chordsGoAboveTheirSyllablesOrAreStripped() {
		String lyrics = "<G>Amazing <C>grace\nhow sweet\n<D><A7>Amen";
		// D and A7 come back to back, so A7 moves one space past D; the middle line has no chords
		// and gets no chord line.
		assertEquals("G       C\nAmazing grace\nhow sweet\nD A7\nAmen", ChordUtil.showChords(lyrics));
		assertEquals("Amazing grace\nhow sweet\nAmen", ChordUtil.stripChords(lyrics));
	}

	@Test
	public void refrainFollowsEveryStanzaOnlyWhenMarked() {
		String lyrics = "One\nline\n\nRefrain:\nSing\n\nTwo\nline";
		String arranged = "One\nline\n\nRefrain:\nSing\n\nTwo\nline\n\nRefrain:\nSing";
		assertEquals(arranged, StanzaUtil.refrainBetweenAllStanzas(lyrics));
		// Running the arrangement again on text that is already arranged gives the same text.
		assertEquals(arranged, StanzaUtil.refrainBetweenAllStanzas(arranged));
		assertEquals("One\n\nTwo", StanzaUtil.refrainBetweenAllStanzas("One\n\nTwo"));
	}

	@Test
	public void leadingHymnNumberIsStripped() {
		assertEquals("Amazing Grace", StringUtil.stripHymnNumber("12. Amazing Grace"));
		assertEquals("Amazing Grace", StringUtil.stripHymnNumber("Amazing Grace"));
	}

}
