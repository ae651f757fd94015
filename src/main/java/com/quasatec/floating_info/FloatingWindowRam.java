package com.quasatec.floating_info;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 Floating window of RAM information sub-class.
 */
public class FloatingWindowRam extends FloatingWindow
{
	private  TextView txtRamTotal, txtRamFree;
	
	// Whether the RAM indicator text is currently red (blinks while RAM is low).
	private boolean isRamRed = false;
	
	// Total and available (free) size of RAM.
	private long longTotalRam = 0, availableRam = 0;
	
	/**
	 FloatingWindowRam constructor that holds the parameters of floating window.
	 
	 @param context The context.
	 @param wm  The instance of {@link WindowManager}.
	 */
	public FloatingWindowRam(Context context, WindowManager wm)
	{
		super(context, wm, R.layout.layout_ram,	R.id.lytMainRam, R.drawable.app_icon_ram_tab,
				C.STOP_RAM);
		
		txtRamTotal = (TextView) findViewById(R.id.txtRamTotal);
		txtRamTotal.setText(context.getString(R.string.ram_total) + ": " + getRamTotal());
		txtRamFree = (TextView) findViewById(R.id.txtRamFree);
	}
	
	/**
	 The runnable which updates the free RAM information every second.
	 */
	private final Runnable ramRunnable = new Runnable()
	{ 
		@Override  
		public void run()
		{
			// Get the currently available RAM.
			String ramUsed = getRamFree();
			
			// Update the current RAM info.
			txtRamFree.setText(context.getString(R.string.ram_free) + ": " + ramUsed);
			
			// Change the color of text from white to red and vice versa if available RAM is less than 10%
			// of total memory.
			if (availableRam < longTotalRam * 0.1)
			{	
				// Set the current information to red if RAM indicator color is still in white.
				if (!isRamRed) 
				{
					isRamRed = true;
					txtRamFree.setTextColor(Color.parseColor(COLOR_RED));
				} 
				
				// Set the current information to white.
				else 
				{
					isRamRed = false;
					txtRamFree.setTextColor(Color.WHITE);
				}
			} 
			
			// Set the current information color to white if available RAM is not below 10% of total memory.
			else {
				// Goes back to white as soon as free memory recovers, even in the middle of a
				// blink.
				txtRamFree.setTextColor(Color.WHITE);
			}
			
			startRunnable(ramRunnable, 1000);
		}
	};
	
	/**
	 Get the available RAM from current state. 
	 
	 @return The remaining RAM as formatted size.
	 */
	private final String getRamFree()
	{
		String strAvail = "";
		
		try
		{	// Get the available RAM by use MemoryInfo.
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memInfo);
			// Set and return the available RAM memory.
			availableRam = memInfo.availMem;
			// On failure strAvail stays "" and availableRam keeps the previous reading.
			strAvail = Formatter.formatFileSize(context, availableRam);
			
		} catch (Exception e)
		{
			// Save the error report to log.
			appHandler.saveErrorLog(null, e);
		}
		
		return strAvail;
	}
	
	/**
	 Get the total RAM of this device.
	 
	 @return Total memory as formatted size.
	 */
	private final String getRamTotal()
	{
		String strTotal = "";
		
		try
		{
			// Get total RAM by using MemoryInfo if
			// the SDK version is equal or
			// greater than Jelly Bean.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				ActivityManager activityManager = (ActivityManager)
	                    context.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memInfo);
				longTotalRam = memInfo.totalMem;
			}
			
			// Older versions read the total memory (in kB) from the first line of /proc/meminfo.
			else
			{
				FileReader fileReader = new FileReader("/proc/meminfo");
				BufferedReader reader = new BufferedReader(fileReader, 8192);
				// The first line has the form "MemTotal: <n> kB". Field 1 is the number, times
				// 1024 for bytes.
				longTotalRam = Integer.parseInt(reader.readLine().split("\\s+")[1]) * 1024L;
				reader.close();
			}
			
			strTotal =  Formatter.formatFileSize(context, longTotalRam);
		}
		
		catch (IOException e)
		{
			// Save the error report to log.
			appHandler.saveErrorLog(null, e);
		}
		
	    return strTotal;
	}
	
	/**
	 The runnable to expand or collapse the window after a single touch.
	 */
	private final Runnable touchRunnable = new Runnable()
	{      
		@Override
		public void run()
		{
			// Acts only on a single tap that did not move the window. If the finger is still down
			// while the window is collapsed, nothing toggles.
			if (touchCount <= 1 && !isWindowMoved) {
				if  (isWindowOnPress) {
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
			
			// Reset on every path except the early return above, which resets it itself.
			touchCount = 0;
		}
	};
	
	@Override
	public final void autoCollapse()
	{
		super.autoCollapse();
		stopRunnable(ramRunnable);
	}
	
	@Override
	public final void autoExpand()
	{
		super.autoExpand();
		startRunnable(ramRunnable, 0);
	}
	
	@Override
	public final void loadSettings()
	{
		super.loadSettings();
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		loadPosition();
		// A collapsed window does not poll; autoExpand starts the updates.
		if (isCollapsed)
			autoCollapse();
		else
			startRunnable(ramRunnable, 0);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		stopRunnable(ramRunnable);
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		
		  switch (event.getActionMasked())
	      {
	      case MotionEvent.ACTION_DOWN:
	    	  // Schedules touchRunnable 400 ms after the press. Returning true keeps the rest of
	    	  // the gesture coming to this view.
	    	  startRunnable(touchRunnable, TOUCH_TIMER);
	    	  break;
	     }
		  
		  return true;
	}
	
	@Override
	public final String setClassName()
	{
		return getClass().getSimpleName();
	}
}
