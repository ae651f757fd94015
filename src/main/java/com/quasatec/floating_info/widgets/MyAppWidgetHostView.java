/*
 * Hosts one app widget's view and, when the framework asks for an error view, records the failure
 * and shows a black padded panel with the provider app's label in parentheses above an error
 * string. Touch handling depends on whether a long-press helper was requested at construction.
 * With a helper, every gesture is intercepted and a long press that already fired is cancelled.
 * Without one, the supplied listener decides. Descendant focus is always blocked.
 */
package com.quasatec.floating_info.widgets;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.floating_info.R;

public class MyAppWidgetHostView extends AppWidgetHostView {

	private Context mContext;
	private CheckLongPressHelper mLongPressHelper;
	private String pkgName, className;
	private WidgetOnTouchListener callBack = null;
	/**
	 * Set only by getErrorView and read through isWidgetLoadingError, so callers can tell a failed
	 * widget from a working one.
	 */
	private boolean isWidgetError = false;

	public MyAppWidgetHostView(Context context, boolean longPressHelper, String pkg, WidgetOnTouchListener listener) {
		super(context);
		mContext = context;
		pkgName = pkg;
		className = "";
		callBack = listener;
		if (longPressHelper) {
			mLongPressHelper = new CheckLongPressHelper(this);
		}
	}

	@Override
	protected View getErrorView() {
		isWidgetError = true;
		return layout();
	}

	private final LinearLayout layout() {
		LayoutParams lParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setPadding(100, 100, 100, 100);
		layout.setLayoutParams(lParam);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		layout.addView(txtView("(" + getWidgetName(pkgName, className) + ")"));
		layout.addView(txtView(mContext.getString(R.string.settings_widget_error_text1)));
		return layout;
	}

	/**
	 * Looks up the installed app's label for pkg. Returns an empty string if the package is not
	 * found or any other exception occurs, so the error panel then shows "()".
	 */
	public final String getWidgetName(String pkg, String cls) {
		String appName = "";
		try {
			PackageManager pm = mContext.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
			CharSequence applicationName = ai.loadLabel(pm);
			appName = applicationName.toString();
		} catch (PackageManager.NameNotFoundException e) {

		} catch (Exception e) {

		}
		return appName;
	}

	private final TextView txtView(String text) {
		TextView txt = new TextView(mContext);
		txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		txt.setText(text);
		return txt;
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		if (mLongPressHelper != null) {
			mLongPressHelper.cancelLongPress();
		}
	}

	/**
	 * Children of the hosted widget can never take focus.
	 */
	@Override
	public int getDescendantFocusability() {
		return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
	}

	public String getPkgName() {
		return pkgName;
	}

	public boolean isWidgetLoadingError() {
		return isWidgetError;
	}

	/**
	 * Returning true keeps the gesture from the widget's child views. With a helper this is always
	 * true, and a long press that already fired is cancelled first. Without a helper, the
	 * listener's answer is returned, with the longPress flag passed as true.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isWidgetClick = true;
		if (mLongPressHelper != null) {
			if (mLongPressHelper.hasPerformedLongPress()) {
				mLongPressHelper.cancelLongPress();
			}
		} else {
			isWidgetClick = callBack.onWidgetTouchEvent(ev, true);
		}
		return isWidgetClick;
	}

	public interface WidgetOnTouchListener {
		public void widgetClick();

		public boolean onWidgetTouchEvent(MotionEvent ev, boolean longPress);
	}
}
