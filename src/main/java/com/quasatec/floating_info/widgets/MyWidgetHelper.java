/*
 * Runs the pick, bind, configure and save flow for app widgets, and rebuilds stored widgets as
 * views. It holds the AppWidgetManager, a host obtained from MyAppWidgetHost.getInstance that
 * listens once created, and a DataWidgets store of widget records. selectWidget starts a picker,
 * and the owning fragment must forward results to handleActivityResult. Results then pass, as the
 * request code dictates, through requestBindWidget, configureWidget and saveWidget, which stores
 * the record and reports to WidgetSetupFinishedListener. getWidget sizes a view from the stored
 * spans. closeAll stops the host and closes the store.
 */
package com.quasatec.floating_info.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.quasatec.floating_info.ListWidgetApps;
import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.AppHandler;

import java.util.ArrayList;
import java.util.List;

public class MyWidgetHelper {

	/**
	 * Request codes given to fragment.startActivityForResult and matched in handleActivityResult.
	 */
	private static final int REQUEST_PICK_APPWIDGET = 2001;
	private static final int REQUEST_CREATE_APPWIDGET = 2002;
	private static final int REQUEST_PICK_APPWIDGET_JB = 2003;
	private static final int REQUEST_CONFIGURE = 2004;

	private AppWidgetManager mAppWidgetManager;
	private MyAppWidgetHost mAppWidgetHost;
	private Context context;
	private Fragment fragment;
	private WidgetSetupFinishedListener listener;
	private DataWidgets dbWidgets;
	/**
	 * Provider package of the last widget that getWidget found provider info for; empty until
	 * then.
	 */
	private String widgetPkgName = "";

	/**
	 * Any exception during setup is logged, so a field set after the failing step stays null.
	 */
	public MyWidgetHelper(Context con) {
		context = con;
		try {
			setupWidgetHost();
			dbWidgets = new DataWidgets(con);
		} catch (Exception ex) {
			new AppHandler(con).saveErrorLog(null, ex);
		}
	}

	public MyWidgetHelper(Context con, WidgetSetupFinishedListener act) {
		context = con;
		try {
			listener = act;
			setupWidgetHost();
			dbWidgets = new DataWidgets(con);
		} catch (Exception ex) {
			new AppHandler(con).saveErrorLog(null, ex);
		}
	}

	/**
	 * Only this constructor stores a fragment, which selectWidget, requestBindWidget and
	 * configureWidget use to start activities.
	 */
	public MyWidgetHelper(Context con, Fragment frag, WidgetSetupFinishedListener act) {
		context = con;
		try {
			fragment = frag;
			listener = act;
			setupWidgetHost();
			dbWidgets = new DataWidgets(con);
		} catch (Exception ex) {
			new AppHandler(con).saveErrorLog(null, ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final void requestBindWidget(Intent data) {
		if (data != null) {
			try {
				int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					String pkgName = data.getExtras().getString("strGetWidgetPkgName", "");
					String className = data.getExtras().getString("strGetWidgetClassName", "");
					List<AppWidgetProviderInfo> widgetList = mAppWidgetManager.getInstalledProviders();
					int index = getBindWidgetIndex(pkgName, className, widgetList);
					if (index != -1) {
						AppWidgetProviderInfo widgetInfo = widgetList.get(index);
						boolean isBinding = mAppWidgetManager.bindAppWidgetIdIfAllowed(wId, widgetInfo.provider);
						if (isBinding) {
							configureWidget(data);
						} else {
							Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.provider);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, data.getExtras());
							fragment.startActivityForResult(intent, REQUEST_PICK_APPWIDGET);
						}
					}
				}
			} catch (Exception ex) {
				new AppHandler(context).saveErrorLog(null, ex);
			}
		}
	}

	/**
	 * Linear search that matches package and class together. For example, if only the third
	 * provider matches, it returns 2. Returns -1 if any argument is null, nothing matches or an
	 * exception is thrown.
	 */
	private final int getBindWidgetIndex(String pkg, String className, List<AppWidgetProviderInfo> list) {
		try {
			if (pkg != null && className != null && list != null) {
				for (int i = 0; i < list.size(); i++) {
					String widgetPkg = list.get(i).provider.getPackageName();
					String widgetClass = list.get(i).provider.getClassName();
					if (pkg.equals(widgetPkg) && className.equals(widgetClass)) {
						return i;
					}
				}
			}
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
		return -1;
	}

	private final AppWidgetProviderInfo getWidgetInfo(int widgetId) {
		return mAppWidgetManager.getAppWidgetInfo(widgetId);
	}

	/**
	 * Expects the id to be bound already, so that getAppWidgetInfo returns info. If the provider
	 * declares a configure activity, its result comes back as REQUEST_CREATE_APPWIDGET and is
	 * saved only on RESULT_OK. Otherwise the widget is saved at once.
	 */
	private final void configureWidget(Intent data) {
		int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		AppWidgetProviderInfo appWidgetInfo = getWidgetInfo(wId);
		if (appWidgetInfo.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidgetInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wId);
			fragment.startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} else {
			saveWidget(data);
		}
	}

	/**
	 * Reports success with the widget id after storing the record. A null intent or any exception
	 * reports failure with -1 instead.
	 */
	private final void saveWidget(Intent data) {
		if (data != null) {
			try {
				int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				AppWidgetProviderInfo appWidgetInfo = getWidgetInfo(wId);
				int spanWidth = new C().getWidgetSpanWidth(context, appWidgetInfo.minWidth);
				// The height span is computed from twice the minimum height. For example, a
				// minHeight of 40 is passed as 80, while the width uses minWidth unchanged.
				int spanHeight = new C().getWidgetSpanHeight(context, appWidgetInfo.minHeight * 2);
				InfoWidget w = new InfoWidget();
				w.setWidgetId(wId);
				w.setWidgetPkgsName(appWidgetInfo.provider.getPackageName());
				w.setWidgetClassName(appWidgetInfo.provider.getClassName());
				w.setWidgetSpanWidth(spanWidth);
				w.setWidgetSpanHeight(spanHeight);
				w.setWidgetMinWidth(appWidgetInfo.minWidth);
				w.setWidgetMinHeight(appWidgetInfo.minHeight);
				dbWidgets.addWidget(w);
				listener.widgetSetupFinished(C.WIDGET_SETUP_SUCCESSFUL, wId);
				// Returning here keeps the failure callback below from also firing after a
				// successful save.
				return;
			} catch (Exception ex) {
				new AppHandler(context).saveErrorLog(null, ex);
			}
		}
		listener.widgetSetupFinished(C.WIDGET_SETUP_FALIED, -1);
	}

	/**
	 * Stops the host from listening, then closes the store. Calling closeData alone leaves the
	 * host listening.
	 */
	public final void closeAll() {
		try {
			if (mAppWidgetHost != null) {
				new AppHandler(context).writeToFile("MyWidgetHelper>closeAll");
				mAppWidgetHost.stopListening();
			}
			closeData();
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
	}

	public final void closeData() {
		try {
			if (dbWidgets != null) {
				dbWidgets.close();
				// Cleared so that repeated closeData or closeAll calls skip the close.
				dbWidgets = null;
			}
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
	}

	/**
	 * Returns null when the id has no provider info or any step throws. Otherwise the host builds
	 * the view. The view's id is set to the widget id, and it gets a weight of 1 and pixel sizes
	 * from the stored spans, each reduced by 10dp. Size options are then pushed through
	 * updateWidget.
	 */
	public final MyAppWidgetHostView getWidget(int appWidget, MyAppWidgetHostView.WidgetOnTouchListener listener) {
		MyAppWidgetHostView hostView = null;
		try {
			AppWidgetProviderInfo appWidgetInfo = getWidgetInfo(appWidget);
			if (appWidgetInfo == null) {
				return hostView;
			} else {
				widgetPkgName = appWidgetInfo.provider.getPackageName();
			}
			hostView = (MyAppWidgetHostView) mAppWidgetHost.setupWidget(context, appWidget, appWidgetInfo, false, appWidgetInfo.provider.getPackageName(), listener);
			InfoWidget w = dbWidgets.getWidget(appWidget);
			int wMaxSpanWidth = w.getWidgetSpanWidth();
			int wMaxSpanHeight = w.getWidgetSpanHeight();
			int wMaxWidthPx = new C().getLayoutWidgetWidth(context, wMaxSpanWidth) - new C().dpToPx(context, 10);
			int wMaxHeightPx = new C().getLayoutWidgetHeight(context, wMaxSpanHeight) - new C().dpToPx(context, 10);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(wMaxWidthPx, wMaxHeightPx, 1);
			if (hostView != null) {
				hostView.setId(appWidget);
				hostView.setLayoutParams(lParams);
				updateWidget(hostView, wMaxSpanWidth, wMaxSpanHeight);
				return hostView;
			}
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
		return null;
	}

	public final int getWidgetCount() {
		return dbWidgets.getWidgetsCount();
	}

	public final String getWidgetPkgName() {
		return widgetPkgName;
	}

	/**
	 * Request codes not listed here are ignored.
	 */
	public final void handleActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		case REQUEST_PICK_APPWIDGET:
			try {
				if (resultCode == Activity.RESULT_OK) {
					// If the chosen widget class is already stored, its stored id is reported. The
					// id just allocated is then deleted from the host, so it does not stay
					// allocated unused.
					if (data.getExtras().getInt("widgetType") == C.LIST_SELECTED_WIDGETS) {
						int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						String className = data.getExtras().getString("strGetWidgetClassName");
						boolean isAvailable = dbWidgets.isWidgetAvailable(className);
						if (isAvailable) {
							int widgetId = dbWidgets.getWidgetId(className);
							listener.widgetSetupFinished(C.WIDGET_SETUP_SUCCESSFUL, widgetId);
							if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
								mAppWidgetHost.deleteAppWidgetId(wId);
							}
							return;
						}
					}
					// Reached for a new widget, or when the result came from the system bind or
					// pick screen.
					configureWidget(data);
				} else {
					// On cancel, the id allocated for the pick or bind is released.
					if (data != null) {
						int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							mAppWidgetHost.deleteAppWidgetId(wId);
						}
					}
				}
			} catch (Exception ex) {
				new AppHandler(context).saveErrorLog(null, ex);
			}
			break;
		// Result of the provider's configure activity: save on RESULT_OK, otherwise release the
		// id.
		case REQUEST_CREATE_APPWIDGET:
			try {
				if (resultCode == Activity.RESULT_OK) {
					saveWidget(data);
				} else {
					if (data != null) {
						int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							mAppWidgetHost.deleteAppWidgetId(wId);
						}
					}
				}
			} catch (Exception ex) {
				new AppHandler(context).saveErrorLog(null, ex);
			}
			break;
		case REQUEST_PICK_APPWIDGET_JB:
			if (resultCode == Activity.RESULT_OK) {
				try {
					int type = data.getExtras().getInt("widgetType");
					// The list asked for the full list, so the picker is reopened with
					// LIST_ALL_WIDGETS. A result that is not RESULT_OK does nothing in this
					// branch.
					if (type == C.LIST_OLDLIST_WIDGETS) {
						selectWidget(C.LIST_ALL_WIDGETS);
						return;
					} else if (type == C.LIST_SELECTED_WIDGETS) {
						int wId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						String className = data.getExtras().getString("strGetWidgetClassName");
						boolean isAvailable = dbWidgets.isWidgetAvailable(className);
						if (isAvailable) {
							int widgetId = dbWidgets.getWidgetId(className);
							listener.widgetSetupFinished(C.WIDGET_SETUP_SUCCESSFUL, widgetId);
							if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
								mAppWidgetHost.deleteAppWidgetId(wId);
							}
							return;
						}
					}
					// A widget that is not yet stored goes through binding, which may finish
					// without user input.
					requestBindWidget(data);
				} catch (Exception ex) {
					new AppHandler(context).saveErrorLog(null, ex);
				}
			}
			break;
		}
	}

	/**
	 * Frees the id in the host and removes its stored record. INVALID_APPWIDGET_ID is ignored.
	 */
	public final void removeWidget(int wId) {
		if (wId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			mAppWidgetHost.deleteAppWidgetId(wId);
			dbWidgets.deleteWidget(wId);
		}
	}

	public final int saveWidgetSpan(int wId, int spanWidth, int spanHeight) {
		// Returns whatever the store's updateWidgetSpan returns.
		return dbWidgets.updateWidgetSpan(wId, spanWidth, spanHeight);
	}

	/**
	 * LIST_SELECTED_WIDGETS on any version, and every type on Jelly Bean or later, opens
	 * ListWidgetApps and returns as REQUEST_PICK_APPWIDGET_JB. Older versions allocate an id here
	 * and open the system picker with empty custom lists, which returns as REQUEST_PICK_APPWIDGET.
	 */
	public final void selectWidget(int type) {
		try {
			if (type == C.LIST_SELECTED_WIDGETS) {
				Intent widgetId = new Intent(context, ListWidgetApps.class);
				widgetId.putExtra("widgetType", type);
				fragment.startActivityForResult(widgetId, REQUEST_PICK_APPWIDGET_JB);
			} else if (C.isAndroid(Build.VERSION_CODES.JELLY_BEAN)) {
				Intent widgetId = new Intent(context, ListWidgetApps.class);
				widgetId.putExtra("widgetType", type);
				fragment.startActivityForResult(widgetId, REQUEST_PICK_APPWIDGET_JB);
			} else {
				int widgetId = mAppWidgetHost.allocateAppWidgetId();
				ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
				ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
				Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
				pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
				pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
				fragment.startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
			}
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
	}

	/**
	 * Each object is created only while null, so repeated calls do not create or start a second
	 * host. startListening runs only when the host is first obtained here.
	 */
	public final void setupWidgetHost() {
		try {
			if (mAppWidgetManager == null) {
				mAppWidgetManager = AppWidgetManager.getInstance(context);
			}
			if (mAppWidgetHost == null) {
				mAppWidgetHost = MyAppWidgetHost.getInstance(context, C.APPWIDGET_HOST_ID);
				mAppWidgetHost.startListening();
			}
		} catch (Exception ex) {
			new AppHandler(context).saveErrorLog(null, ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final void updateWidget(MyAppWidgetHostView hostView, int spanWidth, int spanHeight) {
		int containerDpWidth = new C().pxToDp(context, new C().getLayoutWidgetWidth(context, spanWidth));
		int containerDpHeight = new C().pxToDp(context, new C().getLayoutWidgetHeight(context, spanHeight));
		int widgetMinWidthDp = containerDpWidth - 20;
		int widgetMinHeightDp = containerDpHeight - 20;
		if (C.isAndroid(Build.VERSION_CODES.JELLY_BEAN)) {
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetMinWidthDp);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widgetMinWidthDp);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetMinHeightDp);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, widgetMinHeightDp);
			hostView.updateAppWidgetOptions(options);
		}
	}

	/**
	 * The first argument is a setup success or failure constant. The second is the widget id, or
	 * -1 on failure.
	 */
	public interface WidgetSetupFinishedListener {
		public void widgetSetupFinished(int reqCode, int appWidgetId);
	}
}
