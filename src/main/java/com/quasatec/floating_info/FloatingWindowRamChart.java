/*
 * Shows available RAM as a scrolling line chart inside a floating window. The constructor reads
 * total RAM once and then computes the chart's 60% value and its label from it. Once the layout is
 * finished, one chart view is added and ramRunnable runs once a second: it polls free memory,
 * shifts the value into the shared listData, turns the line red below an alert level and redraws.
 * Clicks pause or resume that loop and long clicks toggle resize mode. Collapsing, entering resize
 * mode and detaching stop the loop, while expanding and leaving resize mode restart it.
 */
package com.quasatec.floating_info;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.LineChart;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class FloatingWindowRamChart extends FloatingWindow implements FloatingWindow.FloatingWindowCallback {	
		
		/**
		 * Number of samples the chart holds, read from preferences in loadSettings with a default
		 * of 30; at one sample per second that is about 30 seconds of history.
		 */
		private int MAX_SEC;
		private boolean isOnResize = false;
		/**
		 * Fractions of total RAM. Free memory below ALERT_VAL turns the line red, and TOTAL_VAL
		 * sets the value passed to the chart together with its formatted label. With 4 GiB total,
		 * the chart value is about 2.4 GiB.
		 */
		private float ALERT_VAL = .05f, TOTAL_VAL = .6f;
		
		/**
		 * Both values are in bytes: getRamTotal sets longTotalRam and each getRamFree call sets
		 * availableRam.
		 */
		private long longTotalRam = 0, availableRam = 0;
		private ArrayList<Float> listData = new ArrayList<>();
		private String ramTotal, ramTotalFiltered;
					
    public FloatingWindowRamChart(Context c, WindowManager w){
    	super(c, w, R.layout.layout_ram_chart, R.id.lytMainRamChart, R.drawable.app_icon_ram_cha, 
    			C.STOP_RAM_CHART);
    	    	
    	// initialize array list
    	for(int i = 0; i < MAX_SEC; i++)listData.add(0f);
    	
    	// getRamTotal must run before the next line, because it sets longTotalRam, from which the
    	// label is computed.
    	ramTotal = getRamTotal();
    	ramTotalFiltered = Formatter.formatFileSize(c, (long) (longTotalRam * TOTAL_VAL));
    	
    }
    
		/**
		 * Returns available memory formatted for display and, as a side effect, stores the raw
		 * byte count in availableRam; ramRunnable depends on calling this before it reads
		 * availableRam. On any exception it logs the error, returns an empty string and leaves
		 * availableRam at its previous value.
		 */
		private final String getRamFree(){		
    	
			String memAvailable = "";
			
			try{
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	      	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	      	activityManager.getMemoryInfo(mi);
	      	availableRam = mi.availMem;   	      
          memAvailable = Formatter.formatFileSize(context, availableRam);
  			
			}catch(Exception e){
				appHandler.saveErrorLog(null, e);
			}						
			
			return memAvailable;
		}
    
    /**
     * Sets longTotalRam from the platform's memory info on Jelly Bean and later, and from
     * /proc/meminfo otherwise, then returns it formatted; on an IOException the result is an empty
     * string.
     */
    private final String getRamTotal(){
			
    	String memTotal = "";
    	
			BufferedReader readFile = null;
			FileReader freader = null;
			String strLine = null;
			
			try{	
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					
					ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);				
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);
					longTotalRam = memoryInfo.totalMem;	    
					
				}else{

					// The first line of /proc/meminfo has the form "MemTotal: <n> kB", so token 1
					// is the size in kibibytes; for example "MemTotal: 2048000 kB" gives 2048000 *
					// 1024 = 2097152000 bytes.
					freader = new FileReader("/proc/meminfo");				
					readFile = new BufferedReader(freader, 8192);			
					strLine = readFile.readLine();
					longTotalRam = Integer.parseInt(strLine.split("\\s+")[1]) * 1024L;
		      readFile.close();
		      
				}
				          
        memTotal = Formatter.formatFileSize(context, longTotalRam);
		      
			}catch(IOException e){
				appHandler.saveErrorLog(null, e);
			}
			
			return memTotal;
	  }    
    
    /**
     * A click while the resize handle is shown leaves resize mode and resumes updates; otherwise
     * it pauses or resumes the update loop. A long click toggles the resize handle, and through
     * the overrides below this also stops or restarts the loop.
     */
    private final LineChart lineChart(int chartID){ 
    	
    	LineChart lineChart = new LineChart(context, listData, (longTotalRam * TOTAL_VAL), ramTotalFiltered, MAX_SEC, true);
    	lineChart.setChartLayoutParam(chartWidth, chartHeight);
    	lineChart.setOnClickListener(new View.OnClickListener(){
    		@Override
        public void onClick(View v){
        	if(imgResize != null){
        		removeResizeImg();       
        		isChartRunning = true;
        		startRunnable(ramRunnable, 0);
          }else{
          	if(isChartRunning){
          		isChartRunning = false;
          		stopRunnable(ramRunnable);
          	}else{
          		isChartRunning = true;
          		startRunnable(ramRunnable, 0);
          	}
          }
        }
	    });
    
    	lineChart.setOnLongClickListener(new View.OnLongClickListener(){
	    	@Override
				public boolean onLongClick(View v) {
	    		if(imgResize == null)addResizeImg(); else removeResizeImg();
	    		return true;
	    	}
	    });
    	
      return lineChart;
    }
    
    /**
     * Each run is one tick, and it reschedules itself after 1000 ms until stopRunnable cancels it.
     * It reads the chart as child 0 of lytLineChart, so it must not start before
     * widgetLayoutFinished has added that view.
     */
    private final Runnable ramRunnable = new Runnable(){    	 
    	@Override
			public void run() {  
    		 		
    			LineChart lineChart = (LineChart) lytLineChart.getChildAt(0);			
					lineChart.setText(context.getString(R.string.ram_free) + ": " + getRamFree() + "\n" +
														context.getString(R.string.ram_total) + ": " + ramTotal);			
					
					// Appending and then removing the oldest entry keeps the list at a constant
					// length, so the chart scrolls by one sample per second.
					listData.add((float) availableRam);
					listData.remove(0);
					
					// With 4 GiB total, the line turns red below about 214.7 million bytes free
					// and is blue otherwise.
					if(availableRam < (longTotalRam * ALERT_VAL)){
						lineChart.setLineColor(Color.RED, Color.TRANSPARENT);
					}else{
	  				lineChart.setLineColor(Color.BLUE, Color.TRANSPARENT);
				  }
					
					lineChart.updateGraph(listData);
					
					// background on press					
					if(imgResize == null){
	    			// Outside resize mode the background follows the press state.
	    			if(isWindowOnPress){
	    				setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_PRESS));
	          }else{
	        		setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_RELEASE));
	          }
	    		}else{
	    			// In resize mode the background is red while a resize drag is in progress and
	    			// blue otherwise.
	    			if(isOnResize){
	    				setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_RED));
	    			}else{
	        		setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_BLUE));
	    			}
	    		}

					startRunnable(ramRunnable, 1000);
    	}
    	
    };
    
		/**
		 * Collapsing stops polling, and autoExpand restarts it with no delay.
		 */
		@Override
    public final void autoCollapse(){
    	super.autoCollapse();
    	stopRunnable(ramRunnable);
    }
    
		@Override
    public final void autoExpand(){
    	super.autoExpand();
    	startRunnable(ramRunnable, 0);
    }
    
		/**
		 * Entering resize mode pauses updates; removeResizeImg resumes them only when the base
		 * call reports success.
		 */
		@Override
		public final boolean addResizeImg(){
			if(super.addResizeImg()){  			
        stopRunnable(ramRunnable);
        return true;
    	}else{
    		return false;
    	}
    }
    
		@Override
    public final boolean removeResizeImg(){
    	if(super.removeResizeImg()){
    		startRunnable(ramRunnable, 0);
    		return true;
    	}else{
    		return false;
    	}
    }
		
		/**
		 * isOnResize marks a drag in progress so that ramRunnable paints the red resize
		 * background; on release the chart takes the current chartWidth and chartHeight.
		 */
		@Override
		public final void onResizeWidget(MotionEvent event){
			super.onResizeWidget(event);
			
			switch(event.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
					isOnResize = true;
					break;
				case MotionEvent.ACTION_MOVE:				
					break;
				case MotionEvent.ACTION_UP:
					LineChart lineChart = (LineChart) lytLineChart.getChildAt(0);
    			lineChart.setChartLayoutParam(chartWidth, chartHeight);
    			isOnResize = false;
					break;
			}		
		}
    
		/**
		 * Cancels pending ticks before the base class detaches the window.
		 */
		@Override
    public void onDetachedFromWindow(){		
			stopRunnable(ramRunnable);
			super.onDetachedFromWindow();
    }
    
		@Override
		public final void loadSettings(){
			super.loadSettings();
			MAX_SEC = prefs.getInt("eTextRamChartTime", 30);
		}
		
		/**
		 * Adds the single chart view that ramRunnable reads as child 0, restores the position and
		 * starts polling. If the window was saved as collapsed, it collapses again, which also
		 * stops polling.
		 */
		@Override
  	public final void widgetLayoutFinished(){   	
  		
			lytLineChart = (LinearLayout) findViewById(R.id.lytRamChart);
  		lytLineChart.addView(lineChart(0));
  		
  		loadPosition();
  		startRunnable(ramRunnable, 0);
  		
  		if(isCollapsed)autoCollapse();
  	}
		
		/**
		 * Registers this window as its own FloatingWindowCallback, then sets up the layout with
		 * the chart title view.
		 */
		@Override
    public void onAttachedToWindow(){
    	super.onAttachedToWindow();
  		setCallback(this);
  		setupWidgetLayout(this, 1, R.id.txtRamChartTitle);
  	}		
		
		/**
		 * Schedules touchRunnable on each press and always returns true, so every touch event is
		 * consumed.
		 */
		@Override
  	public boolean onTouchEvent(MotionEvent event){
    	super.onTouchEvent(event);     	
    	
    	switch(event.getActionMasked()){
    		case MotionEvent.ACTION_DOWN: 
    			startRunnable(touchRunnable, TOUCH_TIMER);
    			break;
    	}
    	
    	return true;
    }
		
		@Override public final String setClassName(){ return this.getClass().getSimpleName(); } 
}
