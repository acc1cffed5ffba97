/*
 * Maps HymnLyricsMO objects to and from one SQLite table of hymns, using static methods that each
 * take an open SQLiteDatabase from the caller. Writes go through create and update. Both recompute
 * the chord flag from the lyrics and make keywords end in a comma before building ContentValues.
 * Every list query goes through the four-argument retrieve, which picks the ORDER BY from the sort
 * code, selects the columns in getColumns order and hands each row to convertToObject, which reads
 * by those positions. Counts, id bounds, the newest update date and the keyword set each come from
 * their own aggregate query.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raltetra.android.hymnlyrics.openhymnlyrics.Sort;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class HymnLyricsDAO {

    public static final String TABLE_NAME = "HYMN_LYRICS";
    public static final String ID = "ID";
    public static final String TITLE = "TITLE";
    public static final String AUTHOR = "AUTHOR";
    public static final String YEAR = "YEAR";
    public static final String LYRICS = "LYRICS";
    public static final String BACKGROUND = "BACKGROUND";
    public static final String KEYWORDS = "KEYWORDS";
    public static final String TUNE = "TUNE";
    public static final String FAVORITE = "FAVORITE";
    public static final String USER_SONG = "USER_SONG";
    public static final String HAS_CHORDS = "HAS_CHORDS";
    /**
     * The hymn number lives in the generic INT_1 column. INT_2, INT_3 and TEXT_2 to TEXT_5 are
     * only created by createTable; nothing here reads or writes them.
     */
    public static final String HYMN_NUMBER = "INT_1";
    public static final String INT_2 = "INT_2";
    public static final String INT_3 = "INT_3";
    public static final String TEXT_2 = "TEXT_2";
    public static final String TEXT_3 = "TEXT_3";
    public static final String TEXT_4 = "TEXT_4";
    public static final String TEXT_5 = "TEXT_5";

    private static final String TAG = HymnLyricsDAO.class.getName();

    /**
     * The last-update value is stored in TEXT_1 as a yyyy-MM-dd string, which getLatestUpdateDate
     * sorts as text and then parses.
     */
    public static final String LAST_UPDATE = "TEXT_1";


    /**
     * ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. The column order here differs
     * from getColumns, which is harmless because every query names its columns.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + "("
                + ID + " INTEGER PRIMARY KEY, "
                + TITLE + " TEXT, " + AUTHOR + " TEXT, " + YEAR + " TEXT, "
                + LYRICS + " TEXT, " + HAS_CHORDS + " INTEGER," + USER_SONG + " INTEGER,"
                + BACKGROUND + " TEXT, " + KEYWORDS + " TEXT, " + FAVORITE + " INTEGER, "
                + LAST_UPDATE + " TEXT," + TUNE + " TEXT,"
                + TEXT_2 + " TEXT," + TEXT_3 + " TEXT," + TEXT_4 + " TEXT," + TEXT_5 + " TEXT,"
                + HYMN_NUMBER + " INTEGER," + INT_2 + " INTEGER," + INT_3 + " INTEGER" + ");");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Probes for a column by selecting it. If the column or table is missing, rawQuery throws, the
     * message is logged and false is returned. Both names are concatenated into the SQL, so they
     * must be plain identifiers.
     */
    public static boolean checkColumnExists(SQLiteDatabase db, String tableName, String column) {
        boolean result = false;
        try {
            db.rawQuery("SELECT " + column + " FROM " + tableName, null).close();
            result = true;
        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }
        return result;
    }

    public static void addColumn(SQLiteDatabase db, String column, String type) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + column + " " + type);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 if the insert fails. The id
     * in the passed object is ignored.
     */
    public static long create(SQLiteDatabase db, HymnLyricsMO content) {


        // Overwrites the caller's hasChords flag before it is read below, so the stored flag
        // always follows the lyrics. Lyrics must not be null.
        checkIfHasChords(content);

        ContentValues values = new ContentValues();

        values.put(TITLE, content.getTitle());
        values.put(AUTHOR, content.getAuthor());
        values.put(YEAR, content.getYear());
        values.put(LYRICS, content.getLyrics());
        values.put(BACKGROUND, content.getBackground());

        // The trailing comma lets keyword searches match the last keyword too. For example, "
        // Easter, Popular " is stored as "Easter, Popular,", which "%Popular,%" matches. Null
        // keywords stay NULL.
        String keywords = content.getKeywords();
        if (keywords != null) {
            keywords = keywords.trim();
            if (!keywords.endsWith(",")) {
                keywords += ",";
            }
        }

        values.put(KEYWORDS, keywords);
        if (content.isFavorite()) {
            values.put(FAVORITE, 1);
        } else {
            values.put(FAVORITE, 0);
        }
        if (content.hasChords()) {
            values.put(HAS_CHORDS, 1);
        } else {
            values.put(HAS_CHORDS, 0);
        }
        if (content.isUserSong()) {
            values.put(USER_SONG, 1);
        } else {
            values.put(USER_SONG, 0);
        }
        values.put(LAST_UPDATE, content.getLastUpdate());
        values.put(TUNE, content.getTune());
        // A missing or zero hymn number is stored as Sort.MAX, the same value clearNumbers writes,
        // rather than NULL or 0.
        if (content.getHymnNumber() != null && content.getHymnNumber() != 0) {
            values.put(HYMN_NUMBER, content.getHymnNumber());
        } else {
            values.put(HYMN_NUMBER, Sort.MAX);
        }

        return db.insert(TABLE_NAME, ID, values);
    }

    public static int update(SQLiteDatabase db, HymnLyricsMO content) {
        // As in create, the flag follows the lyrics being stored.
        checkIfHasChords(content);

        ContentValues values = new ContentValues();

        values.put(TITLE, content.getTitle());
        values.put(AUTHOR, content.getAuthor());
        values.put(YEAR, content.getYear());
        values.put(LYRICS, content.getLyrics());
        values.put(BACKGROUND, content.getBackground());

        String keywords = content.getKeywords();
        if (keywords != null) {
            keywords = keywords.trim();
            if (!keywords.endsWith(",")) {
                keywords += ",";
            }
        }

        values.put(KEYWORDS, keywords);
        if (content.isFavorite()) {
            values.put(FAVORITE, 1);
        } else {
            values.put(FAVORITE, 0);
        }
        if (content.hasChords()) {
            values.put(HAS_CHORDS, 1);
        } else {
            values.put(HAS_CHORDS, 0);
        }
        if (content.isUserSong()) {
            values.put(USER_SONG, 1);
        } else {
            values.put(USER_SONG, 0);
        }
        values.put(LAST_UPDATE, content.getLastUpdate());
        values.put(TUNE, content.getTune());
        // Unlike create, the hymn number is written unchanged here, so a null becomes NULL and 0
        // stays 0.
        values.put(HYMN_NUMBER, content.getHymnNumber());

        // Matches on the object's id and returns the number of rows changed, which is 0 when no
        // row has that id.
        return db.update(TABLE_NAME, values, ID + "=?", new String[]{content.getId() + ""});
    }

    public static void delete(SQLiteDatabase db, long rowID) {
        db.delete(TABLE_NAME, ID + "=" + rowID, null);
    }

    /**
     * Rows whose USER_SONG is NULL are kept, because NULL <> '1' is not true in SQL. Rows written
     * by create or update always hold 0 or 1.
     */
    public static void deleteAllExceptCustom(SQLiteDatabase db) {
        db.delete(TABLE_NAME, USER_SONG + "<>?", new String[]{"1"});
    }

    public static void deleteCustom(SQLiteDatabase db) {
        db.delete(TABLE_NAME, USER_SONG + "=?", new String[]{"1"});
    }

    public static void deleteEverything(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete(TABLE_NAME, null, null);
    }


    public static ArrayList<HymnLyricsMO> retrieveAll(SQLiteDatabase db, int sort) {
        return retrieve(db, null, null, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveAllByTitle(
            SQLiteDatabase db, String title, int sort) {

        // A title of at least two characters matches anywhere in the stored title. For example,
        // "grace" becomes "%grace%".
        String[] selectionArgs = {"%" + title + "%"};

        // Check for the word length, display result from first alphabet if its too small
        if (title != null && title.length() < 2) {
            selectionArgs = new String[]{title + "%"};
        }
        return retrieve(db, TITLE + " like ?", selectionArgs, sort);
    }


    public static ArrayList<HymnLyricsMO> retrieveAllByKeyword(
            SQLiteDatabase db, String keyword, int sort) {
        // Relies on the comma that create and update append. Stored "Christmas, Easter," matches
        // "%Easter,%". Any keyword ending in the text also matches, such as "Pre-Easter,".
        String[] selectionArgs = {"%" + keyword + ",%"};

        return retrieve(db, KEYWORDS + " like ?", selectionArgs, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveAllByTitleAndLyrics(
            SQLiteDatabase db, String title, String lyrics, int sort) {

        // A row matches if either field contains its own search text. The two texts are matched
        // independently.
        return retrieve(db, TITLE + " like ? or " + LYRICS + " like ?",
                new String[]{"%" + title + "%", "%" + lyrics + "%"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveAllByLyrics(
            SQLiteDatabase db, String lyrics, int sort) {
        return retrieve(db, LYRICS + " like ?", new String[]{"%" + lyrics + "%"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveAllByAuthor(
            SQLiteDatabase db, String author, int sort) {
        return retrieve(db, AUTHOR + " like ?", new String[]{"%" + author + "%"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveAllByTune(
            SQLiteDatabase db, String tune, int sort) {
        return retrieve(db, TUNE + " like ?", new String[]{"%" + tune + "%"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveFavorites(SQLiteDatabase db, int sort) {
        return retrieve(db, FAVORITE + "=?", new String[]{"1"}, sort);
    }

    public static int clearFavorites(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(FAVORITE, "0");
        return db.update(TABLE_NAME, values, null, null);
    }

    public static int clearNumbers(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(HYMN_NUMBER, Sort.MAX);
        return db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Ids are unique, so at most one row comes back. Null is returned when none does.
     */
    public static HymnLyricsMO retrieveById(SQLiteDatabase db, int id) {
        ArrayList<HymnLyricsMO> results =
                retrieve(db, ID + "=?", new String[]{id + ""});


        HymnLyricsMO firstResult = null;

        if (results != null && results.size() > 0 && results.get(0) != null) {
            firstResult = results.get(0);
        }

        return firstResult;
    }

    /**
     * Exact, case-sensitive equality as SQL "=" compares text. If several songs share the title,
     * the first in title order is returned.
     */
    public static HymnLyricsMO retrieveByTitle(SQLiteDatabase db, String title) {
        ArrayList<HymnLyricsMO> results =
                retrieve(db, TITLE + "=?", new String[]{title});

        HymnLyricsMO firstResult = null;

        if (results != null && results.size() > 0 && results.get(0) != null) {
            firstResult = results.get(0);
        }

        return firstResult;
    }

    public static ArrayList<HymnLyricsMO> retrieveChords(SQLiteDatabase db, int sort) {
        return retrieve(db, HAS_CHORDS + "=?", new String[]{"1"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrievePopularWithNoChords(SQLiteDatabase db, int sort) {
        // Songs without chords whose keyword list contains "Popular" followed by the appended
        // comma.
        return retrieve(db, HAS_CHORDS + "<>? and " + KEYWORDS + " like ?",
                new String[]{"1", "%Popular,%"}, sort);
    }

    public static ArrayList<HymnLyricsMO> retrieveCustomSongs(SQLiteDatabase db, int sort) {
        return retrieve(db, USER_SONG + "=?", new String[]{"1"}, sort);
    }

    /**
     * Exact title restricted to built-in songs (USER_SONG 0). Returns the first in title order, or
     * null.
     */
    public static HymnLyricsMO retrieveByTitleExcludeCustom(SQLiteDatabase db, String title) {
        ArrayList<HymnLyricsMO> results =
                retrieve(db, TITLE + "=? and " + USER_SONG + "=?", new String[]{title, "0"});
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    public static ArrayList<HymnLyricsMO> retrieveBuiltinSongs(SQLiteDatabase db, int sort) {
        return retrieve(db, USER_SONG + "=?", new String[]{"0"}, sort);
    }

    /**
     * Same lookup as retrieveByTitleExcludeCustom but restricted to user songs (USER_SONG 1).
     */
    public static HymnLyricsMO retrieveCustomSongByTitle(SQLiteDatabase db, String title) {
        ArrayList<HymnLyricsMO> results =
                retrieve(db, TITLE + "=? and " + USER_SONG + "=?", new String[]{title, "1"});
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Uses title order.
     */
    private static ArrayList<HymnLyricsMO> retrieve(
            SQLiteDatabase db, String where, String[] selectionArgs) {

        return retrieve(db, where, selectionArgs, Sort.TITLE);
    }

    private static ArrayList<HymnLyricsMO> retrieve(
            SQLiteDatabase db, String where, String[] selectionArgs, int sort) {

        ArrayList<HymnLyricsMO> results = new ArrayList<HymnLyricsMO>();

        // Title order is the default for every sort code except Sort.HYMN_NUMBER.
        String sortField = TITLE;

        // Hymn-number order sorts by number, then by title for equal numbers. Any other value orders
        // by title alone.
        if (sort == Sort.HYMN_NUMBER) {
            // Numbers sort ascending, so songs stored with Sort.MAX come after any lower numbers.
            sortField = HYMN_NUMBER + "," + TITLE;
        }

        // Passing getColumns fixes the column positions that convertToObject reads by index.
        final Cursor cursor = db.query(TABLE_NAME, getColumns(), where,
                selectionArgs, null, null, sortField);

        cursor.moveToFirst();
        // On an empty result, moveToFirst leaves the cursor after the last row, the loop is
        // skipped and an empty list, never null, is returned.
        if (!cursor.isAfterLast()) {
            do {
                results.add(convertToObject(cursor));
            } while (cursor.moveToNext());
        }

        // finally close
        cursor.close();
        return results;
    }

    public static int getCount(SQLiteDatabase db) {


        // count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even for
        // an empty table.
        final Cursor cursor = db.query(TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        // finally close
        cursor.close();
        return count;
    }

    public static int getCountWithoutCustom(SQLiteDatabase db) {


        // Counts built-in songs only. Rows with a NULL USER_SONG are not counted.
        final Cursor cursor = db.query(TABLE_NAME, new String[]{"count(*)"},
                USER_SONG + "=?", new String[]{"0"}, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        // finally close
        cursor.close();
        return count;
    }


    public static int getCustomCount(SQLiteDatabase db) {


        final Cursor cursor = db.query(TABLE_NAME, new String[]{"count(*)"},
                USER_SONG + "=?", new String[]{"1"}, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);

        // finally close
        cursor.close();
        return count;
    }

    public static int getMinId(SQLiteDatabase db) {


        // On an empty table, min(ID) and max(ID) below are SQL NULL rather than a number.
        final Cursor cursor = db.query(TABLE_NAME, new String[]{"min(ID)"}, null, null, null, null, null);

        cursor.moveToFirst();
        int minId = cursor.getInt(0);

        // finally close
        cursor.close();
        return minId;
    }

    public static int getMaxId(SQLiteDatabase db) {


        final Cursor cursor = db.query(TABLE_NAME, new String[]{"max(ID)"}, null, null, null, null, null);

        cursor.moveToFirst();
        int maxId = cursor.getInt(0);

        // finally close
        cursor.close();
        return maxId;
    }


    /**
     * Reads by position, matching getColumns: 0 ID, 1 title, 2 author, 3 year, 4 lyrics, 5
     * background, 6 keywords, 7 favorite, 8 chords, 9 user song, 10 last update, 11 tune, 12 hymn
     * number. Adding or reordering columns in one place requires the same change in the other.
     */
    private static HymnLyricsMO convertToObject(Cursor cursor) {

        HymnLyricsMO result = new HymnLyricsMO();

        result.setId(cursor.getInt(0));
        result.setTitle(cursor.getString(1));
        result.setAuthor(cursor.getString(2));
        result.setYear(cursor.getString(3));
        result.setLyrics(cursor.getString(4));
        result.setBackground(cursor.getString(5));
        result.setKeywords(cursor.getString(6));
        // Any non-zero integer counts as true for the three flags, not only 1.
        if (cursor.getInt(7) == 0) {
            result.setFavorite(false);
        } else {
            result.setFavorite(true);
        }
        if (cursor.getInt(8) == 0) {
            result.setHasChords(false);
        } else {
            result.setHasChords(true);
        }
        if (cursor.getInt(9) == 0) {
            result.setUserSong(false);
        } else {
            result.setUserSong(true);
        }
        result.setLastUpdate(cursor.getString(10));
        result.setTune(cursor.getString(11));
        // Songs stored with Sort.MAX come back with that value as their hymn number, not 0.
        result.setHymnNumber(cursor.getInt(12));

        return result;
    }

    /**
     * Any lyrics containing both a "<" and a ">" count as having chords, wherever they appear and
     * in any order. "<G>Amazing grace" gives true, and "a > b" gives false.
     */
    private static void checkIfHasChords(HymnLyricsMO content) {
        // check if it has chords
        String lyrics = content.getLyrics();
        if (lyrics.contains("<") && lyrics.contains(">")) {
            content.setHasChords(true);
        } else {
            content.setHasChords(false);
        }
    }

    /**
     * This order is the contract convertToObject depends on. Only these thirteen columns are ever
     * read.
     */
    private static String[] getColumns() {
        return new String[]
                {ID, TITLE, AUTHOR, YEAR, LYRICS,
                        BACKGROUND, KEYWORDS,
                        FAVORITE, HAS_CHORDS, USER_SONG, LAST_UPDATE,
                        TUNE, HYMN_NUMBER};
    }

    public static Date getLatestUpdateDate(SQLiteDatabase db) {
        Date result = null;
        // An empty table returns null before querying, just as an unreadable date does.
        if (getCount(db) == 0) {
            return result;
        }
        // stringForQuery returns the first row's value. With distinct values sorted descending,
        // that is the latest date, because yyyy-MM-dd strings sort as text in date order. SQLite
        // puts NULLs last in descending order, so NULL comes back only if every row is NULL.
        String dateStringFromDB = DatabaseUtils.stringForQuery(db,
                "SELECT DISTINCT(" + LAST_UPDATE + ") FROM " + TABLE_NAME
                        + " ORDER BY " + LAST_UPDATE + " DESC", null);

        // NULL (custom songs only) and values of four characters or fewer are not parsed. A
        // value that fails to parse is logged. These cases leave the result null.
        if (dateStringFromDB != null && dateStringFromDB.length() > 4) {
            // Gives midnight in the device's default time zone. SimpleDateFormat.parse(String)
            // reads from the start of the string, so trailing text after a valid date is ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                result = format.parse(dateStringFromDB);
            } catch (ParseException pe) {
                Log.e(TAG, "Date format error: " + dateStringFromDB);
            }
        }
        return result;

    }


    public static String[] getAllKeywords(SQLiteDatabase db) {
        // A TreeSet drops duplicate keywords and keeps them in natural String order, which is
        // case-sensitive. "Popular" sorts before "advent".
        TreeSet<String> treeSet = new TreeSet<String>();

        final Cursor cursor = db.query(TABLE_NAME, new String[]{KEYWORDS},
                null, null, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                String keywords = cursor.getString(0);
                // songs stored without keywords have a NULL column
                if (keywords == null) {
                    continue;
                }
                // String.split drops trailing empty strings, so "Easter, Popular," gives "Easter"
                // and " Popular", which the trim turns into "Popular". Empty pieces such as those
                // from ",," fail the length check and are skipped.
                String[] split = keywords.split(",");
                for (int i = 0; i < split.length; i++) {
                    String keyword = split[i].trim();
                    if (keyword.length() > 0) {
                        treeSet.add(keyword);
                    }
                }
            } while (cursor.moveToNext());
        }

        // finally close
        cursor.close();

        // now convert to String Array
        ArrayList<String> keywordsList = new ArrayList<String>();
        for (String keyword : treeSet) {
            keywordsList.add(keyword);
        }

        // Returns an empty array, never null, when no song has keywords.
        return keywordsList.toArray(new String[keywordsList.size()]);
    }

}
