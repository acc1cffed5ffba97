package com.raltetra.android.hymnlyrics.openhymnlyrics.data.database;

import com.raltetra.android.hymnlyrics.openhymnlyrics.HymnLyricsPlusCoreActivity;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the built-in songs from the launcher's song data. Each song is a block of "Name: value"
 * lines (Title, Author, Year, Keywords, Number, Updated as yyyy-MM-dd, Background), then a
 * "Lyrics:" line, the lyric lines, and a "---" line that ends the song.
 */
public class DataLoader {

    public static ArrayList<HymnLyricsMO> getAllInsertDataSets() throws Exception {
        ArrayList<HymnLyricsMO> hymns = new ArrayList<HymnLyricsMO>();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                HymnLyricsPlusCoreActivity.hymnLyricsData.getSongData(), "UTF-8"));
        HymnLyricsMO hymn = new HymnLyricsMO();
        StringBuilder lyrics = null;
        String line;
        while ((line = in.readLine()) != null) {
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (line.startsWith("---")) {
                hymn.setLyrics(lyrics.toString().trim());
                hymns.add(hymn);
                hymn = new HymnLyricsMO();
                lyrics = null;
            } else if (lyrics != null) {
                lyrics.append(line).append("\n");
            } else if (line.startsWith("Lyrics:")) {
                lyrics = new StringBuilder();
            } else if (line.startsWith("Title:")) {
                hymn.setTitle(value);
            } else if (line.startsWith("Author:")) {
                hymn.setAuthor(value);
            } else if (line.startsWith("Year:")) {
                hymn.setYear(value);
            } else if (line.startsWith("Keywords:")) {
                hymn.setKeywords(value);
            } else if (line.startsWith("Number:")) {
                hymn.setHymnNumber(Integer.valueOf(value));
            } else if (line.startsWith("Updated:")) {
                hymn.setLastUpdate(value);
            } else if (line.startsWith("Background:")) {
                hymn.setBackground(value);
            }
        }
        in.close();
        return hymns;
    }

    /**
     * The built-in songs updated after the given date; all of them when the date is null.
     */
    public static ArrayList<HymnLyricsMO> getRecentInsertDataSets(Date date) throws Exception {
        ArrayList<HymnLyricsMO> recent = new ArrayList<HymnLyricsMO>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (HymnLyricsMO hymn : getAllInsertDataSets()) {
            if (date == null || format.parse(hymn.getLastUpdate()).after(date)) {
                recent.add(hymn);
            }
        }
        return recent;
    }

}
