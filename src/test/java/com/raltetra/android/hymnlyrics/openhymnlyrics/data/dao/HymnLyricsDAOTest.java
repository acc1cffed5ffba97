/*
 * Builds the song table in a fresh in-memory SQLite database, inserts one row, then checks that
 * the column lookup reports the tune column as present and an unknown name as absent.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HymnLyricsDAOTest {

	@Test
	public void columnCheckFindsColumnsOfATableWithRows() {
		// A null factory gives an in-memory database, so each run starts empty.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		HymnLyricsDAO.createTable(db);
		HymnLyricsMO song = new HymnLyricsMO();
		song.setTitle("Evening Song");
		song.setLyrics("Now the day is over");
		HymnLyricsDAO.create(db, song);
		assertTrue(HymnLyricsDAO.checkColumnExists(db, HymnLyricsDAO.TABLE_NAME, HymnLyricsDAO.TUNE));
		assertFalse(HymnLyricsDAO.checkColumnExists(db, HymnLyricsDAO.TABLE_NAME, "MISSING"));
	}

}
