/*
 * Shows a floating window with a line chart of battery level and a second line of battery
 * temperature, refreshed once per second. A broadcast receiver registered on attach keeps the
 * latest level and temperature in two fields. batteryRunnable reads those fields, slides them into
 * two fixed-length history lists, recolors the lines by threshold and reschedules itself. A click
 * pauses or resumes sampling and a long click toggles the resize handle. Showing the handle,
 * collapsing or detaching stops the runnable, while removing the handle or expanding restarts it;
 * the runnable depends on the chart view that widgetLayoutFinished adds.
 */
package com.quasatec.floating_info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.LineChart;

import java.util.ArrayList;

public class FloatingWindowBatteryChart extends FloatingWindow implements FloatingWindow.FloatingWindowCallback {
    
    /** Variables */
    private boolean isOnResize = false;
    
    private int bttyLevel = 0;
    private int tempLevel = 0;
    /**
     * Number of samples kept in each history list, read from preferences in loadSettings; it has
     * no initializer, so a value assigned before the constructor body runs is kept.
     */
    private int MAX_SEC;
    private static final int BTTY_LVL_MAX = 100;
    /**
     * Top of the temperature axis in degrees; readings above 70% of it, that is above 42, turn the
     * temperature line red.
     */
    private static final int TEMP_MAX = 60;
    
    
    /** < Class Constructor >------------------------------ */
    public FloatingWindowBatteryChart(Context context, WindowManager windowManager) {
        super(context, windowManager,
              R.layout.layout_btty_chart, R.id.lytMainBttyChart, R.drawable.app_icon_bat_cha,
              C.STOP_BTTY_CHART);
        
        // Java runs the listDataBtty initializer after super returns, so the list exists here;
        // both lists are prefilled with MAX_SEC zeros so the chart starts at full width, and with
        // MAX_SEC at 0 they stay empty.
        for (int i = 0; i < MAX_SEC; i++) {
            listDataBtty.add(0f);
        }
        
        listDataTemp = new ArrayList<Float>();
        for (int i = 0; i < MAX_SEC; i++) {
            listDataTemp.add(0f);
        }
    }
    
    
    
    /** < Class Methods >-------------------------------------------- */
        
    private final LineChart lineChart(int index) {
        // Create new object.
        LineChart layout = new LineChart(context, listDataBtty, BTTY_LVL_MAX,
                                         BTTY_LVL_MAX + "(%)", MAX_SEC, false);
        
        layout.setChartLayoutParam(chartWidth, chartHeight);
        
        // Set methods.
        layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // While the resize handle is shown sampling is paused, so a click hides the handle
                // and resumes; otherwise a click toggles between paused and running.
                if (imgResize != null) { // onResize
                    removeResizeImg();
                    isChartRunning = true;
                    startRunnable(batteryRunnable, 0);
                } else {
                    if (isChartRunning) {
                        isChartRunning = false;
                        stopRunnable(batteryRunnable);
                    } else {
                        isChartRunning = true;
                        startRunnable(batteryRunnable, 0);
                    }
                }
            }
            
        });
        
        layout.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press so no click follows it; addResizeImg and
                // removeResizeImg here also stop and restart sampling.
                if (imgResize == null) {
                    addResizeImg();
                } else {
                    removeResizeImg();
                }
                return true;
            }
            
        });
        
        return layout;
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            try {
                if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // EXTRA_LEVEL falls back to -1 when the extra is missing; the comparison only
                    // skips reassigning an equal value.
                    if (bttyLevel != intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) {
                        bttyLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    }
                    
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius; scaling by 0.1 and
                    // casting truncates, so 312 gives 31, and the -1 fallback gives 0.
                    if (tempLevel != (int) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 0.1)) {
                        tempLevel = (int) (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) * 0.1);
                    }
                }
            } catch (Exception e) {
                appHandler.saveErrorLog(null, e);
            }
        }
    };
    
    private final void loadMyReceiver(boolean toBeLoaded) {
        try {
            if (toBeLoaded) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current values are
                // delivered soon after registering rather than only on the next change.
                context.registerReceiver(mReceiver, filter);
            } else {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which the catch below logs.
                context.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
    }
    
    
    
    /** < Runnables >---------------------------------------- */
    private ArrayList<Float> listDataBtty = new ArrayList<Float>();
    private ArrayList<Float> listDataTemp;
    
    private final Runnable batteryRunnable = new Runnable() {
        LineChart chart;
        
        @Override
        public void run() {
            // Plot.
            chart = (LineChart) lytLineChart.getChildAt(0);
            // chart is the LineChart that widgetLayoutFinished added as child 0 of lytLineChart;
            // the label shows the latest receiver values.
            chart.setText(context.getString(R.string.battery_lvl) + ": " + bttyLevel + "%\n"
                        + context.getString(R.string.battery_temp) + ": " + tempLevel + "\u00B0");
            
            // Appending and then removing the oldest entry keeps each list at MAX_SEC samples, one
            // per run.
            listDataBtty.add((float) bttyLevel); listDataBtty.remove(0);
            listDataTemp.add((float) tempLevel); listDataTemp.remove(0);

            chart.addSecondaryAxis(listDataTemp, TEMP_MAX, TEMP_MAX + "\u00B0", Color.parseColor("#" + CHART_LINE_GREEN));

            // Level at or below 15 turns the battery line red and temperature above 42 turns the
            // temperature line red; level 15 at 43 degrees gives red and red, level 16 at 42
            // degrees gives blue and green.
            if (bttyLevel <= (BTTY_LVL_MAX * 0.15)) {
                if (tempLevel > (TEMP_MAX * 0.7)) {
                    chart.setLineColor(Color.RED, Color.RED);
                } else {
                    chart.setLineColor(Color.RED, Color.GREEN);
                }
            } else {
                if (tempLevel > (TEMP_MAX * 0.7)) {
                    chart.setLineColor(Color.BLUE, Color.RED);
                } else {
                    chart.setLineColor(Color.BLUE, Color.GREEN);
                }
            }
            
            chart.updateGraph(listDataBtty);
            
            // Normal state uses press or release shading; with the handle shown the border is red
            // during a resize drag and blue otherwise.
            if (imgResize == null) {
                if (isWindowOnPress) {
                    setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_PRESS));
                } else {
                    setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_RELEASE));
                }
            } else {
                if (isOnResize) {
                    setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_RED));
                } else {
                    setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_BLUE));
                }
            }
            
            // Rescheduling after 1000 ms keeps sampling going until stopRunnable is called.
            startRunnable(batteryRunnable, 1000);
        }
    };
    
    
    
    /** <Overrided methods> */
    @Override
    public final boolean addResizeImg() {
        // Sampling pauses only when the base class actually adds the handle.
        if (super.addResizeImg()) {
            stopRunnable(batteryRunnable);
            return true;
        }
        return false;
    }
    
    @Override
    public final void autoCollapse() {
        super.autoCollapse();
        // A collapsed window stops sampling; autoExpand restarts it with no delay.
        stopRunnable(batteryRunnable);
    }

    @Override
    public final void autoExpand() {
        super.autoExpand();
        startRunnable(batteryRunnable, 0);
    }
    
    @Override
    public final void loadSettings() {
        super.loadSettings();
        
        // History length, default 30 samples, which at one sample per second is 30 seconds.
        MAX_SEC = prefs.getInt("eTextBttyChartTime", 30);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadMyReceiver(true);
        setCallback(this);
        setupWidgetLayout(this, 1, R.id.txtBttyChartTitle);
    }
    
    @Override
    public void onDetachedFromWindow() {
        // The receiver is removed and the runnable stopped before the base class detaches.
        loadMyReceiver(false);
        
        stopRunnable(batteryRunnable);
        super.onDetachedFromWindow();
    }
    
    @Override
    public final void onResizeWidget(MotionEvent event) {
        super.onResizeWidget(event);
        
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // isOnResize makes batteryRunnable draw the red border during the drag.
                isOnResize = true;
                break;
            // On release the chart takes the chartWidth and chartHeight left by the base class's
            // resize handling.
            case MotionEvent.ACTION_UP:
                ((LineChart) lytLineChart.getChildAt(0)).setChartLayoutParam(chartWidth, chartHeight);
                isOnResize = false;
                break;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touchRunnable runs after TOUCH_TIMER; returning true consumes the gesture so
                // later move and up events keep arriving.
                startRunnable(touchRunnable, TOUCH_TIMER);
                break;
        }
        
        return true;
    }
    
    @Override
    public final boolean removeResizeImg() {
        if (super.removeResizeImg()) {
            // Sampling resumes only when the base class actually removes the handle.
            startRunnable(batteryRunnable, 0);
            return true;
        }
        return false;
    }
    
    @Override
    public final String setClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public final void widgetLayoutFinished() {
        // The chart is added, the position restored and sampling started, and a collapsed window
        // is stopped again through autoCollapse.
        lytLineChart = (LinearLayout) findViewById(R.id.lytBttyChart);
        lytLineChart.addView(lineChart(0));
        loadPosition();
        
        startRunnable(batteryRunnable, 0);
        
        if (isCollapsed) {
            autoCollapse();
        }
    }
}
