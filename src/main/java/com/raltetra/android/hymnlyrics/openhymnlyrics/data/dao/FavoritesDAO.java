/*
 * Static helpers that read and write the FAVORITES table through a caller-supplied SQLiteDatabase;
 * each call takes the open database and none keep state of their own. Rows hold an integer id and
 * a title. createTable and dropTable manage the schema, the write methods map a FavoritesMO to
 * ContentValues, and retrieveAll reads every row back in title order.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.FavoritesMO;

import java.util.ArrayList;

public class FavoritesDAO {

	public static final String TABLE_NAME = "FAVORITES";
	public static final String ID = "ID";
	public static final String TITLE = "TITLE";


	/**
	 * ID is declared INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out.
	 */
	public static void createTable(SQLiteDatabase db) {
		String createStmt = "CREATE TABLE " + TABLE_NAME + "("  
		+ ID + " INTEGER PRIMARY KEY, "
		+ TITLE + " TEXT);";
		db.execSQL(createStmt);
	}

	public static void dropTable(SQLiteDatabase db) {
		// IF EXISTS keeps a drop of a missing table from raising an error.
		String dropStmt = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropStmt);
	}

	/**
	 * Only the title is written; the returned value is the new row id, or -1 if the insert fails.
	 */
	public static long create(SQLiteDatabase db, FavoritesMO favorites) {
		ContentValues values = new ContentValues();
		values.put(TITLE, favorites.getTitle());
		return db.insert(TABLE_NAME, ID, values);
	}

	/**
	 * Updates the title of the given favorite
	 * 
	 * @param favorites the favorite to update
	 */
	public static int update(final SQLiteDatabase db, final FavoritesMO favorites) {
		ContentValues values = new ContentValues();
		values.put(TITLE, favorites.getTitle());
		// Returns the number of rows changed, which is 0 when no row has the given id.
		return db.update(TABLE_NAME, values, ID + "=?", new String[] {"" + favorites.getId()});
	}

	public static void delete(final SQLiteDatabase db, final long rowID) {
		db.delete(TABLE_NAME, ID + "=" + rowID, null);
	}

	public static void deleteAll(final SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	public static ArrayList<FavoritesMO> retrieveAll(SQLiteDatabase db){
		return retrieve(db, null, null);
	}

	private static ArrayList<FavoritesMO> retrieve(SQLiteDatabase db, String condition, String[] conditionArgs) {
		final ArrayList<FavoritesMO> favoritesList = new ArrayList<FavoritesMO>();
		// Rows are sorted by title; an empty table yields an empty list because moveToFirst leaves
		// the cursor after the last row.
		final Cursor c = db.query(TABLE_NAME, getColumns(), condition, conditionArgs, null, null, TITLE);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				FavoritesMO o = convertToObject(c);
				favoritesList.add(o);
			} while (c.moveToNext());
		}
		c.close();
		return favoritesList;
	}

	private static FavoritesMO convertToObject(final Cursor cursor) {
		FavoritesMO favorite = new FavoritesMO();
        // Reads by position, relying on getColumns listing ID before TITLE.
        favorite.setId(cursor.getInt(0));
        favorite.setTitle(cursor.getString(1));
		return favorite;
	}

	private static String[] getColumns() {
		return new String[] {ID,TITLE};
	}

}
