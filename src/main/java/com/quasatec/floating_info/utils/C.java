/*
 * Holds the app's shared keys, action names, numeric codes and file paths, plus display helpers
 * that size widget windows on a grid of 8 columns by 12 rows. The sizing methods read the display
 * size and orientation on every call, so their results change after rotation. Columns are measured
 * on the short side of the display and rows on the long side, so a widget keeps its pixel size
 * when the device turns. getLayoutWidgetWidth and getLayoutWidgetHeight turn a span into pixels,
 * getWidgetSpanWidth and getWidgetSpanHeight turn pixels back into a clamped span, and
 * getCollapseY snaps a y position to a grid. Apart from isAndroid these helpers are instance
 * methods, so callers need a C instance.
 */
package com.quasatec.floating_info.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public final class C {

	/* Logs */
	public static final String LOG = "floating_info";
	/**
	 * Each file name begins with a slash, so it can be appended straight to a directory path such
	 * as EXT_STORAGE_DIR.
	 */
	public static final String FILE_MY_LOG = "/CFloatingLog.txt";
	public static final String FILE_SYSTEM_LOG = "/SystemLog.txt";
	public static final String FILE_BACKUP_RECORD = "/BackupRecord.txt";
	
	/**
	 * Resolved once, when the class is first loaded, from the primary external storage root; a
	 * later change of that root is not seen.
	 */
	public static final String EXT_STORAGE_DIR = 
			Environment.getExternalStorageDirectory().toString() + "/C Floating";
	
	/**
	 * Same root as EXT_STORAGE_DIR plus a Backup subfolder, so backups sit inside the main app
	 * folder.
	 */
	public static final String EXT_BACKUP_DIR =
			Environment.getExternalStorageDirectory().toString() + "/C Floating/Backup";
	
	/* Settings pref */ 
	public static final String PREF = "com.quasatec.floating_info.Pref";
	/* previous floating windows record */
	public static final String PREF_FLOATING_WINDOWS = "com.quasatec.floating_info.PREF_FLOATING_WINDOWS";
	/**
	 * These four suffixes begin with a comma, so appending one to another string yields a
	 * comma-joined key.
	 */
	public static final String AUTO_COLLAPSE_Y = ",autoCollapseY";
	public static final String AUTO_COLLAPSE_SIDE = ",autoCollapseSide";
	public static final String OLD_COLLAPSE_Y = ",oldCollapseY";
	public static final String OLD_COLLAPSE_SIDE = ",oldCollapseSide";
	
	/**  Broadcasts **/
	/**
	 * Signature permission that the window receivers require of a sender, so no other app can
	 * open, stop or move the windows. The app holds it, so its own broadcasts need not name it.
	 */
	public static final String PERMISSION_WINDOWS = "com.quasatec.floating_info.permission.WINDOWS";
	/**
	 * Key under which an action code travels; ACTION_TYPE_REASIGN_Y and ACTION_TYPE_RELOCATE_Y
	 * give that code the distinct values 1 and 2.
	 */
	public static final String ACTION_TYPE = "receiverActionType";
	/* REASIGN INFO */
	public static final String REASIGN_Y_CLASS_NAME = "reasignClassName";
	public static final int ACTION_TYPE_REASIGN_Y = 1;
	/* RELOCATE INFO */
	public static final String ACTION_TYPE_RELOCATE = "actionTypeRelocate";
	public static final int ACTION_TYPE_RELOCATE_Y = 2;
	
	public static final String WIDGET_ID = "widgetId";
	
	/* Widgets */
	public static final String START_WIDGET = 
			"com.quasatec.floating_info.START_WIDGET";
	public static final String STOP_WIDGET = 
			"com.quasatec.floating_info.STOP_WIDGET";
	
	public static final String START_CPU = 
			"com.quasatec.floating_info.START_CPU";
	public static final String STOP_CPU = 
			"com.quasatec.floating_info.STOP_CPU";
	
	public static final String START_CPU_CHART = 
			"com.quasatec.floating_info.START_CPU_CHART";
	public static final String STOP_CPU_CHART = 
			"com.quasatec.floating_info.STOP_CPU_CHART";
	
	public static final String START_NET = 
			"com.quasatec.floating_info.START_NET";
	public static final String STOP_NET = 
			"com.quasatec.floating_info.STOP_NET";
	
	public static final String START_NET_CHART = 
			"com.quasatec.floating_info.START_NET_CHART";
	public static final String STOP_NET_CHART = 
			"com.quasatec.floating_info.STOP_NET_CHART";
	
	public static final String START_RAM =
			"com.quasatec.floating_info.START_RAM";
	public static final String STOP_RAM =
			"com.quasatec.floating_info.STOP_RAM";
	
	public static final String START_RAM_CHART =
			"com.quasatec.floating_info.START_RAM_CHART";
	public static final String STOP_RAM_CHART =
			"com.quasatec.floating_info.STOP_RAM_CHART";
	
	public static final String START_BS =
			"com.quasatec.floating_info.START_BS";
	public static final String STOP_BS =
			"com.quasatec.floating_info.STOP_BS";
	
	public static final String START_BS_FULL =
			"com.quasatec.floating_info.START_BS_FULL";
	public static final String STOP_BS_FULL =
			"com.quasatec.floating_info.STOP_BS_FULL";
	
	public static final String START_BTTY =
			"com.quasatec.floating_info.START_BTTY";
	public static final String STOP_BTTY =
			"com.quasatec.floating_info.STOP_BTTY";
	
	public static final String START_BTTY_CHART =
			"com.quasatec.floating_info.START_BTTY_CHART";
	public static final String STOP_BTTY_CHART =
			"com.quasatec.floating_info.STOP_BTTY_CHART";
	
	public static final String START_RECENT =
			"com.quasatec.floating_info.START_RECENT";
	public static final String STOP_RECENT =
			"com.quasatec.floating_info.STOP_RECENT";
	
	public static final String START_SHORTCUT =
			"com.quasatec.floating_info.START_SHORTCUT";
	public static final String STOP_SHORTCUT =
			"com.quasatec.floating_info.STOP_SHORTCUT";
	
	/**
	 * Codes 4 to 7 stay distinct from each other and from the action codes 1 and 2.
	 */
	public static final int WIDGET_SETUP_SUCCESSFUL = 4;
	public static final int WIDGET_SETUP_FALIED = 5;
	/** checks with its Id, whether a widget is active or not **/
	public static final int WIDGET_IS_ACTIVE = 6;
	public static final int WIDGET_IS_NOT_ACTIVE = 7;
	
	/**
	 * Menu positions run from 0 to 5, while the widget list modes below reuse 1 to 3, so compare a
	 * value only against its own set.
	 */
	public static final int LIST_FLOATING = 0;
	public static final int LIST_SETTINGS = 1;
	public static final int LIST_PRIME_UPGRADE = 2;
	public static final int LIST_EMAIL_ME = 3;
	public static final int LIST_RATE_ME = 4;
	public static final int LIST_ABOUT_ME = 5;
	
	public static final int LIST_ALL_WIDGETS = 1;
	public static final int LIST_SELECTED_WIDGETS = 2;
	public static final int LIST_OLDLIST_WIDGETS = 3;
	/* count the number of tries for checking the licence */
	public static final String LICENCE_CHECK_RETRY = "cToolsOkCheckReTry";
	public static final String C_TOOLS_OK = "cToolsOk";
	/* Google play admob id */
	public static final String ADMOB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	public static final String RESUME_PAUSE_WINDOWS =
			"com.quasatec.floating_info.RESUME_PAUSE_WINDOWS";
	public static final String RESUME_WINDOWS =
			"com.quasatec.floating_info.RESUME_WINDOWS";
	public static final String PAUSE_WINDOWS =
			"com.quasatec.floating_info.PAUSE_WINDOWS";

	public static final String RESTART_WINDOWS = 
			"com.quasatec.floating_info.RESTART_WINDOWS";
	
	public static final String REASIGN_Y =
			"com.quasatec.floating_info.REASIGN_Y";
	public static final String RELOCATE_Y = 
			"com.quasatec.floating_info.RELOCATE_Y";
	
	public static final String LIST_APPS_ID =
			"com.quasatec.floating_info.LIST_APPS_ID";
	public static final String SERVICE_NOTICE = 
			"com.quasatec.floating_info.SERVICE_NOTICE";
	public static final String STOP_SERVICE = 
			"com.quasatec.floating_info.STOP_SERVICE";
	
	public static final String EXPAND_ALL = 
			"com.quasatec.floating_info.EXPAND_ALL";
	public static final String COLLAPSE_ALL = 
			"com.quasatec.floating_info.COLLAPSE_ALL";
	
	public static final String EXPAND_COLLAPSE_WINDOWS = 
			"com.quasatec.floating_info.EXPAND_COLLAPSE_WINDOWS";
	
	public static final String LAUNCH_SHORTCUT_LIST = 
			"com.quasatec.floating_info.LAUNCH_SHORTCUT_LIST";
	
	public final static int APPWIDGET_HOST_ID = 3333;
	
	/* screen is divided into 8 columns and 12 rows of widget cells */
	public static final int SCREEN_DEN_WIDTH = 8;
	public static final int SCREEN_DEN_HEIGHT = 12;
	public static final int PER_DEN_DP = 102;
	/* without date log use this SDF(MM-dd-yy/HH:mm:ss ) */
	public static final String DATE_FORMAT_LOG = "MM-dd-yy/HH:mm:ss ";
	
    /**
     * Converts with the display density and truncates the float result, e.g. 50 dp at density
     * 2.625 is 131.25 and returns 131.
     */
    public final int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                		dp, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Divides by density and truncates, so 131 px at density 2.625 gives 49, not 50; a round trip
     * through dpToPx can lose one unit.
     */
    public final int pxToDp(Context context,int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }
    
    /**
     * True when the running API level is at or above version; the only static helper, so it needs
     * no instance.
     */
    public final static boolean isAndroid( int version ) {
        return Build.VERSION.SDK_INT >= version;
    }    
    
    /**
     * Looks up the default display through the window manager service on every call, then reads
     * the current width in pixels that Display.getSize fills into the Point.
     */
    private final int getDisplayWidth(Context context){
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);   	
    	Display display = wm.getDefaultDisplay();
    	
    	Point size = new Point();
    	display.getSize(size);
    	return size.x;
    }
    
    private final int getDisplayHeight(Context context){
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);   	
    	Display display = wm.getDefaultDisplay();
    	
    	Point size = new Point();
    	display.getSize(size);
    	return size.y;
    }
    
    /**
     * Any orientation other than portrait, an undefined one included, takes the landscape branch
     * in the sizing methods below.
     */
    private final boolean isWindowPortrait(Context context){
    	return context.getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_PORTRAIT; 
    }
    
    /**
     * Gets an adjusted y position for the collapsed state of a window.
     * 
     * @param windowY the current y position of the window.
     *
     * @return the y position snapped to a 50 dp grid, kept within the display and shifted by 20 dp.
     */
    public final int getCollapseY(Context context, int windowY) {

    	// The integer division below truncates, so with 100 px cells a windowY of 537 becomes 500;
    	// a negative y rounds toward zero, e.g. -150 becomes -100.
    	int gridCellHeight = dpToPx(context, 50);
    	
        int adjusedYPosition = windowY / gridCellHeight * gridCellHeight;
        
        // make sure moveY stays within the visible range of the device
        int maxHeight = getDisplayHeight(context) - dpToPx(context, 50);
        
        // The cap is applied before the offset, so the result can reach the display height minus
        // 30 dp. Example: density 2 and height 1920 give a cap of 1820; y 1900 snaps to 1900, is
        // capped to 1820 and returns 1860.
        if (adjusedYPosition > maxHeight){
        	adjusedYPosition = maxHeight;
        }
            
        // Added after snapping, so every result sits 20 dp, or 40 px at density 2, below a grid
        // line or below the cap.
        int offset = dpToPx(context, 20);
        adjusedYPosition += offset;

        return adjusedYPosition;
    }
    
    public final int getLayoutWidgetWidth(Context context, int wSW){
    	int width;
    	float width_orig;
    	float span;
    	int display_width = getDisplayWidth(context);
    	int display_height = getDisplayHeight(context);
     
    	// Portrait cells are the display width / 8. With a width of 1080, wSW 4 gives 135 * 4 =
    	// 540, while wSW 10 gives 1350, which exceeds the width and falls back to 1080, the full
    	// width.
    	if(isWindowPortrait(context)){
    		span = display_width/(float)SCREEN_DEN_WIDTH;
    		width_orig = span * wSW;
            if(width_orig <= display_width)
            	width = (int) width_orig;
            else
            	width = (int) ((display_width/(float)SCREEN_DEN_WIDTH) * (float)SCREEN_DEN_WIDTH);
    	}else{
    		span = display_height/(float)SCREEN_DEN_WIDTH; //(1/8th width) divide by display_height
    		// width_orig = widget span * widget column 
    		width_orig = span * wSW;
    		// Dividing the short side keeps the portrait cell size. On 1920 x 1080 the span is
    		// 135; wSW 4 gives 540, while wSW 14 gives 1890, above 1920 - 135, and falls back to
    		// 1920 / 8 * 7 = 1680.
    		if(width_orig <= (display_width-span))
    			width = (int) width_orig;
    		else
    			width = (int) ((display_width/(float)SCREEN_DEN_WIDTH) * 7F);
    	}  
    	return width;
    }
    
    public final int getLayoutWidgetHeight(Context context, int wSH){
    	int height;
    	float height_orig;
    	float span;
    	int display_width = getDisplayWidth(context);
    	int display_height = getDisplayHeight(context);    	
    	
     	// On a display 1920 px tall a cell is 160; wSH 3 gives 480, while wSH 11 gives 1760, more
     	// than 1920 - 320, so the result is 1600.
     	if(isWindowPortrait(context)){
     		span = (float)display_height/SCREEN_DEN_HEIGHT;//(1/12th height) divide by 12
    		// height_orig = widget span * widget row
    		// widgetSpan = number of cells. per cell height is varied according to the height of display
    		height_orig = span * wSH;
    		// taller than the display minus two cells then 10/12 of the display height
    		if(height_orig > (display_height-(span*2)))
    			height = (int)((display_height/(float)SCREEN_DEN_HEIGHT) * 10.0F); 
    		else
    			height = (int) height_orig;
    	}else{
    		// Landscape rows use the long side, so on 1920 x 1080 a cell stays 160; wSH 3 gives
    		// 480, while wSH 6 gives 960, above 1080 - 320, and becomes 1080 / 12 * 10 = 900.
    		span = display_width/(float)SCREEN_DEN_HEIGHT;
    		// widgetSpan = number of cells. per cell height is varied according to the width of display
    		height_orig = span * wSH;
    		if(height_orig > (display_height-(span*2)))
    			height = (int)((display_height/(float)SCREEN_DEN_HEIGHT) * 10.0F); 
    		else
    			height = (int) height_orig;
    	} 	
    	return height;
    }
    
    // number of rows (1..12) covered by the given height
    public final int getWidgetSpanHeight(Context context, int height){
    	// Uses the same row size as getLayoutWidgetHeight, the long side / 12, so it reverses that
    	// method; the division truncates, e.g. 500 px on a long side of 1920 px is 3.125 rows and
    	// gives 3.
    	float cellHeight = (isWindowPortrait(context) ? getDisplayHeight(context)
    			: getDisplayWidth(context)) / (float)SCREEN_DEN_HEIGHT;
    	int span = (int) (height / cellHeight);
    	if(span < 1)
    		span = 1;
    	else if(span > SCREEN_DEN_HEIGHT)
    		span = SCREEN_DEN_HEIGHT;
    	return span;
    }
    
    // number of columns (2..8) covered by the given width
    public final int getWidgetSpanWidth(Context context, int width){
    	// Column size is the short side / 8, matching getLayoutWidgetWidth; on a short side of
    	// 1080 px, 300 px is 2.2 columns and gives 2, and 100 px gives 0, which is raised to the
    	// minimum of 2.
    	float cellWidth = (isWindowPortrait(context) ? getDisplayWidth(context)
    			: getDisplayHeight(context)) / (float)SCREEN_DEN_WIDTH;
    	int span = (int) (width / cellWidth);
    	if(span < 2)
    		span = 2;
    	else if(span > SCREEN_DEN_WIDTH)
    		span = SCREEN_DEN_WIDTH;
    	return span;
    }
}
