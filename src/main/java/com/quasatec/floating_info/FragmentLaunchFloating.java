/*
 * Shows a grid of launch tiles, one per floating window type. Each tile click goes through alert,
 * which shows a usage dialog until the user ticks "don't show again" for the current app version,
 * then broadcasts an Intent whose action is the tile's constant. The four chart tiles first check
 * the "cToolsOk" preference and, when it is false, switch the host's navigation instead of
 * launching. The widget tile hands off to MyWidgetHelper, and a successful setup comes back
 * through widgetSetupFinished, which runs alert and then selectionDialog with the new widget id.
 * All methods share the prefs, editor, alert and version fields.
 */
package com.quasatec.floating_info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FragmentNavigationDrawer;
import com.quasatec.floating_info.utils.AppHandler;
import com.quasatec.floating_info.widgets.MyWidgetHelper;

public class FragmentLaunchFloating extends Fragment implements MyWidgetHelper.WidgetSetupFinishedListener {
	
	/* ==============================================================================================
			DECLARATION
	============================================================================================== */
	private View viewMain;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private boolean cBoxFloatingOk;
	private String version = "";
	private AlertDialog alert;
	private MyWidgetHelper myWidgetHelper;
	private Context context;
	// LISTENER
	private FragmentNavigationDrawer.ListOnClickListener listener;
	// TEXT VIEW
	private TextView textLaunchShortcut;
	private TextView textLaunchRecentApps;
	private TextView textLaunchWidget;
	private TextView textLaunchBlockScreen;
	private TextView textLaunchBtty;
	private TextView textLaunchCpu;
	private TextView textLaunchNet;
	private TextView textLaunchRam;
	private TextView textLaunchBttyChart;
	private TextView textLaunchCpuChart;
	private TextView textLaunchNetChart;
	private TextView textLaunchRamChart;
	
	/* ==============================================================================================
			CREATION
	============================================================================================== */
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be ActivityMain, because the chart tiles call listener.listOnClick;
			// any other activity gets a ClassCastException with a new message.
			listener = (ActivityMain) activity;
		} catch (ClassCastException e) {
			new AppHandler(context).saveErrorLog(null, e);
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set here and used by every later method; onActivityCreated runs after onCreateView, so
		// context is not null there.
		context = getActivity();
		viewMain = inflater.inflate(R.layout.fragment_launch_floating, container, false);
		return viewMain;
	}
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// DECLARATION
		prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		editor = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE).edit();
		// This fragment is passed twice and implements WidgetSetupFinishedListener, whose
		// widgetSetupFinished starts the dialog chain for a newly set up widget.
		myWidgetHelper = new MyWidgetHelper(context, this, this);
		// One try covers all view lookups and listener setup, so a failure is logged and every
		// tile after the failing line is left without a click listener.
		try {
			textLaunchShortcut = (TextView) viewMain.findViewById(R.id.textLaunchShortcut);
			textLaunchRecentApps = (TextView) viewMain.findViewById(R.id.textLaunchRecentApps);
			textLaunchWidget = (TextView) viewMain.findViewById(R.id.textLaunchWidget);
			textLaunchBlockScreen = (TextView) viewMain.findViewById(R.id.textLaunchBlockScreen);
			textLaunchBtty = (TextView) viewMain.findViewById(R.id.textLaunchBtty);
			textLaunchCpu = (TextView) viewMain.findViewById(R.id.textLaunchCpu);
			textLaunchNet = (TextView) viewMain.findViewById(R.id.textLaunchNet);
			textLaunchRam = (TextView) viewMain.findViewById(R.id.textLaunchRam);
			textLaunchBttyChart = (TextView) viewMain.findViewById(R.id.textLaunchBttyChart);
			textLaunchCpuChart = (TextView) viewMain.findViewById(R.id.textLaunchCpuChart);
			textLaunchNetChart = (TextView) viewMain.findViewById(R.id.textLaunchNetChart);
			textLaunchRamChart = (TextView) viewMain.findViewById(R.id.textLaunchRamChart);
			// Each tile gets its icon above the text, scaled by reziseImg to 120 by 120 pixels.
			textLaunchShortcut.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_sho,120), null, null);
			textLaunchRecentApps.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_rec,120),null, null);
			textLaunchWidget.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_wid, 120), null, null);
			textLaunchBlockScreen.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_blo, 120), null, null);
			textLaunchBtty.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_bat_tab, 120), null, null);
			textLaunchCpu.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_cpu_tab, 120), null,null);
			textLaunchNet.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_net_tab, 120), null,null);
			textLaunchRam.setCompoundDrawablesWithIntrinsicBounds(null, reziseImg(R.drawable.app_icon_ram_tab, 120), null,	null);
			textLaunchBttyChart.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_bat_cha, 120),null, null);
			textLaunchCpuChart.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_cpu_cha, 120), null,null);
			textLaunchNetChart.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_net_cha, 120), null, null);
			textLaunchRamChart.setCompoundDrawablesWithIntrinsicBounds(null,reziseImg(R.drawable.app_icon_ram_cha, 120),null, null);
			/* ==============================================================================================
					CLICK
			===============================================================================================*/
			textLaunchShortcut.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The shared text built in alert already holds steps 1 to 4, so tile-specific
					// steps are numbered from 5.
					String s = "5) "+ context.getString(R.string.double_tap_shortcut) + "\n6) "
							+ context.getString(R.string.long_press_orientation) + "\n7) "
							+ context.getString(R.string.long_press_delete);
					// A widgetID of -1 tells alert there is no widget, so after the dialog it
					// broadcasts the action directly instead of opening selectionDialog.
					alert(C.START_SHORTCUT, R.drawable.desc_sho, s, -1);
				}
			});
			textLaunchRecentApps.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					String s = "5) "+ context.getString(R.string.long_press_orientation);
					alert(C.START_RECENT, R.drawable.desc_rec, s, -1);
				}
			});
			textLaunchWidget.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// If any widgets are already chosen, the helper lists only those; otherwise it
					// lists every available widget.
					if (myWidgetHelper.getWidgetCount() > 0) {
						myWidgetHelper.selectWidget(C.LIST_SELECTED_WIDGETS);
					} else {
						myWidgetHelper.selectWidget(C.LIST_ALL_WIDGETS);
					}
				}
			});
			textLaunchBlockScreen.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					String s = "5) "+ context.getString(R.string.double_tap_block_screen) + "\n6) "
							+ context.getString(R.string.swipe_unlock) + "\n\n"
							+ "\u2605\u2605\u2605" + context.getString(R.string.bs_usage) + "\u2605\u2605\u2605\n"
							+ context.getString(R.string.block_screen_desc);
					// Passing false for isPortrait shrinks the dialog image height from 200dp to
					// 150dp.
					alert(C.START_BS, R.drawable.desc_blo, s, -1, false);
				}
			});
			textLaunchBtty.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// An empty extra string leaves only the four shared instructions in the
					// dialog.
					alert(C.START_BTTY, R.drawable.desc_tab, "", -1);
				}
			});
			textLaunchCpu.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					alert(C.START_CPU, R.drawable.desc_tab, "", -1);
				}
			});
			textLaunchNet.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					alert(C.START_NET, R.drawable.desc_tab, "", -1);
				}
			});
			textLaunchRam.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					alert(C.START_RAM, R.drawable.desc_tab, "", -1);
				}
			});
			textLaunchBttyChart.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The flag is read on each click, so a change saved elsewhere takes effect
					// without recreating the fragment; when false, listOnClick(2, 0) moves the
					// drawer instead of launching the chart.
					cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);
					if (!cBoxFloatingOk){
						listener.listOnClick(2, 0);
					}else{
						String s = "5) "+ context.getString(R.string.long_press_chart) + "\n6) "
								+ context.getString(R.string.tap_chart_pause);
						alert(C.START_BTTY_CHART, R.drawable.desc_cha, s , -1);
					}
				}
			});
			textLaunchCpuChart.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);
					if (!cBoxFloatingOk){
						listener.listOnClick(2, 0);
					}else{
						String s = "5) "+ context.getString(R.string.long_press_chart) + "\n6) "
								+ context.getString(R.string.tap_chart_pause);
						alert(C.START_CPU_CHART, R.drawable.desc_cha, s , -1);
					}
				}
			});
			textLaunchNetChart.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);
					if (!cBoxFloatingOk){
						listener.listOnClick(2, 0);
					}else{
						String s = "5) "+ context.getString(R.string.long_press_chart) + "\n6) "
								+ context.getString(R.string.tap_chart_pause);
						alert(C.START_NET_CHART, R.drawable.desc_cha, s , -1);
					}
				}
			});
			textLaunchRamChart.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);
					if (!cBoxFloatingOk){
						listener.listOnClick(2, 0);
					}else{
						String s = "5) "+ context.getString(R.string.long_press_chart) + "\n6) "
								+ context.getString(R.string.tap_chart_pause);
						alert(C.START_RAM_CHART, R.drawable.desc_cha, s , -1);
					}
				}
			});
		} catch (Exception e) {
			new AppHandler(context).saveErrorLog(null, e);
		}
	}
	@Override public void onDestroy() {
		try {
			// Dismissing a dialog that is still showing keeps it from outliving its window when
			// the fragment goes away.
			if (alert != null && alert.isShowing()) {
				alert.dismiss();
			}
			if (myWidgetHelper != null) {
				myWidgetHelper.closeData();
			}
		} catch (Exception e) {
			new AppHandler(context).saveErrorLog(null, e);
		}
		super.onDestroy();
	}
	
	/* ==============================================================================================
			MISC
	============================================================================================== */
	private final void alert(final String action, int drawableRes, String s, int widgetID) {
		// Defaults to the portrait image height of 200dp.
		alert(action, drawableRes, s, widgetID, true);
	}
	/** 
	 *  This alert can be disabled once it has been shown. 
	 */
	private final void alert(final String action, int drawableRes, String s, final int widgetID, boolean isPortrait) {
		// Re-reads prefs and editor so the OK handler commits through a fresh editor.
		prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
		editor = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE).edit();
		// ASSIGNMENT
		String s2 = 
				"1) "+ context.getString(R.string.tap_to_close) + "\n2) "
				+ context.getString(R.string.swipe_to_collapse)+"\n3) "
				+ context.getString(R.string.tap_collapse)+"\n4) "
				+ context.getString(R.string.drag_top_move) + "\n";
		try {
			// Because the version name is part of the key, a new app version shows every dialog
			// again even after "don't show again" was ticked; if the lookup fails, version keeps
			// its last value, which starts as "".
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			new AppHandler(context).saveErrorLog(null, e);
		}
		// The image is 250dp wide; its height is 200dp, or 150dp when isPortrait is false.
		int templateHeight = new C().dpToPx(context, 200);
		if (!isPortrait) {
			templateHeight = new C().dpToPx(context, 150);
		}
		// CHECK IF IT HAS BEEN SHOWN
		if (!prefs.getBoolean(action + version, false)) {
			final ScrollView scroll = new ScrollView(context);
			final LinearLayout linear1 = new LinearLayout(context);
			final ImageView mImage = new ImageView(context);
			final TextView mText = new TextView(context);
			final CheckBox cBox = new CheckBox(context);
			int dpValue10 = new C().dpToPx(context, 10);
			// dpToPx converts density-independent units, so the dialog keeps the same physical
			// size across screens.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(new C().dpToPx(context, 250), templateHeight);
			mImage.setLayoutParams(lparams);
			mImage.setImageResource(drawableRes);
			mText.setText(s2 + s);
			mText.setPadding(dpValue10, dpValue10, 0, 0);
			cBox.setText(R.string.don_t_show_again);
			cBox.setPadding(dpValue10, 0, 0, 0);
			linear1.setGravity(Gravity.CENTER);
			linear1.setOrientation(LinearLayout.VERTICAL);
			linear1.setPadding(dpValue10, dpValue10, dpValue10, dpValue10);
			linear1.addView(mImage);
			linear1.addView(mText);
			linear1.addView(cBox);
			scroll.addView(linear1);
			// ALERT DIALOG
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.window_usage);
			builder.setView(scroll);
			builder.setNeutralButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) {
							// REMEMBER CHECKBOX STATE
							editor.putBoolean(action + version,cBox.isChecked());
							editor.commit();
							// Only widgetSetupFinished passes a positive id; the tiles pass -1 and
							// broadcast right away.
							if (widgetID > 0) {
								selectionDialog(action, widgetID);
							} else {
				 				Intent intent = new Intent(action);
								// The widget id travels as an extra, and is -1 for every
								// non-widget window.
								intent.putExtra(C.WIDGET_ID, widgetID);
				 				context.sendBroadcast(intent);
							}
						}
					});
			// Kept in the field so onDestroy can dismiss it; only the most recent dialog is
			// tracked, because selectionDialog overwrites the same field.
			alert = builder.create();
			alert.show();
		}else{
			// The suppressed path runs the same launch step as the OK button but writes nothing to
			// preferences.
			if (widgetID > 0) {
				selectionDialog(action, widgetID);
			} else {
 				Intent intent = new Intent(action);
				intent.putExtra(C.WIDGET_ID, widgetID);
 				context.sendBroadcast(intent);
			}
		}
	}
	/**
	 * Results of activities started by MyWidgetHelper are forwarded to it; any exception is logged
	 * rather than thrown.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			myWidgetHelper.handleActivityResult(requestCode, resultCode, intent);
		} catch (Exception e) {
			new AppHandler(context).saveErrorLog(null, e);
		}
	}
	/**
	 * Asks whether the floating widget window should collapse when the widget is clicked, saves
	 * the answer per widget id, then broadcasts the launch.
	 */
	private final void selectionDialog(final String action, final int widgetID) {
		 final CheckBox cBox = new CheckBox(context);
		 int padding = new C().dpToPx(context, 10);
		 cBox.setText(R.string.collapse_on_widget_click);
		 // Collapsing is the default, so pressing OK without touching the box stores true.
		 cBox.setChecked(true);
		 cBox.setPadding(padding, padding, padding, padding);
		 final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setTitle(R.string.window_usage);
		 builder.setView(cBox);
		 builder.setNeutralButton(getString(android.R.string.ok),
			 new DialogInterface.OnClickListener() {
				 @Override public void onClick(DialogInterface dialog, int id) {
					// For widget id 7 the key is "FloatingWindowWidget7,collapseOnclick", so each
					// widget keeps its own setting.
					editor.putBoolean("FloatingWindowWidget"+widgetID+",collapseOnclick", cBox.isChecked());
					editor.commit();
					// Broadcast only after commit, so the preference is already on disk when the
					// window starts.
					Intent intent = new Intent(action);
					intent.putExtra(C.WIDGET_ID, widgetID);
					context.sendBroadcast(intent);
					}
				});
		 alert = builder.create();
		 alert.show();
	}
	private final Drawable reziseImg(int resid, int size) {
		// The cast needs the resource to decode to a BitmapDrawable; the size is in raw pixels, so
		// 120 gives a 120 by 120 bitmap whatever the screen density, scaled without filtering.
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(resid)).getBitmap();
		bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override public void widgetSetupFinished(int state, int widgetID) {
		// Only a successful setup with a positive id goes on to the dialogs; any other state is
		// ignored here.
		if (state == C.WIDGET_SETUP_SUCCESSFUL && widgetID > 0) {
			alert(C.START_WIDGET, R.drawable.desc_wid, "5) "+ context.getString(R.string.long_press_widget), widgetID);	
		}
	}
}
