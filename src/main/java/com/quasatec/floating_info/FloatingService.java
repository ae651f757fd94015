/*
 * Runs a started, unbound Android service that keeps a set of overlay windows above other apps and
 * restores them after restarts, pauses and rotations. Open windows live in the windowType map,
 * keyed by the window view's simple class name (widgets add their widget id). That key set is
 * mirrored into the C.PREF_FLOATING_WINDOWS preferences so initialAllWindow can reopen the
 * windows, while each window's collapse row and side are kept separately in the C.PREF
 * preferences. Broadcasts handled by mReceiver drive most changes through removeWindow and
 * addWindow, which use saveWindow and deleteWindow to keep the map and the mirrored preferences in
 * step. A foreground notification offers pause/resume and collapse/expand toggles that come back
 * to the same receiver, and the service stops itself when no window is open and the main activity
 * is not running.
 */
package com.quasatec.floating_info;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.quasatec.floating_info.utils.AppHandler;
import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindowInfo;
import com.quasatec.floating_info.widgets.DataWidgets;
import com.quasatec.floating_info.widgets.InfoWidget;
import com.quasatec.floating_info.widgets.MyWidgetHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most methods rely on prefs, editor and appHandler, which are only assigned in onStartCommand, so
 * that must run before the receiver or any window method is used.
 */
public class FloatingService extends Service {

	/**
	 * Indexes into windowName, one per window type; BLOCK_NAVI and BLOCK_SCREEN_F are also passed
	 * to windowParamBlockScreen as the screen type.
	 */
	private static final int SHORTCUTS = 0;
	private static final int RECENT_APPS = 1;
	private static final int WIDGET = 2;
	private static final int BLOCK_SCREEN = 3;
	private static final int BLOCK_SCREEN_F = 4;
	private static final int BLOCK_NAVI = 5;
	private static final int BATTERY = 6;
	private static final int CPU = 7;
	private static final int NET = 8;
	private static final int RAM = 9;
	private static final int BATTERY_CHART = 10;
	private static final int CPU_CHART = 11;
	private static final int NET_CHART = 12;
	private static final int RAM_CHART = 13;

	/**
	 * Fetched lazily by checkWindowManager; every addView and removeView in this service goes
	 * through this one instance.
	 */
	private WindowManager windowManager;
	/**
	 * prefs and editor both point at the C.PREF_FLOATING_WINDOWS file, whose keys are the
	 * open-window keys, each stored with itself as its value; collapse positions and user settings
	 * live in the separate C.PREF file, which is read afresh wherever it is needed.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Created on the first widget window by checkMyWidgetHelper and shared by every
	 * FloatingWindowWidget; onDestroy closes it.
	 */
	private MyWidgetHelper widget;

	/**
	 * Last orientation seen; onConfigurationChanged compares against it so only a real rotation
	 * rebuilds windows, and windowParamBlockScreen reads it to place the navigation-bar blocker.
	 */
	private int mOriantation;
	/**
	 * While true, initialAllWindow does nothing, so windows closed by a pause stay closed until a
	 * resume clears it.
	 */
	private boolean isOnPause = false;
	/**
	 * Tracks only the notification's collapse toggle; this service keeps no per-window collapse
	 * state.
	 */
	private boolean isOnCollapse = false;
	private AppHandler appHandler;

	// Names of each window type
	private String[] windowName = { "FloatingWindowShortcuts",
			"FloatingWindowRecentApps", "FloatingWindowWidget",
			"FloatingWindowBS", "FloatingWindowBSFull", "FloatingWindowBSNavi",
			"FloatingWindowBattery", "FloatingWindowCpu", "FloatingWindowNet",
			"FloatingWindowRam", "FloatingWindowBatteryChart",
			"FloatingWindowCpuChart", "FloatingWindowNetChart",
			"FloatingWindowRamChart" };

	// Window type and id list
	// key = class name, value = window info
	private HashMap<String, FloatingWindowInfo> windowType = new HashMap<String, FloatingWindowInfo>();

	/**
	 * Holds each widget's active flag; addWindow, removeWindow and closeAllWindow set it, and
	 * initialAllWindow reopens the widgets flagged active.
	 */
	private DataWidgets dbWidgets = new DataWidgets(this);

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a start-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			appHandler.writeToFile("FloatingService>onConfigurationChanged: "
					+ mOriantation + "/" + newConfig.orientation
					+ "(1 = protrait, 2 = landscape)");
			// Configuration changes other than orientation leave the windows untouched.
			if (mOriantation != newConfig.orientation) {
				mOriantation = newConfig.orientation;
				// Re-initiate windows only while the main activity is not
				// running
				if (!ActivityMain.isMainActivityRunning()) {
					// initialAllWindow calls addWindow on each saved key, and for a window already
					// open that removes and re-adds it, so every window gets fresh layout
					// parameters for the new orientation.
					initialAllWindow();
				}
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	@Override
	public void onDestroy() {
		// Teardown order: drop the notification, remove every view while marking open widgets
		// inactive and clearing the saved open-window list, unregister the receiver, then close
		// the log handler and the widget stores.
		try {
			stopForeground(true);
			closeAllWindow(true, "onDestroy");
			loadReceiver(false);
			appHandler.writeToFile("FloatingService>onDestroy");
			appHandler.close();
			if (dbWidgets != null)
				dbWidgets.close();
			if (widget != null)
				widget.closeAll();
		} catch (Exception e) {
			// do nothing
		}

		// Reached even when a cleanup step throws, because the catch above ignores the failure;
		// the cleanup steps after the failing one are skipped.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// prefs is only null before the first start of this instance, so this tells a repeated
			// start apart from the first.
			boolean isStarted = prefs != null;
			prefs = getSharedPreferences(C.PREF_FLOATING_WINDOWS,
					Context.MODE_PRIVATE);
			editor = getSharedPreferences(C.PREF_FLOATING_WINDOWS,
					Context.MODE_PRIVATE).edit();
			// One handler for the service's life; onDestroy closes it.
			if (appHandler == null)
				appHandler = new AppHandler(this);
			appHandler.writeToFile("FloatingService>onStartCommand");
			// Recorded here so windowParamBlockScreen has an orientation before any window is
			// built.
			mOriantation = this.getResources().getConfiguration().orientation;
			// Posts the foreground notification with the close-all and collapse-all actions.
			loadNotification(false, false);
			// Register once: a second start (the activity starts the service each time it opens)
			// would otherwise deliver every broadcast twice, and the toggles would undo themselves.
			if (!isStarted)
				loadReceiver(true);
			// Reopens every window listed in the C.PREF_FLOATING_WINDOWS file, unless the service
			// is paused.
			initialAllWindow();
			// If nothing was reopened and the main activity is closed, the service stops again
			// right away.
			handleStopService("onStartCommand");
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}

		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// reads nothing from the intent, so it behaves the same when restarted with a null one.
		return START_STICKY;
	}

	/**
	 * Opens the window for className, or for a widget the window keyed by className plus widgetId.
	 * If that key is already open it is removed (keeping its collapse position) and added again,
	 * so a call ends with a newly built view. A new window takes its saved collapse row and side,
	 * or a free row from asignCollapseY when none is saved or another window holds that row on the
	 * same side. The result is saved back before the view is added. The two block-screen types get
	 * their parameters from windowParamBlockScreen, every other type from windowParam, and
	 * saveWindow then records the window.
	 */
	private final void addWindow(String className, int widgetId) {

		checkWindowManager();

		FloatingWindowInfo floatingWindowInfo = windowType.get(className);

		// Widget keys carry the widget id after the name, e.g. id 7 gives FloatingWindowWidget7,
		// so widgets are matched with contains rather than equals.
		if (className.contains(windowName[WIDGET])) {
			// Check if a widget window with this id is currently open
			if (windowType.containsKey(className + widgetId)) {
				// Remove and return to its default size then add the window
				// again
				removeWindow(className, widgetId, false);
				// Marked active again because removeWindow has just cleared the flag for a
				// positive id; the recursive call then takes the branch for a key that is not
				// open.
				dbWidgets.updateActiveWidget(widgetId, C.WIDGET_IS_ACTIVE);
				addWindow(className, widgetId);
			} else {
				// if this widget is not available, then open it
				if (floatingWindowInfo == null) {
					// get collapse Y position from shared prefs
					int collapseY = getPrefY(className + widgetId,
							C.AUTO_COLLAPSE_Y);
					boolean leftCollapse = getPrefSide(className + widgetId,
							C.AUTO_COLLAPSE_SIDE);

					// if collapseY is unavailable or collapseY is currently
					// used
					// by other window we assign new collapseY to this window
					if (collapseY == -1
							|| isCollapseYOcupied(className + widgetId,
									collapseY, leftCollapse)) {
						// A row of -1 means none was ever saved, so a new row is always assigned;
						// a saved row that equals another window's row on the same side is
						// replaced as well.
						collapseY = asignCollapseY(className + widgetId,
								leftCollapse);
					}

					// save collapseY to sharepref
					saveCollapseLocation(className + widgetId, collapseY,
							leftCollapse);

					// start window
					FloatingWindowInfo newWindowInfo = new FloatingWindowInfo(
							getWindowClass(className + widgetId, widgetId),
							widgetId, collapseY, false);

					// Write widget to DB to indicate it is opened
					dbWidgets.updateActiveWidget(widgetId, C.WIDGET_IS_ACTIVE);

					// Add the view
					windowManager.addView(
							newWindowInfo.getFloatingWindow(),
							windowParam());

					// Recorded in the map only after addView succeeds, while the collapse position
					// and active flag were already written above.
					saveWindow(newWindowInfo, widgetId);
				}
			}
		} else if (windowType.containsKey(className)) {
			// remove from window manager
			removeWindow(className, -1, false);
			// Rebuilds an open non-widget window; removeWindow with false keeps its collapse
			// position, so the window returns to the same row.
			addWindow(className, -1);
		} else {
			// start window
			if (floatingWindowInfo == null) {
				// get collapse Y position from shared prefs
				int collapseY = getPrefY(className, C.AUTO_COLLAPSE_Y);
				// Without a saved side, getPrefSide falls back to the collapse-side setting, so a
				// first opening follows that setting.
				boolean leftCollapse = getPrefSide(className,
						C.AUTO_COLLAPSE_SIDE);

				// if collapseY is unavailable or collapseY is currently used
				// by other window, we assign new collapseY to this window
				if (collapseY == -1
						|| isCollapseYOcupied(className, collapseY,
								leftCollapse)) {
					collapseY = asignCollapseY(className, leftCollapse);
				}

				// save collapseY to sharepref
				saveCollapseLocation(className, collapseY, leftCollapse);

				// start window
				FloatingWindowInfo newWindowInfo = new FloatingWindowInfo(
						getWindowClass(className, -1), -1, collapseY, false);

				// add this view depend on what windows type is it
				if (className.contains(windowName[BLOCK_NAVI])) {
					// For block navigation bar window
					windowManager.addView(newWindowInfo
							.getFloatingWindow(), windowParamBlockScreen(BLOCK_NAVI));
				} else if (className.contains(windowName[BLOCK_SCREEN_F])) {
					// For blocl full screen window
					windowManager.addView(newWindowInfo
							.getFloatingWindow(), windowParamBlockScreen(BLOCK_SCREEN_F));
				} else {
					// For normal window add to window manager
					windowManager.addView(newWindowInfo
							.getFloatingWindow(), windowParam());
				}

				// Stored under the view's class name with no id, matching the key that
				// removeWindow and getWindowClass use for non-widget types.
				saveWindow(newWindowInfo, -1);

			}
		}
	}

	/**
	 * Walks candidate rows from the top margin downward in icon-sized steps and returns the first
	 * row that isCollapseYOcupied reports free on the given side. Each candidate is tested after
	 * passing through getCollapseY, while the raw candidate is what gets returned. If dpToPx gives
	 * 40 for the margin and 100 for the step, the candidates are 40, 140, 240 and so on. When
	 * every row below the display height is taken, the first value at or past that height is
	 * returned.
	 */
	private final int asignCollapseY(String className, boolean leftCollapse) {

		// assign collapseY
		int displayHeight = getResources().getDisplayMetrics().heightPixels;
		int marginSpace = new C().dpToPx(this, 20);
		int iconSpace = new C().dpToPx(this, 50);

		int i = marginSpace;
		for (; i < displayHeight; i = i + iconSpace) {
			// if i is lower than displayHeight then check i value from
			// 'getCollapseY' method
			if (!isCollapseYOcupied(className,
					new C().getCollapseY(this, i), leftCollapse)) {
				// if value not equal with all value from
				// getCollapseY method then assign to collapseY
				return i;
			}
		}

		return i;
	}

	/**
	 * Builds the shared widget helper once, on the first widget window.
	 */
	private final void checkMyWidgetHelper() {
		if (widget == null)
			widget = new MyWidgetHelper(this, null);
	}

	private final void checkWindowManager() {
		if (windowManager == null) {
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		}
	}

	/**
	 * Removes every open view and empties the map. With resetPrefs true (service teardown) it also
	 * marks open widgets inactive and wipes the saved open-window list, so nothing reopens on the
	 * next start. With false (pause, restart) the list survives and initialAllWindow can rebuild
	 * the same windows.
	 */
	private final void closeAllWindow(boolean resetPrefs, String from) {
		appHandler.writeToFile("FloatingService>closeAllWindow: " + from);
		for (String item : windowType.keySet()) {
			appHandler.writeToFile("FloatingService>closeAllWindow>item: "
					+ item);
			if (item != null) {
				if (resetPrefs) {
					int widgetId = windowType.get(item).getWidgetId();
					// Non-widget windows carry -1, so only real widget ids reach the database.
					if (widgetId > 0)
						dbWidgets.updateActiveWidget(widgetId, C.WIDGET_IS_NOT_ACTIVE);
				}

				windowManager.removeView(windowType.get(item)
						.getFloatingWindow());
			}
		}

		// Cleared after the loop rather than inside it, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		windowType.clear();
		if (resetPrefs) {
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Forgets a window's collapse row and side in C.PREF, so its next opening gets a fresh row
	 * from asignCollapseY and the default side.
	 */
	private final void deleteCollapseLocation(String className) {

		SharedPreferences.Editor editor = getSharedPreferences(
				C.PREF, Context.MODE_PRIVATE).edit();

		editor.remove(className + C.AUTO_COLLAPSE_Y);
		editor.remove(className + C.AUTO_COLLAPSE_SIDE);
		editor.commit();
	}

	/**
	 * Drops className from the map and rewrites the open-window preferences from the keys that
	 * remain; the file is cleared first so the removed key cannot linger.
	 */
	private final void deleteWindow(String className) {

		editor.clear();
		editor.commit();

		if (windowType.containsKey(className)) {
			windowType.remove(className);
		}

		for (String item : windowType.keySet()) {
			if (item != null)
				editor.putString(item, item);
		}
		editor.commit();
	}

	/**
	 * Returns the text before the first comma, or the whole string when there is none;
	 * isCollapseYOcupied uses it to find which window a C.PREF key belongs to.
	 */
	private final String getClassName(String className) {
		String[] splitedValue = className
				.split(",");
		return splitedValue[0];
	}

	/**
	 * Reports the full physical height: getRealMetrics on API 17 and later, otherwise the
	 * getRawHeight method looked up by reflection. Any reflection failure is logged, and the
	 * height from the resource display metrics is returned instead.
	 */
	private int getDisplayRealHeight() {
		checkWindowManager();

		int displayHeight = 0;
		DisplayMetrics dm = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();

		// get correct resolution
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(dm);
	        displayHeight = dm.heightPixels;
		} else {

			try {
				Method method = Display.class.getMethod("getRawHeight");

				try {
					displayHeight = (Integer) method.invoke(display);
				} catch (IllegalArgumentException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().heightPixels;
				} catch (IllegalAccessException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().heightPixels;
				} catch (InvocationTargetException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().heightPixels;
				}
			} catch (NoSuchMethodException e) {
				// get default value from resources
				appHandler.saveErrorLog(null, e);
				return getResources().getDisplayMetrics().heightPixels;
			}
		}

		return displayHeight;
	}

	/**
	 * Same approach as getDisplayRealHeight, applied to the width and getRawWidth.
	 */
	private int getDisplayRealWidth() {
		checkWindowManager();

		int displayWidth = 0;
		DisplayMetrics dm = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();

		// get correct resolution
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(dm);
	        displayWidth = dm.widthPixels;         
		} else {

			try {
				Method method = Display.class.getMethod("getRawWidth");

				try {
					displayWidth = (Integer) method.invoke(display);
				} catch (IllegalArgumentException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().widthPixels;
				} catch (IllegalAccessException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().widthPixels;
				} catch (InvocationTargetException e) {
					// get default value from resources
					appHandler.saveErrorLog(null, e);
					return getResources().getDisplayMetrics().widthPixels;
				}
			} catch (NoSuchMethodException e) {
				// get default value from resources
				appHandler.saveErrorLog(null, e);
				return getResources().getDisplayMetrics().widthPixels;
			}
		}

		return displayWidth;
	}

	private final boolean getPrefSide(String className, String suffix) {
		SharedPreferences prefs = getSharedPreferences(C.PREF,
				Context.MODE_PRIVATE);
		// A window without a saved side takes the Collapse position setting.
		return prefs.getBoolean(className + suffix, prefs.getBoolean("rBtnCollapseLeft", false));
	}

	/**
	 * -1 means no row is saved; addWindow takes it as the cue to assign one, and
	 * isCollapseYOcupied skips such entries.
	 */
	private final int getPrefY(String className, String suffix) {

		SharedPreferences prefs = getSharedPreferences(C.PREF,
				Context.MODE_PRIVATE);
		return prefs.getInt(className + suffix, -1);
	}

	/**
	 * Maps a window key to a new view of the matching type. Every type needs an exact name match
	 * except widgets, which match by contains so the key with the id appended still resolves.
	 * Returns null for an unknown name, or when a constructor throws, in which case the error is
	 * logged.
	 */
	private final RelativeLayout getWindowClass(String className, int widgetId) {
		try {
			// check class type then return class
			if (className.equals(windowName[SHORTCUTS]))
				return new FloatingWindowShortcuts(this, windowManager);
			else if (className.equals(windowName[RECENT_APPS]))
				return new FloatingWindowRecentApps(this, windowManager);
			else if (className.contains(windowName[WIDGET])) {
				checkMyWidgetHelper();
				return new FloatingWindowWidget(this, windowManager, widget,
						widgetId);
			} else if (className.equals(windowName[BLOCK_SCREEN]))
				return new FloatingWindowBS(this, windowManager);
			else if (className.equals(windowName[BLOCK_SCREEN_F]))
				return new FloatingWindowBSFull(this, windowManager);
			else if (className.equals(windowName[BLOCK_NAVI]))
				return new FloatingWindowBSNavi(this, windowManager);
			else if (className.equals(windowName[BATTERY]))
				return new FloatingWindowBattery(this, windowManager);
			else if (className.equals(windowName[CPU]))
				return new FloatingWindowCpu(this, windowManager);
			else if (className.equals(windowName[NET]))
				return new FloatingWindowNet(this, windowManager);
			else if (className.equals(windowName[RAM]))
				return new FloatingWindowRam(this, windowManager);
			else if (className.equals(windowName[BATTERY_CHART]))
				return new FloatingWindowBatteryChart(this, windowManager);
			else if (className.equals(windowName[CPU_CHART]))
				return new FloatingWindowCpuChart(this, windowManager);
			else if (className.equals(windowName[NET_CHART]))
				return new FloatingWindowNetChart(this, windowManager);
			else if (className.equals(windowName[RAM_CHART]))
				return new FloatingWindowRamChart(this, windowManager);
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}

		return null;
	}

	/**
	 * Called only from onStartCommand, from removeWindow on an explicit stop and from the
	 * STOP_SERVICE action, so a pause that empties the map does not end the service.
	 */
	private final void handleStopService(String from) {
		// if main activity not running and no floatingWindowInfo is active
		if (!ActivityMain.isMainActivityRunning() && windowType.size() == 0) {
			// stop this service
			appHandler.writeToFile("FloatingService>handleStopService>stopSelf: "
					+ from);
			stopSelf();
		}
	}

	/**
	 * Reopens the windows listed in the open-window preferences through addWindow. Widget keys are
	 * not reopened one by one: the first widget key triggers a single load of all widgets from the
	 * database, and each widget flagged active is opened by its id.
	 */
	private final void initialAllWindow() {

		// only do initial all if not on pause
		if (!isOnPause) {

			appHandler.writeToFile("FloatingService>initialAllWindow");

			boolean isOnWigetDB = false;
			// Keys come from the preferences file, not the map, which is why a pause (map cleared,
			// file kept) can be undone here.
			Map<String, ?> floatingItem = prefs.getAll();
			Iterator<String> itr = floatingItem.keySet().iterator();

			while (itr.hasNext()) {
				String item = itr.next();

				if (item != null) {
					if (item.contains(windowName[WIDGET])) {
						// load from DB only once
						if (!isOnWigetDB) {
							try {

								List<InfoWidget> infoWidgetList = dbWidgets
										.getAllWidgets();

								for (InfoWidget infoWidget : infoWidgetList) {
									if (infoWidget.getWidgetIsActive() == C.WIDGET_IS_ACTIVE) {
										int widgetId = infoWidget.getWidgetId();
										addWindow(windowName[WIDGET], widgetId);
									}
									// Set inside the loop, so with an empty widget list the
									// database is read again at the next widget key.
									isOnWigetDB = true;
								}
							} catch (Exception e) {
								appHandler.saveErrorLog(null, e);
							}
						}
					} else {
						// for other window types
						addWindow(item, -1);
					}
				}
			}
		}
	}

	/**
	 * Reports whether a window other than className has a saved row equal to collapseY on the same
	 * side. It scans every C.PREF key whose owner, per getClassName, differs from className and
	 * that contains the row suffix, skipping rows of -1. It then finds that owner's side key and
	 * compares both values, returning true at the first match.
	 */
	private final boolean isCollapseYOcupied(String className, int collapseY,
			boolean leftCollapse) {

		SharedPreferences prefs = getSharedPreferences(C.PREF,
				Context.MODE_PRIVATE);

		Map<String, ?> items = prefs.getAll();
		Iterator<String> itItems = items.keySet().iterator();

		while (itItems.hasNext()) {
			String item = itItems.next();
			// exclude self check from availible collapse Y data
			if (!getClassName(item).equals(className)) {
				// if item not it self
				if (item.contains(C.AUTO_COLLAPSE_Y)) {
					// The full key is passed with an empty suffix, so this reads that entry as it
					// stands.
					int indexY = getPrefY(item, "");
					// only compare with availible collapseY
					if (indexY != -1) {
						String itemClassName = getClassName(item);

						Map<String, ?> itemSide = prefs.getAll();
						Iterator<String> itItemSide = itemSide.keySet()
								.iterator();

						while (itItemSide.hasNext()) {
							String itemside = itItemSide.next();
							// check if equal
							if (itemside
									.equals(itemClassName
											+ C.AUTO_COLLAPSE_SIDE)) {
								// Same technique: the full side key with an empty suffix, whose
								// default comes from the collapse-side setting.
								boolean itemLeftCollapse = getPrefSide(itemside,
										"");
								if (collapseY == indexY
										&& leftCollapse == itemLeftCollapse) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds the foreground notification for the given pause and collapse states: when paused it
	 * shows only the resume action, otherwise close-all plus collapse or expand. The three
	 * PendingIntents share request code 0 but carry different actions, so they remain separate
	 * PendingIntents.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final void loadNotification(boolean onPause, boolean onCollapse) {
		try {

			String title1;
			int ico1;

			if (onPause) {
				title1 = getString(R.string.resume_all);
				ico1 = R.drawable.app_icon_resume_all;
			} else {
				title1 = getString(R.string.close_all);
				ico1 = R.drawable.app_icon_close_all;
			}

			String title2;
			int ico2;

			if (onCollapse) {
				title2 = getString(R.string.expand_all);
				ico2 = R.drawable.app_icon_expand_all;
			} else {
				title2 = getString(R.string.collapse_all);
				ico2 = R.drawable.app_icon_collapse_all;
			}

			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(C.SERVICE_NOTICE), 0);

			PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 0,
					new Intent(C.RESUME_PAUSE_WINDOWS), 0);

			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(this, 0,
					new Intent(C.EXPAND_COLLAPSE_WINDOWS), 0);

			// Drops the current foreground notification before a new one is started under the same
			// id.
			stopForeground(true);
			// notification setting
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					this).setOngoing(true)
					.setSmallIcon(R.drawable.app_icon_small)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.notice_desc))
					.setContentIntent(pendingIntent);

			if (onPause) {
				notificationBuilder.addAction(ico1, title1, pendingIntent1);
			} else {
				notificationBuilder.addAction(ico1, title1, pendingIntent1);
				notificationBuilder.addAction(ico2, title2, pendingIntent2);
			}

			// The cBoxExtraStability setting raises the notification to maximum priority;
			// otherwise it gets minimum priority.
			if (getSharedPreferences(C.PREF, Context.MODE_PRIVATE)
					.getBoolean("cBoxExtraStability", false)) {
				// asign priority
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			} else {
				// asign priority
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			}

			// NotificationCompat.Builder.build() is used from API 16; older releases go through
			// getNotification().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Building the notification
				startForeground(1, notificationBuilder.build());
			} else {
				// Building the notification on older versions
				startForeground(1, notificationBuilder.getNotification());
			}
		} catch (NoSuchMethodError e) {
			// Logged to a separate record file rather than through saveErrorLog.
			appHandler.writeToFile(C.FILE_BACKUP_RECORD, "NoSuchMethodError: " + e);
			e.printStackTrace();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * true registers mReceiver for two filters; false unregisters it, and one unregisterReceiver
	 * call removes both registrations.
	 */
	private final void loadReceiver(boolean load) {
		try {
			if (load) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(C.START_SHORTCUT);
				filter.addAction(C.START_RECENT);
				filter.addAction(C.START_WIDGET);
				filter.addAction(C.START_BS);
				filter.addAction(C.START_BS_FULL);
				filter.addAction(C.STOP_SHORTCUT);
				filter.addAction(C.STOP_RECENT);
				filter.addAction(C.STOP_WIDGET);
				filter.addAction(C.STOP_BS);
				filter.addAction(C.STOP_BS_FULL);
				filter.addAction(C.START_BTTY);
				filter.addAction(C.START_CPU);
				filter.addAction(C.START_NET);
				filter.addAction(C.START_RAM);
				filter.addAction(C.START_BTTY_CHART);
				filter.addAction(C.START_CPU_CHART);
				filter.addAction(C.START_NET_CHART);
				filter.addAction(C.START_RAM_CHART);
				filter.addAction(C.STOP_BTTY);
				filter.addAction(C.STOP_CPU);
				filter.addAction(C.STOP_NET);
				filter.addAction(C.STOP_RAM);
				filter.addAction(C.STOP_BTTY_CHART);
				filter.addAction(C.STOP_CPU_CHART);
				filter.addAction(C.STOP_NET_CHART);
				filter.addAction(C.STOP_RAM_CHART);
				filter.addAction(C.SERVICE_NOTICE);
				filter.addAction(C.STOP_SERVICE);
				filter.addAction(C.RESTART_WINDOWS);
				filter.addAction(C.RESUME_PAUSE_WINDOWS);
				filter.addAction(C.EXPAND_COLLAPSE_WINDOWS);
				filter.addAction(C.LAUNCH_SHORTCUT_LIST);
				filter.addAction(C.REASIGN_Y);

				// Only senders that hold the app's own signature permission reach these actions.
				registerReceiver(mReceiver, filter, C.PERMISSION_WINDOWS, null);
				// The screen locker, another app, pauses and resumes the windows, so these stay open.
				IntentFilter lockerFilter = new IntentFilter();
				lockerFilter.addAction(C.RESUME_WINDOWS);
				lockerFilter.addAction(C.PAUSE_WINDOWS);
				registerReceiver(mReceiver, lockerFilter);
			} else {
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * Applies a newly saved row and side to an open window and moves any other open window already
	 * sitting there. The displaced window takes the position stored under the C.OLD_COLLAPSE_Y and
	 * C.OLD_COLLAPSE_SIDE keys, has it saved as its own, and is sent a broadcast whose action is
	 * C.RELOCATE_Y followed by its key. Nothing happens when className is not open.
	 */
	private final void reasignCollapseYWindows(String className) {

		FloatingWindowInfo reqWindowInfo = windowType.get(className);

		if (reqWindowInfo != null) {
			// get new requested collapseY
			int reqY = getPrefY(className, C.AUTO_COLLAPSE_Y);
			boolean reqSide = getPrefSide(className,
					C.AUTO_COLLAPSE_SIDE);

			reqWindowInfo.setWindowY(reqY);
			reqWindowInfo.setLeftSide(reqSide);
			windowType.put(className, reqWindowInfo);

			// relocate window if current collapseY is same with requested
			// collapseY
			for (String item : windowType.keySet()) {
				if (!item.equals(className)) {

					int collapseY = getPrefY(item, C.AUTO_COLLAPSE_Y);
					boolean collapseSide = getPrefSide(item,
							C.AUTO_COLLAPSE_SIDE);

					// Compares the positions saved in preferences, not the map entries.
					if (collapseY == reqY && collapseSide == reqSide) {

						int oldY = getPrefY(C.OLD_COLLAPSE_Y,
								C.AUTO_COLLAPSE_Y);
						boolean oldSide = getPrefSide(
								C.OLD_COLLAPSE_SIDE,
								C.AUTO_COLLAPSE_SIDE);

						FloatingWindowInfo floatingWindowInfo = windowType
								.get(item);
						floatingWindowInfo.setWindowY(oldY);
						floatingWindowInfo.setLeftSide(oldSide);
						windowType.put(item, floatingWindowInfo);

						// Saved under the displaced window's own key so later isCollapseYOcupied
						// checks see the new position.
						saveCollapseLocation(item, oldY, oldSide);

						// locate window
						Intent myintent = new Intent(C.RELOCATE_Y + item);
						myintent.putExtra(
								C.ACTION_TYPE,
								C.ACTION_TYPE_RELOCATE_Y);
						// The action ends with the window key, so it addresses that one window.
						sendBroadcast(myintent);
					}
				}
			}
		}
	}

	/**
	 * Closes one open window by key (widget name plus id for widgets) and does nothing when that
	 * key is not open. remove false is used just before a window is added again and keeps its
	 * collapse position. remove true is an explicit stop, which also forgets the position and may
	 * end the service.
	 */
	private final void removeWindow(String className, int widgetId,
			boolean remove) {

		checkWindowManager();

		if (className.equals(windowName[WIDGET]))
			className = className + widgetId;

		FloatingWindowInfo floatingWindowInfo = windowType.get(className);

		if (floatingWindowInfo != null) {

			// Ids are positive only for widgets; -1 marks the other window types.
			if (widgetId > 0)
				dbWidgets.updateActiveWidget(widgetId, C.WIDGET_IS_NOT_ACTIVE);

			windowManager.removeView(floatingWindowInfo.getFloatingWindow());

			deleteWindow(className);

			if (remove) {
				deleteCollapseLocation(className);
				handleStopService(className);
			}
		}
	}

	/**
	 * Writes to C.PREF through a local editor, because the editor field points at the open-window
	 * file.
	 */
	private final void saveCollapseLocation(String className, int collapseY,
			boolean leftCollapse) {
		SharedPreferences.Editor editor = getSharedPreferences(
				C.PREF, Context.MODE_PRIVATE).edit();
		editor.putInt(className + C.AUTO_COLLAPSE_Y, collapseY);
		editor.putBoolean(className + C.AUTO_COLLAPSE_SIDE, leftCollapse);
		editor.commit();
	}

	/**
	 * Records a newly added window in the map and mirrors every key into the open-window
	 * preferences. The key is the view's simple class name, so it lines up with windowName, with
	 * the widget id appended for widgets; an existing key keeps its entry.
	 */
	private final void saveWindow(FloatingWindowInfo floatingWindowInfo,
			int widgetId) {
		String itemNew = floatingWindowInfo.getFloatingWindow().getClass()
				.getSimpleName();

		// The file is cleared and then rewritten whole from the map, so its keys match the map's
		// keys.
		editor.clear();
		editor.commit();

		if (itemNew.equals(windowName[WIDGET]))
			itemNew = itemNew + widgetId;

		if (!windowType.containsKey(itemNew)) {
			windowType.put(itemNew, floatingWindowInfo);
		}

		for (String item : windowType.keySet()) {
			if (item != null) {
				editor.putString(item, item);
			}
		}
		editor.commit();
	}

	/**
	 * Start offset for new windows: 50 plus the number already open, so with three windows open
	 * the next one starts at 53,53. addWindow calls this before saveWindow, so the new window is
	 * not yet counted.
	 */
	final private int startPosition() {
		return windowType.size() + 50;
	}

	/**
	 * Parameters for an ordinary floating window: it wraps its content, is anchored top-left at
	 * startPosition, and is not focusable, so key input stays with the app underneath. The
	 * cBoxCollapseFullIcon setting, true by default, picks TYPE_SYSTEM_ERROR over
	 * TYPE_SYSTEM_ALERT.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final LayoutParams windowParam() {
		int type;
		int flag;

		boolean cBoxCollapseFullIcon = getSharedPreferences(
				C.PREF, Context.MODE_PRIVATE).getBoolean(
				"cBoxCollapseFullIcon", true);

		// assign value based on condition
		if (cBoxCollapseFullIcon) {
			type = LayoutParams.TYPE_SYSTEM_ERROR;
		} else {
			type = LayoutParams.TYPE_SYSTEM_ALERT;
		}

		// The translucent status and navigation flags, which date from API 19, are added only when
		// C.isAndroid(KITKAT) holds.
		if (C.isAndroid(Build.VERSION_CODES.KITKAT)) {
			flag = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN
					| LayoutParams.FLAG_LAYOUT_INSET_DECOR | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
					| LayoutParams.FLAG_TRANSLUCENT_STATUS;
		} else {
			flag = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN
					| LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		}

		LayoutParams layoutParam = new LayoutParams();
		layoutParam.format = PixelFormat.RGBA_8888;
		layoutParam.type = type;
		layoutParam.width = LayoutParams.WRAP_CONTENT;
		layoutParam.height = LayoutParams.WRAP_CONTENT;
		layoutParam.flags = flag;
		layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParam.x = startPosition();
		layoutParam.y = startPosition();

		return layoutParam;
	}

	/**
	 * Parameters for a blocking window sized to the real display. For BLOCK_NAVI the cover shrinks
	 * to a 300-pixel band: full width at the bottom in portrait, full height at the right in
	 * landscape. The orientation comes from mOriantation, which is why a rotation has to rebuild
	 * this window.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private final LayoutParams windowParamBlockScreen(int screenType) {
		int flag = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR;

		if (C.isAndroid(Build.VERSION_CODES.KITKAT)) {
			flag = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}

		// set screen width and height
		int screenWidth = getDisplayRealWidth();
		int screenHeight = getDisplayRealHeight();

		int gravity = Gravity.TOP;

		// change width and height if screen type is navigation bar
		if (screenType == BLOCK_NAVI) {
			// switch width and height depend on current orientation
			if (mOriantation == Configuration.ORIENTATION_PORTRAIT) {
				// protrait layout
				screenHeight = 300;
				gravity = Gravity.BOTTOM;
			} else {
				// landscape layout
				screenWidth = 300;
				gravity = Gravity.RIGHT;
			}
		}

		LayoutParams layoutParam = new LayoutParams();
		layoutParam.format = PixelFormat.RGBA_8888;
		layoutParam.type = LayoutParams.TYPE_SYSTEM_ERROR;
		layoutParam.width = screenWidth;
		layoutParam.height = screenHeight;
		layoutParam.flags = flag;
		layoutParam.gravity = gravity;

		return layoutParam;
	}

	// Receive message
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Dispatches on the action string; the whole body sits in one try, so a failure in any
		// handler is logged instead of propagating.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Get receiver's action
				String action = intent.getAction();
				if (action.equals(C.START_SHORTCUT)) {
					// Open floating shortcut
					removeWindow(windowName[SHORTCUTS], -1, false);
					// Each START action removes the window first with remove false, so a window
					// that is already open is rebuilt at its saved collapse row.
					addWindow(windowName[SHORTCUTS], -1);
				} else if (action.equals(C.START_RECENT)) {
					// Open floating recent apps
					removeWindow(windowName[RECENT_APPS], -1, false);
					addWindow(windowName[RECENT_APPS], -1);
				} else if (action.equals(C.START_WIDGET)) {
					// Open widget
					int widgetId = intent.getIntExtra(C.WIDGET_ID, -1);
					removeWindow(windowName[WIDGET], widgetId, false);
					addWindow(windowName[WIDGET], widgetId);
				} else if (action.equals(C.START_BS)) {
					// Start block screen
					removeWindow(windowName[BLOCK_SCREEN], -1, false);
					addWindow(windowName[BLOCK_SCREEN], -1);
				} else if (action.equals(C.START_BS_FULL)) {
					// Start block screen full
					removeWindow(windowName[BLOCK_NAVI], -1, true);
					removeWindow(windowName[BLOCK_SCREEN_F], -1, true);
					// Both block windows were removed with true above, so both lose their saved
					// collapse positions; the navigation-bar band is added before the full-screen
					// cover.
					addWindow(windowName[BLOCK_NAVI], -1);
					addWindow(windowName[BLOCK_SCREEN_F], -1);
				} else if (action.equals(C.START_BTTY)) {
					// Start battery
					removeWindow(windowName[BATTERY], -1, false);
					addWindow(windowName[BATTERY], -1);
				} else if (action.equals(C.START_CPU)) {
					// Start CPU
					removeWindow(windowName[CPU], -1, false);
					addWindow(windowName[CPU], -1);
				} else if (action.equals(C.START_NET)) {
					// Start net
					removeWindow(windowName[NET], -1, false);
					addWindow(windowName[NET], -1);
				} else if (action.equals(C.START_RAM)) {
					// Start RAM
					removeWindow(windowName[RAM], -1, false);
					addWindow(windowName[RAM], -1);
				} else if (action.equals(C.START_BTTY_CHART)) {
					// Start battery chart
					removeWindow(windowName[BATTERY_CHART], -1, false);
					addWindow(windowName[BATTERY_CHART], -1);
				} else if (action.equals(C.START_CPU_CHART)) {
					// Start CPU chart
					removeWindow(windowName[CPU_CHART], -1, false);
					addWindow(windowName[CPU_CHART], -1);
				} else if (action.equals(C.START_NET_CHART)) {
					// Start net chart
					removeWindow(windowName[NET_CHART], -1, false);
					addWindow(windowName[NET_CHART], -1);
				} else if (action.equals(C.START_RAM_CHART)) {
					// Start RAM chart
					removeWindow(windowName[RAM_CHART], -1, false);
					addWindow(windowName[RAM_CHART], -1);
				} else if (action.equals(C.STOP_SHORTCUT)) {
					// Stop shortcut
					removeWindow(windowName[SHORTCUTS], -1, true);
				} else if (action.equals(C.STOP_RECENT)) {
					// Stop recent apps
					removeWindow(windowName[RECENT_APPS], -1, true);
				} else if (action.equals(C.STOP_WIDGET)) {
					// Stop widget
					int widgetId = intent.getIntExtra(C.WIDGET_ID, -1);
					removeWindow(windowName[WIDGET], widgetId, true);
				} else if (action.equals(C.STOP_BS)) {
					// Stop block screen
					removeWindow(windowName[BLOCK_SCREEN], -1, true);
				} else if (action.equals(C.STOP_BS_FULL)) {
					// Stop block screen full
					removeWindow(windowName[BLOCK_NAVI], -1, true);
					removeWindow(windowName[BLOCK_SCREEN_F], -1, true);
				} else if (action.equals(C.STOP_BTTY)) {
					// Stop battery
					removeWindow(windowName[BATTERY], -1, true);
				} else if (action.equals(C.STOP_CPU)) {
					// Stop CPU
					removeWindow(windowName[CPU], -1, true);
				} else if (action.equals(C.STOP_NET)) {
					// Stop net
					removeWindow(windowName[NET], -1, true);
				} else if (action.equals(C.STOP_RAM)) {
					// Stop RAM
					removeWindow(windowName[RAM], -1, true);
				} else if (action.equals(C.STOP_BTTY_CHART)) {
					// Stop battery chart
					removeWindow(windowName[BATTERY_CHART], -1, true);
				} else if (action.equals(C.STOP_CPU_CHART)) {
					// Stop CPU chart
					removeWindow(windowName[CPU_CHART], -1, true);
				} else if (action.equals(C.STOP_NET_CHART)) {
					// Stop net chart
					removeWindow(windowName[NET_CHART], -1, true);
				} else if (action.equals(C.STOP_RAM_CHART)) {
					// Stop RAM chart
					removeWindow(windowName[RAM_CHART], -1, true);
				} else if (action.equals(C.STOP_SERVICE)) {
					// Stop service
					handleStopService(C.STOP_SERVICE);
				} else if (action.equals(C.RESTART_WINDOWS)) {
					// Restart windows
					closeAllWindow(false, "RESTART_WINDOWS");
					// A restart keeps the saved list (resetPrefs false), so initialAllWindow can
					// reopen the same windows with new views.
					initialAllWindow();
				} else if (action.equals(C.RESUME_WINDOWS)) {
					// Initiate wndows
					boolean resume = true;

					// see if RESUME_WINDOWS called from c locker
					Bundle data = intent.getExtras();
					String from = null;

					if (data != null) {
						if (data.containsKey("callFrom"))
							from = data.getString("callFrom");
					}

					// check whether windows are hidden while c locker is open
					if (from != null) {
						if (from.equals("CLocker")) {
							SharedPreferences prefs = getSharedPreferences(
									C.PREF, Context.MODE_PRIVATE);
							resume = prefs.getBoolean(
									"cBoxClockerHide", false);
						}
					}

					// A resume from CLocker goes ahead only when cBoxClockerHide is set; a resume
					// from any other sender, or without callFrom, always goes ahead.
					if (resume) {
						// initiate window
						isOnPause = false;
						appHandler.writeToFile("C.RESUME_WINDOWS");
						initialAllWindow();
					}
				} else if (action.equals(C.PAUSE_WINDOWS)) {

					boolean close = true;

					// see if PAUSE_WINDOWS called from c locker
					Bundle data = intent.getExtras();
					String from = null;

					if (data != null) {
						if (data.containsKey("callFrom"))
							from = data.getString("callFrom");
					}

					// check whether windows to be close when open clocker or
					// not
					if (from != null) {
						if (from.equals("CLocker")) {
							SharedPreferences prefs = getSharedPreferences(
									C.PREF, Context.MODE_PRIVATE);
							close = prefs.getBoolean(
									"cBoxClockerHide", false);
						}
					}

					// Same rule as resume: a CLocker pause closes the windows only with
					// cBoxClockerHide set. closeAllWindow with false keeps the saved list, and
					// isOnPause keeps initialAllWindow from reopening the windows until a resume.
					if (close) {
						// close window
						isOnPause = true;
						appHandler.writeToFile("C.PAUSE_WINDOWS");
						closeAllWindow(false, "PAUSE_WINDOWS");
					}
				} else if (action.equals(C.RESUME_PAUSE_WINDOWS)) {
					// Initiate window or close window base on onPause value
					if (isOnPause) {
						// Toggle: a paused service resumes and a running one pauses; the
						// notification below then swaps its action to match.
						isOnPause = false;
						initialAllWindow();
					} else {
						isOnPause = true;
						closeAllWindow(false, "RESUME_PAUSE_WINDOWS");
					}
					// rewrite notificatiom
					loadNotification(isOnPause, isOnCollapse);
				} else if (action.equals(C.EXPAND_COLLAPSE_WINDOWS)) {
					// Expand or collapse windows
					if (isOnPause) {
						// initial all windows first if current windows in
						// pause state
						isOnPause = false;
						// Collapsing needs live windows, so a paused service is resumed first.
						initialAllWindow();
					}

					// send expand-all broadcast if windows are collapsed,
					// otherwise send collapse-all broadcast
					if (isOnCollapse) {
						// The flag flips before the broadcast; the broadcast alone tells the open
						// windows to expand or collapse.
						isOnCollapse = false;
						Intent myintent = new Intent(C.EXPAND_ALL);
						context.sendBroadcast(myintent);
					} else {
						isOnCollapse = true;
						Intent myintent = new Intent(C.COLLAPSE_ALL);
						context.sendBroadcast(myintent);
					}
					// rewrite notificatiom
					loadNotification(isOnPause, isOnCollapse);
				} else if (action.equals(C.SERVICE_NOTICE)) {
					// Initiate MainActivity
					Intent myintent = new Intent(context, ActivityMain.class);
					// NEW_TASK is required to start an activity from a non-activity context such
					// as this service.
					myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myintent);
				} else if (action.equals(C.LAUNCH_SHORTCUT_LIST)) {
					// Open ListInstalledApps
					Intent myintent = new Intent(context,
							ListInstalledApps.class);
					myintent.putExtra(C.LIST_APPS_ID,
							1);
					myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myintent);
				} else if (action.equals(C.REASIGN_Y)) {
					String reasignClassName = intent
							.getStringExtra(C.REASIGN_Y_CLASS_NAME);
					// An intent without a class name is ignored.
					if (reasignClassName != null)
						reasignCollapseYWindows(reasignClassName);
				}
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	};

}
