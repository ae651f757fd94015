/*
 * Keeps one shared app widget host whose views are MyAppWidgetHostView instances built with a
 * long-press flag, a package name and a touch callback. setupWidget stores these three values and
 * then calls createView, and createView calls onCreateView, so each new view gets the values from
 * its own setupWidget call. Stopping listening also clears the host's views.
 */
package com.quasatec.floating_info.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class MyAppWidgetHost extends AppWidgetHost {
	private static MyAppWidgetHost instance = null;
	private boolean allowLongPress;
	private String pkgName;
	private MyAppWidgetHostView.WidgetOnTouchListener callBack;
	
	private MyAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}
	
	/**
	 * The first call fixes the context and host id; later calls ignore their arguments and return
	 * the same host.
	 */
	public static synchronized MyAppWidgetHost getInstance(Context context, int hostId) {
		if (instance == null) {
			instance = new MyAppWidgetHost(context, hostId);
		}
		return instance;
	}
	

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
			AppWidgetProviderInfo appWidget) {
		MyAppWidgetHostView hostView = new MyAppWidgetHostView(context, allowLongPress, pkgName, callBack);
		hostView.setAppWidget(appWidgetId, appWidget);
		return hostView;
	}
	
	public AppWidgetHostView setupWidget(Context context, int widgetId, AppWidgetProviderInfo appWidget, 
			boolean allLongPress, String strPkgName, MyAppWidgetHostView.WidgetOnTouchListener callBack) {
		this.allowLongPress = allLongPress;
		this.pkgName = strPkgName;
		this.callBack = callBack;
		return createView(context, widgetId, appWidget);
	}

	@Override
	public void stopListening() {
		super.stopListening();
		clearViews();
	}
}
