/*
 * Stores records of placed app widgets in one SQLite table. Each row holds the widget id, the
 * provider package and class, grid position, span, minimum size and an active value. Rows are
 * written from InfoWidget objects and read back into them, and they are looked up, updated or
 * deleted by widget id or by class name. Reads fetch numeric columns as text and parse them, so a
 * bad value surfaces as an exception that each reader handles in its own way. Inserts, deletes and
 * most reads close the database when done, and any version change drops the table and recreates it
 * empty.
 */
package com.quasatec.floating_info.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DataWidgets extends SQLiteOpenHelper {
    // 数据库版本
    private static final int DATABASE_VERSION = 5;
    // 数据库名称
    private static final String DATABASE_NAME = "widgetManager";
    // 资料表名称
    private static final String TABLE_WIDGET = "widgetTable";
    
    // 资料表各栏位名称
    private static final String KEY_ID = "id";
    /**
     * Column names shared by schema creation, inserts, updates and queries; each value is stored
     * as INTEGER or TEXT as declared in onCreate.
     */
    private static final String KEY_WIDGET_ID = "widgetId";
    private static final String KEY_PKG_NAME = "widgetPkgName";
    private static final String KEY_CLASS_NAME = "widgetClassName";
    private static final String KEY_X = "widgetX";
    private static final String KEY_Y = "widgetY";
    private static final String KEY_SPAN_WIDTH = "widgetSpanX";
    private static final String KEY_SPAN_HEIGHT = "widgetSpanY";
    private static final String KEY_MIN_WIDTH = "widgetMinWidth";
    private static final String KEY_MIN_HEIGHT = "widgetMinHeight";
    /**
     * Holds a plain int rather than a boolean; isWidgetActive returns it unchanged.
     */
    private static final String KEY_IS_ACTIVE = "widgetIsActive";
	
    /**
     * The helper opens or creates the database lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public DataWidgets(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // getWidget and getAllWidgets read columns by position 0 to 10, so this column order must
        // stay fixed and any new column must go at the end. The id column is an INTEGER PRIMARY
        // KEY, so SQLite assigns it when an insert leaves it out.
        String sql = "CREATE TABLE " + TABLE_WIDGET + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_WIDGET_ID + " INTEGER,"
                + KEY_PKG_NAME + " TEXT," + KEY_CLASS_NAME + " TEXT," 
                + KEY_X + " INTEGER," + KEY_Y + " INTEGER,"
                + KEY_SPAN_WIDTH + " INTEGER," + KEY_SPAN_HEIGHT + " INTEGER," 
                + KEY_MIN_WIDTH + " INTEGER," + KEY_MIN_HEIGHT + " INTEGER," 
                + KEY_IS_ACTIVE + " INTEGER)";
        db.execSQL(sql);
    }
    
    /**
     * No data is carried across: moving from version 4 to 5, for example, leaves an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if exist
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET);
        // Create tables again
        onCreate(db);
    }
    
    //**************** Insert - Append a row of data ********************************
    public void addWidget(InfoWidget widget) {
        // The id column is not set, so SQLite numbers the row. widgetId has no unique constraint,
        // so adding the same id twice stores two rows.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_WIDGET_ID, widget.getWidgetId());
        values.put(KEY_PKG_NAME, widget.getWidgetPkgsName());
        values.put(KEY_CLASS_NAME, widget.getWidgetClassName());
        values.put(KEY_X, widget.getWidgetX());
        values.put(KEY_Y, widget.getWidgetY());
        values.put(KEY_SPAN_WIDTH, widget.getWidgetSpanWidth());
        values.put(KEY_SPAN_HEIGHT, widget.getWidgetSpanHeight());
        values.put(KEY_MIN_WIDTH, widget.getWidgetMinWidth());
        values.put(KEY_MIN_HEIGHT, widget.getWidgetMinHeight());
        values.put(KEY_IS_ACTIVE, widget.getWidgetIsActive());
        // Inserting Row
        db.insert(TABLE_WIDGET, null, values);
        db.close(); // Closing database connection
    }
    //*****************************STOP**************************************
    
    //****************** Read/Select a row of data ********************************
    public InfoWidget getWidget(int widgetId) {
    	// Returns null when no row matches, because reading from a cursor before its first row
    	// throws and the catch swallows it; a column that fails to parse also ends in null.
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
        try {
        	db = this.getReadableDatabase();
            cursor = db.query(TABLE_WIDGET, new String[] {
            		KEY_ID, KEY_WIDGET_ID, KEY_PKG_NAME, KEY_CLASS_NAME, 
            		KEY_X, KEY_Y, KEY_SPAN_WIDTH, KEY_SPAN_HEIGHT, 
            		KEY_MIN_WIDTH, KEY_MIN_HEIGHT, KEY_IS_ACTIVE}, 
                	KEY_WIDGET_ID + "=?", new String[] { String.valueOf(widgetId) }, 
                	null, null, null, null);
            if (cursor != null) cursor.moveToFirst();
            // Arguments follow the column order: id, widget id, package, class, x, y, span width,
            // span height, min width, min height; the active value is set separately below.
            InfoWidget widget = new InfoWidget(Integer.parseInt(cursor.getString(0)),
                    Integer.parseInt(cursor.getString(1)), cursor.getString(2),
                    cursor.getString(3), Integer.parseInt(cursor.getString(4)),
                    Integer.parseInt(cursor.getString(5)), Integer.parseInt(cursor.getString(6)),
                    Integer.parseInt(cursor.getString(7)), Integer.parseInt(cursor.getString(8)), 
                    Integer.parseInt(cursor.getString(9)));
            widget.setWidgetIsActive(Integer.parseInt(cursor.getString(10))); //IS_ACTIVE
            // return widget
            return widget;
        } catch (Exception e) {
        	if (db != null) {
        		db.close();
            	db = null;
        	}
        	if (cursor != null) cursor.close();
        }finally {
        	if (db != null) {
        		db.close();
            	db = null;
        	}
        	if (cursor != null) cursor.close();
        }
        return null;
    }
    
    //Check if the widget exists.
    public boolean isWidgetAvailable(String clsNameStr) {
    	// Matches the class name exactly and answers true when one or more rows carry it.
    	SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.query(TABLE_WIDGET, null, KEY_CLASS_NAME + " = ?", new String[]{clsNameStr}, 
    			null, null, null);
    	if (cursor == null) {
    		if (db != null) db.close();
        	if (cursor != null) cursor.close();
    		return false; //Widget not available.
    	}else {
    		try {
    			int count_result = cursor.getCount();
    			if (count_result > 0) {
    	    		if (db != null) db.close();
    	        	if (cursor != null) cursor.close();
    				return true; //Widget is existing.
    			}else {
    				//no result
    	    		if (db != null) db.close();
    	        	if (cursor != null) cursor.close();
    	        	return false; //Widget not available.
    			}
    		} catch (Exception e) {
				e.printStackTrace();
				if (db != null) db.close();
	        	if (cursor != null) cursor.close();
	        	return false; //Widget not available.
			}finally {
				if (db != null) db.close();
	        	if (cursor != null) cursor.close();
			}
    	}
    }
    
    //Get the widget id by widgetClassNameStr.
    public int getWidgetId(String widgetClassNameStr) {
    	// When several rows share the class name, the widget id of the first row returned wins.
    	SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.query(TABLE_WIDGET, 
    				new String[] {KEY_WIDGET_ID, KEY_CLASS_NAME}, 
    				KEY_CLASS_NAME + " = ?", new String[]{widgetClassNameStr}, 
    				null, null, null);
    	try {
    		if (!cursor.moveToFirst()) return -1; //Can't get the data, maybe returns empty.
    		
    		return Integer.parseInt(cursor.getString(0)); //KEY_WIDGET_ID
    	} catch (Exception e) {
    		e.printStackTrace();
    		return -1; //Can't get the data, maybe returns empty.
		}finally {
        	if (db != null) db.close();
        	if (cursor != null) cursor.close();
		}
    }
    
    //Get active widget status.
    public int isWidgetActive(int widgetId) {
    	// When no row matches, reading column 1 throws, so control ends at the fallback return.
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	try {
    		db = this.getReadableDatabase();
            cursor = db.query(TABLE_WIDGET, new String[] {KEY_WIDGET_ID, KEY_IS_ACTIVE}, 
                	KEY_WIDGET_ID + "=?", new String[] { String.valueOf(widgetId) }, 
                	null, null, null, null);
            
            if (cursor == null) return 7; //Can't get the data
            
            cursor.moveToFirst();
            return Integer.parseInt(cursor.getString(1)); //IS_ACTIVE
    	} catch (Exception e) {
    		if (db != null) db.close();
        	if (cursor != null) cursor.close();
    	}finally {
    		if (db != null) db.close();
        	if (cursor != null) cursor.close();
    	}
    	return 7; //Can't get the data
    }
    
    //Get all row data.
    public List<InfoWidget> getAllWidgets() {
        // Reads every row into a new InfoWidget through its setters, in the fixed column order.
        List<InfoWidget> widgetList = new ArrayList<InfoWidget>();
        // Select All Query
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_WIDGET, null, null, null, null, null, null);
         
        // looping through all rows and adding to list
        try {
        	// If any row fails to parse, the catch deletes every stored widget, and the returned
        	// list holds only the rows read before the bad one.
        	if (cursor.moveToFirst()) {
                do {
                	InfoWidget widget = new InfoWidget();
                	widget.setId(Integer.parseInt(cursor.getString(0))); //id
                	widget.setWidgetId(Integer.parseInt(cursor.getString(1))); //Widget Id
                	widget.setWidgetPkgsName(cursor.getString(2)); //Package name
                	widget.setWidgetClassName(cursor.getString(3)); //Class name
                	widget.setWidgetX(Integer.parseInt(cursor.getString(4))); //X
                	widget.setWidgetY(Integer.parseInt(cursor.getString(5))); //Y
                	widget.setWidgetSpanWidth(Integer.parseInt(cursor.getString(6))); //Span width 
                	widget.setWidgetSpanHeight(Integer.parseInt(cursor.getString(7))); //Span High
                	widget.setWidgetMinWidth(Integer.parseInt(cursor.getString(8))); //Min width
                	widget.setWidgetMinHeight(Integer.parseInt(cursor.getString(9))); //Min Height
                	widget.setWidgetIsActive(Integer.parseInt(cursor.getString(10))); //IS_ACTIVE
                	
                    // Adding widget data row to list
                	widgetList.add(widget);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        	//Error: Delete all data and make a new activation.
        	deleteAllWidgets();
			e.printStackTrace();
		}finally {
			if (db != null) db.close();
	    	if (cursor != null) cursor.close();
		}
        // return widget list.
        return widgetList;
    }
    
    //Get widget count.
    public int getWidgetsCount() {
    	// The count comes from loading every row and asking the cursor for its size; 0 is returned
    	// if the cursor is missing or already closed.
    	String sql = "SELECT * FROM " + TABLE_WIDGET;
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.rawQuery(sql, null);
    	if (cursor != null && !cursor.isClosed()) {
    		try {
    			return cursor.getCount();
    		} finally {
    			if (cursor != null) cursor.close();
    		}
    	}
    	return 0; //Count is 0
    }
    //****************************STOP******************************
    
    //********************* Update/Modify Row *************************************
    public int updateWidgets(InfoWidget widget) {
        // Finds rows by widgetId and overwrites every column except id. The return value is the
        // number of rows changed: 0 when none match, more than 1 when the id is stored twice.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_WIDGET_ID, widget.getWidgetId());
        values.put(KEY_PKG_NAME, widget.getWidgetPkgsName());
        values.put(KEY_CLASS_NAME, widget.getWidgetClassName());
        values.put(KEY_X, widget.getWidgetX());
        values.put(KEY_Y, widget.getWidgetY());
        values.put(KEY_SPAN_WIDTH, widget.getWidgetSpanWidth());
        values.put(KEY_SPAN_HEIGHT, widget.getWidgetSpanHeight());
        values.put(KEY_MIN_WIDTH, widget.getWidgetMinWidth());
        values.put(KEY_MIN_HEIGHT, widget.getWidgetMinHeight());
        values.put(KEY_IS_ACTIVE, widget.getWidgetIsActive());
        
        // updating row
        return db.update(TABLE_WIDGET, values, KEY_WIDGET_ID + " = ?",
                new String[] { String.valueOf(widget.getWidgetId()) });
    }
    
    /**
     * Writes only the active column of each row with this widget id and returns how many rows
     * changed.
     */
    public int updateActiveWidget(int widgetId, int activeState) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IS_ACTIVE, activeState); //Note: activeState = (Int)
        
        // updating row
        return db.update(TABLE_WIDGET, values, KEY_WIDGET_ID + " = ?", new String[] { String.valueOf(widgetId) });
    }
    
    /**
     * Writes only the two span columns of the matching rows and returns how many rows changed.
     */
    public int updateWidgetSpan(int widgetId, int spanX, int spanY) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SPAN_WIDTH, spanX);
        values.put(KEY_SPAN_HEIGHT, spanY);
        
        // updating row
        return db.update(TABLE_WIDGET, values, KEY_WIDGET_ID + " = ?", new String[] { String.valueOf(widgetId) });
    }
    //**********************************STOP****************************************
    
    //********************** Delete Row(s) ************************************
    public void deleteWidget(int widgetId) {
        // Removes every row carrying this widget id, duplicates included.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_WIDGET, KEY_WIDGET_ID + " = ?", new String[]{ String.valueOf(widgetId)});
        db.close();
    }
    
    /**
     * Removes every row whose provider class name matches exactly.
     */
    public void deleteWidget(String widgetClassNameStr) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_WIDGET, KEY_CLASS_NAME + " = ?", new String[]{ widgetClassNameStr });
        db.close();
    }

    /**
     * Empties the table and keeps its schema.
     */
    public void deleteAllWidgets() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_WIDGET, null, null);
        db.close();
    }
    //***********************************STOP*****************************************
}
