/*
 * Shows battery level and temperature in a floating window. On attach it registers mReceiver for
 * battery changes and restores position and collapsed state. Each broadcast updates a label only
 * when its whole-number value changes. A label blinks red and white every second while the level
 * is at most 15 or the temperature is above 42 degrees, and stops blinking when the value leaves
 * that range. Taps are handled like FloatingWindowBS, but without the multi-tap action.
 */
package com.quasatec.floating_info;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

public class FloatingWindowBattery extends FloatingWindow {
	private TextView txtBttyLvl, txtBttyTemp;
	/**
	 * Both start at 0, so a first reading of 0 leaves its label unset. A missing temperature extra
	 * gives -1 * 0.1 = -0.1, which casts to 0, so it too changes nothing.
	 */
	private int bttyLevel = 0, tempLevel = 0;
	private boolean isLvlRed = false, isTempRed = false;
	
	public FloatingWindowBattery(Context ctx, WindowManager wm) {
        super(ctx, wm, R.layout.layout_btty, 
        		R.id.lytMainBtty, R.drawable.app_icon_bat_tab, C.STOP_BTTY);
        
        txtBttyLvl = (TextView) findViewById(R.id.txtBttyLvl);
        txtBttyTemp = (TextView) findViewById(R.id.txtBttyTemp);
    }
	
	private final void loadMyReceiver(boolean start) {
		try {
			if (start) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state
				// arrives right after registering.
				context.registerReceiver(mReceiver, filter);
			} else {
				context.unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			// A failed register or unregister is passed to appHandler.saveErrorLog instead of
			// being thrown.
			appHandler.saveErrorLog(null, e);
		}
	}
	
	@Override
	public final void loadSettings() {
		super.loadSettings();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		loadMyReceiver(true);		
		loadPosition();
		if (isCollapsed) {
			autoCollapse();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Unregistering first stops a late broadcast from restarting a blink after the runnables
		// are stopped.
		loadMyReceiver(false);
		stopRunnable(batteryLvlColorRunnable);
		stopRunnable(batteryTempColorRunnable);
		super.onDetachedFromWindow();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:						
				startRunnable(touchRunnable, TOUCH_TIMER);				
				break;
				
			case MotionEvent.ACTION_UP:				
				break;
				
			case MotionEvent.ACTION_CANCEL:				
				break;
				
			case MotionEvent.ACTION_MOVE:				
				break;
				
			case MotionEvent.ACTION_OUTSIDE:				
				break;
		}
		
		return true;
	}
	
	private final Runnable touchRunnable = new Runnable() {
		@Override
		public void run() {
			// A touchCount above 1 or a moved window only resets the count.
			if (touchCount <= 1 && !isWindowMoved) {
				if (isWindowOnPress) {
					if (imgExpand.isShown()) {
						touchCount = 0;
						return;
					}
				} else {
					if (imgExpand.isShown()) {
						autoExpand();
					} else {
						autoCollapse();
					}
				}
			}
			
			touchCount = 0;
		}
	};
	
	private final Runnable batteryLvlColorRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isLvlRed) {
				isLvlRed = true;
				txtBttyLvl.setTextColor(Color.parseColor(COLOR_RED));
			} else {
				isLvlRed = false;
				txtBttyLvl.setTextColor(Color.WHITE);
			}
			// Reposts itself every 1000 ms and toggles color on each run, so one red-white cycle
			// takes two seconds until stopRunnable is called.
			startRunnable(batteryLvlColorRunnable, 1000);
		}
	};
	
	private final Runnable batteryTempColorRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isTempRed) {
				isTempRed = true;
				txtBttyTemp.setTextColor(Color.parseColor(COLOR_RED));
			} else {
				isTempRed = false;
				txtBttyTemp.setTextColor(Color.WHITE);
			}
			startRunnable(batteryTempColorRunnable, 1000);
		}
	};
	
	@Override
	public final String setClassName() {
		return getClass().getSimpleName();
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			try {
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					if (bttyLevel != intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) {
						bttyLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						
						txtBttyLvl.setText(context.getString(R.string.battery_lvl) + ": " + bttyLevel + "%");
						
						// Inclusive: a level of exactly 15 already blinks.
						if (bttyLevel <= 15) {
							startRunnable(batteryLvlColorRunnable, 0);
						} else {
							stopRunnable(batteryLvlColorRunnable);
							txtBttyLvl.setTextColor(Color.WHITE);
						}
					}
					
					// EXTRA_TEMPERATURE is in tenths of a degree Celsius. For example, 425 becomes
					// 42.5 and truncates to 42, which does not blink, while 430 becomes 43 and
					// does.
					if (tempLevel != (int) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 0.1)) {
						tempLevel = (int) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 0.1);
						
						txtBttyTemp.setText(context.getString(R.string.battery_temp) + ": " + tempLevel + "°");
						
						if (tempLevel > 42) {
							startRunnable(batteryTempColorRunnable, 0);
						} else {
							stopRunnable(batteryTempColorRunnable);
							txtBttyTemp.setTextColor(Color.WHITE);
						}
					}
				}
			} catch(Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	};
}
