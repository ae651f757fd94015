/*
 * Stores app shortcuts in one SQLite table with one row per shortcut, mapping each column to an
 * InfoShortcut field. Each method opens the database through the helper, runs one statement and
 * hands back plain values or new InfoShortcut objects, so callers never hold a cursor. Rows are
 * read by column position, so the column order in onCreate (id, package, class, name, other info)
 * must match the setter order in getShortcut and getAllShortcut. The id column is an INTEGER
 * PRIMARY KEY, so SQLite assigns it on insert.
 */
package com.quasatec.floating_info.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataShortcut extends SQLiteOpenHelper{
	
	// Shortcut info
	private static final String KEY_ID = "id";
	private static final String KEY_PKG_NAME = "pkgName";
	private static final String KEY_CLASS_NAME = "ClassName";
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_OTHER_INFO = "appOtherInfo";
	
	// Shortcut table info
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "appShortcut";
	private static final String TABLE = "appShortcutTable";
	
	public DataShortcut(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		String CREATE_SHORTCUT_TABLE = "CREATE TABLE " + TABLE +
		        "(" +
		        KEY_ID + " INTEGER PRIMARY KEY," +
		        KEY_PKG_NAME + " TEXT," +
		        KEY_CLASS_NAME + " TEXT," +
		        KEY_APP_NAME + " TEXT," +
		        KEY_OTHER_INFO + " TEXT" +
		        ")";
		db.execSQL(CREATE_SHORTCUT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Any change of version drops the table and recreates it empty, so stored shortcuts are
		 // lost on upgrade.
		 db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	     onCreate(db);
	}
	
	public void addShortcut(InfoShortcut shortcutInfo){
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The id is left out, so SQLite assigns the next row id and the InfoShortcut's own id is
		// ignored here.
		values.put(KEY_PKG_NAME, shortcutInfo.getAppPkg());
		values.put(KEY_CLASS_NAME, shortcutInfo.getAppClass());
		values.put(KEY_APP_NAME, shortcutInfo.getAppName());
		values.put(KEY_OTHER_INFO, shortcutInfo.getAppSubInfo());
		
		// insert returns the new row id, or -1 on failure, but the value is discarded, so this
		// method cannot report the assigned id.
		db.insert(TABLE, null, values);
        db.close(); // Closing database connection
	}
	
	public InfoShortcut getShortcut(int id){
		
		String where = KEY_ID + " = ?";
		String whereArg[] = {String.valueOf(id)};
		// Returned even when no row matches, so an id of -1 in the result marks a missing row.
		InfoShortcut shortcutInfo = new InfoShortcut();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE, null, where, whereArg, null, null, null);
		
		try {
			if(cursor.moveToFirst()){
				// The id is the primary key, so at most one row matches and the loop runs once;
				// parseInt turns the integer read as text back into an int.
				do {
					shortcutInfo.setShortcutId(Integer.parseInt(cursor.getString(0)));
					shortcutInfo.setAppPkg(cursor.getString(1));
					shortcutInfo.setAppClass(cursor.getString(2));
					shortcutInfo.setAppName(cursor.getString(3));
					shortcutInfo.setAppSubInfo(cursor.getString(4));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(db!=null)db.close();
			if(cursor != null)cursor.close();
		}
		
		return shortcutInfo;
	}
	
	public List<InfoShortcut> getAllShortcut(){
	 
		List<InfoShortcut> shortcutList = new ArrayList<InfoShortcut>();
		InfoShortcut shortcutInfo;
		String selectQury = "SELECT * FROM " + TABLE;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQury, null);

		try {
			if(cursor.moveToFirst()){
				// A new object per row keeps list entries from sharing state; an empty table
				// yields an empty list, not null.
				do {
					shortcutInfo = new InfoShortcut();
					shortcutInfo.setShortcutId(Integer.parseInt(cursor.getString(0)));
					shortcutInfo.setAppPkg(cursor.getString(1));
					shortcutInfo.setAppClass(cursor.getString(2));
					shortcutInfo.setAppName(cursor.getString(3));
					shortcutInfo.setAppSubInfo(cursor.getString(4));
					shortcutList.add(shortcutInfo);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failure while reading is logged, and the rows read so far are still returned.
			e.printStackTrace();
		} finally{
			if(db!=null)db.close();
			if(cursor != null)cursor.close();
		}
	    return shortcutList;
	}
	
	public int updateShortcut(InfoShortcut shortcutInfo){
		 
		SQLiteDatabase db = this.getWritableDatabase();
	 
		ContentValues values = new ContentValues();	
		values.put(KEY_PKG_NAME, shortcutInfo.getAppPkg());
		values.put(KEY_CLASS_NAME, shortcutInfo.getAppClass());
		values.put(KEY_APP_NAME, shortcutInfo.getAppName());
		values.put(KEY_OTHER_INFO, shortcutInfo.getAppSubInfo());
	 
	    // Matches on getShortcutId and returns the number of rows changed: 0 when no row has that
	    // id, e.g. the -1 of a default object.
	    return db.update(TABLE, values, KEY_ID + " = ?", 
	    		new String[] { String.valueOf(shortcutInfo.getShortcutId()) });
	}
	
	public void deleteSingleShortcut(int id){
		 
		SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(TABLE, KEY_ID + " = ?",
	            new String[] { String.valueOf(id) });
	    db.close();
	}
	
	// deletes every shortcut; the arguments are not used
	public void deleteAllShortcut(int startPiont, int deleteCount){
		 
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every row.
		db.delete(TABLE, null, null);
	    db.close();
	}
	
	public int getShortcutCount(){
		int shortcutCount = 0;
		// Counts by fetching every row and reading the cursor's count; finally closes the cursor
		// even if getCount throws.
		String countQuery = "SELECT * FROM " + TABLE;
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(countQuery, null);
		   if (cursor != null && !cursor.isClosed()) {
	            try {
	                shortcutCount = cursor.getCount();
	            } finally {
	                cursor.close();
	            }
	       }
		   return shortcutCount;
	}
}
