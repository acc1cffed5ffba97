/*
 * Gives the screens one object for song queries and changes; each method passes the shared
 * database to the matching HymnLyricsDAO call and returns its result unchanged. The constructor
 * takes that database from HymnLyricsDatabase.open, which keeps one helper per application, so the
 * short-lived services that HymnListAdapter and HotdAlarmReceiver create all use the same
 * connection. setAsFavorites is the one method that combines calls: it looks up each song by title
 * and writes it back.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao.HymnLyricsDAO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.database.HymnLyricsDatabase;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;

import java.util.ArrayList;
import java.util.Date;

/**
 * The song operations of the screens, each handed on to HymnLyricsDAO over the app's database.
 */
public class HymnLyricsService {

    /**
     * Comes from the constructor and is kept for the life of the service; it isn't closed here,
     * because other services share the same connection.
     */
    private final SQLiteDatabase db;

    public HymnLyricsService(Context context) {
        db = HymnLyricsDatabase.open(context);
    }

    public long create(HymnLyricsMO hymn) {
        return HymnLyricsDAO.create(db, hymn);
    }

    public int update(HymnLyricsMO hymn) {
        return HymnLyricsDAO.update(db, hymn);
    }

    public void delete(int id) {
        HymnLyricsDAO.delete(db, id);
    }

    public void deleteAll() {
        HymnLyricsDAO.deleteAll(db);
    }

    public void deleteCustom() {
        HymnLyricsDAO.deleteCustom(db);
    }

    public void deleteAllExceptCustom() {
        HymnLyricsDAO.deleteAllExceptCustom(db);
    }

    public HymnLyricsMO retrieveById(int id) {
        return HymnLyricsDAO.retrieveById(db, id);
    }

    public HymnLyricsMO retrieveByTitle(String title) {
        return HymnLyricsDAO.retrieveByTitle(db, title);
    }

    /**
     * The sort value is passed on unchanged; callers elsewhere use constants of Sort, such as
     * Sort.TITLE.
     */
    public ArrayList<HymnLyricsMO> retrieveAll(int sort) {
        return HymnLyricsDAO.retrieveAll(db, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveFavorites(int sort) {
        return HymnLyricsDAO.retrieveFavorites(db, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveAllByTitle(String title, int sort) {
        return HymnLyricsDAO.retrieveAllByTitle(db, title, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveAllByLyrics(String lyrics, int sort) {
        return HymnLyricsDAO.retrieveAllByLyrics(db, lyrics, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveAllByTitleAndLyrics(String title, String lyrics,
            int sort) {
        return HymnLyricsDAO.retrieveAllByTitleAndLyrics(db, title, lyrics, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveAllByAuthor(String author, int sort) {
        return HymnLyricsDAO.retrieveAllByAuthor(db, author, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveAllByKeyword(String keyword, int sort) {
        return HymnLyricsDAO.retrieveAllByKeyword(db, keyword, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveChords(int sort) {
        return HymnLyricsDAO.retrieveChords(db, sort);
    }

    public ArrayList<HymnLyricsMO> retrievePopularWithNoChords(int sort) {
        return HymnLyricsDAO.retrievePopularWithNoChords(db, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveCustomSongs(int sort) {
        return HymnLyricsDAO.retrieveCustomSongs(db, sort);
    }

    public ArrayList<HymnLyricsMO> retrieveBuiltinSongs(int sort) {
        return HymnLyricsDAO.retrieveBuiltinSongs(db, sort);
    }

    public int getCount() {
        return HymnLyricsDAO.getCount(db);
    }

    public int getCountWithoutCustom() {
        return HymnLyricsDAO.getCountWithoutCustom(db);
    }

    public int getCustomCount() {
        return HymnLyricsDAO.getCustomCount(db);
    }

    public int clearFavorites() {
        return HymnLyricsDAO.clearFavorites(db);
    }

    public int clearNumbers() {
        return HymnLyricsDAO.clearNumbers(db);
    }

    /**
     * Marks the songs with the titles of the given songs as favorites again, after a reload.
     */
    public void setAsFavorites(ArrayList<HymnLyricsMO> favorites) {
        // Matches by title only, so a favourite whose title no longer exists is skipped and the id
        // of its old row is never used.
        for (HymnLyricsMO favorite : favorites) {
            HymnLyricsMO hymn = retrieveByTitle(favorite.getTitle());
            if (hymn != null) {
                // Only the favourite flag changes; every other field is the one just read from the
                // database.
                hymn.setFavorite(true);
                update(hymn);
            }
        }
    }

    /**
     * The latest LAST_UPDATE date in the database, or null when there is none.
     */
    public Date setLatestUpdateDate() {
        // Only reads: it returns the DAO's latest date and changes no state in this class.
        return HymnLyricsDAO.getLatestUpdateDate(db);
    }

    public String[] getAllKeywords() {
        return HymnLyricsDAO.getAllKeywords(db);
    }

}
