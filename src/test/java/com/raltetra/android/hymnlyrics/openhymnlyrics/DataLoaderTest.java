/*
 * Checks that the built-in song data is parsed in full and filtered by update date. DataLoader's
 * static methods take no data source argument, so the test first sets the main activity's static
 * hymnLyricsData to a fresh OpenHymnLyricsData.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.database.DataLoader;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.openhymnlyrics.OpenHymnLyricsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

	@Test
	public void builtinSongsAreReadWholeAndOnlyNewerOnesCountAsRecent() throws Exception {
		HymnLyricsPlusCoreActivity.hymnLyricsData = new OpenHymnLyricsData(RuntimeEnvironment.getApplication());
		ArrayList<HymnLyricsMO> all = DataLoader.getAllInsertDataSets();
		assertEquals(8, all.size());
		HymnLyricsMO grace = all.get(0);
		// Joining the fields with '|' lets one assertion cover title, author, year, keywords,
		// number and update date.
		assertEquals("Amazing Grace|John Newton|1779|Grace, Salvation, Popular|1|2026-08-01",
				String.join("|", grace.getTitle(), grace.getAuthor(), grace.getYear(),
						grace.getKeywords(), "" + grace.getHymnNumber(), grace.getLastUpdate()));
		// Takes the text after the last blank line, the final stanza, to show the lyrics are read
		// through to their end.
		assertEquals("Through many dangers, toils and snares,\nI have already come;\n"
				+ "'Tis grace hath brought me safe thus far,\nAnd grace will lead me home.",
				grace.getLyrics().substring(grace.getLyrics().lastIndexOf("\n\n") + 2));
		// A song without a number gives null from getHymnNumber, not 0.
		assertEquals(null, all.get(7).getHymnNumber());

		// The first song's own update date is passed here, yet only one other song is returned, so
		// only songs updated after the given date count as recent.
		ArrayList<HymnLyricsMO> recent = DataLoader.getRecentInsertDataSets(
				new SimpleDateFormat("yyyy-MM-dd").parse("2026-08-01"));
		assertEquals(1, recent.size());
		assertEquals("Joy to the World", recent.get(0).getTitle());
		// A null date returns all 8 songs.
		assertEquals(8, DataLoader.getRecentInsertDataSets(null).size());
	}

}
