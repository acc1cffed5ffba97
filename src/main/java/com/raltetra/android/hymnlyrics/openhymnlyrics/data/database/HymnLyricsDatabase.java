package com.raltetra.android.hymnlyrics.openhymnlyrics.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao.FavoritesDAO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao.HymnLyricsDAO;

/**
 * The song database. The app opens it once and every service shares that connection.
 */
public class HymnLyricsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hymnlyrics.db";
    private static final int DATABASE_VERSION = 1;

    private static HymnLyricsDatabase instance;

    private final Context context;

    private HymnLyricsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Opens the database of the given context's application, once per application.
     */
    public static synchronized SQLiteDatabase open(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new HymnLyricsDatabase(application);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HymnLyricsDAO.createTable(db);
        FavoritesDAO.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }

}
