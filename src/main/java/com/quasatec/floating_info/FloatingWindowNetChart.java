package com.quasatec.floating_info;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.LineChart;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 Floating window of network chart sub-class implements {@link FloatingWindow.FloatingWindowCallback}.
 */
public class FloatingWindowNetChart extends FloatingWindow implements FloatingWindow.FloatingWindowCallback
{
	/**
	 * Scale steps below are multiples of this; the largest, LVL_MAX * 100 = 104,857,600 bytes,
	 * still fits in an int.
	 */
	private static final int LVL_MAX = 1024 * 1024;	// 1 mb in bytes.
	
	private int MAX_SEC;	// The number of maximum read count.
	
	/*
	 * Bytes sent and received since the previous read, in total, on mobile data and on Wi-Fi.
	 */
	private long useDataSentBytes, useDataReceivedBytes,
	useMobileSentBytes, useMobileReceivedBytes,
	useWifiSentBytes, useWifiReceivedBytes;
	
	/*
	 * Total and mobile byte counters of the previous read.
	 */
	private long lastDataSentBytes = 0L, lastDataReceivedBytes = 0L,
			lastMobileSentBytes, lastMobileReceivedBytes;
	
	private String title = "";	// Title of the line chart.
	
	private ArrayList<ArrayList<Float>> listData = new ArrayList<ArrayList<Float>>();	// List of upload and download data.
	
	/**
	 FloatingWindowNetChart constructor that holds the parameters of floating window.
	 
	 @param context The context.
	 @param wm  The instance of {@link WindowManager}.
	 */
	public FloatingWindowNetChart(Context context, WindowManager wm)
	{	
		super(context, wm, R.layout.layout_net_chart,
				R.id.lytMainNetChart, R.drawable.app_icon_net_cha, C.STOP_NET_CHART);
		
		//	Initialize data list for upload data.
		listData.add(new ArrayList<Float>());
		// Each series starts with MAX_SEC zero samples. The runnable adds one sample and drops one
		// per tick, so the length never changes.
		for  (int i = 0; i < MAX_SEC; i++)
			listData.get(0).add(0F);
		
		//	Initialize data list for download data.
		listData.add(new ArrayList<Float>());
		for  (int i = 0; i < MAX_SEC; i++)
			listData.get(1).add(0F);
	}
	
	/**
	 The runnable which sets the chart with related network connection type (non-connected device,
	 local network (3G/4G mobile) and wireless network).
	 */
	private final Runnable netRunnable = new Runnable()
	{ 
		@Override  
		  public void run()
		  {
			// Must run before the branches below, which read the per-second deltas it sets.
			boolean isCheckSuccess = checkNetworkTraffic();
			
			// Initialize the up-load and down-load line chart.
			LineChart lineUp = (LineChart) lytLineChart.getChildAt(0);
			// Child 1 is the padding view, so the download chart is child 2.
			LineChart lineDown = (LineChart) lytLineChart.getChildAt(2);
			
			// Update the network (line chart) data.
			if (isCheckSuccess)
			{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				// Check if the device is connected to internet by using mobile data
				// network (instead of Wi-Fi network).
				if ((useMobileSentBytes + useMobileReceivedBytes) > 0L)
				{
					title = context.getString(R.string.local);
					
					// Set the up and down-load speed value to title.
					lineUp.setText(dataSize(useMobileSentBytes));
					lineDown.setText(dataSize(useMobileReceivedBytes));
					
					// Set the up-load data to line chart.
					listData.get(0).add((float) useMobileSentBytes);
					// Adding the new sample and removing the oldest keeps a window of MAX_SEC
					// points, one per second.
					listData.get(0).remove(0);
					
					// Set the down-load data to line chart.
					listData.get(1).add((float) useMobileReceivedBytes);
					listData.get(1).remove(0);
				}
				
				// Check if the device is connected to internet by using Wi-Fi.
				else if ((useWifiSentBytes + useWifiReceivedBytes) > 0L && wifiManager.isWifiEnabled())
				{
					title = context.getString(R.string.wifi);
					
					// Set the up and down-load speed value to title.
					lineUp.setText(dataSize(useWifiSentBytes));
					lineDown.setText(dataSize(useWifiReceivedBytes));
					
					// Set the up-load data to line chart.
					listData.get(0).add((float) useWifiSentBytes);
					listData.get(0).remove(0);
					
					// Set the down-load data to line chart.
					listData.get(1).add((float) useWifiReceivedBytes);
					listData.get(1).remove(0);
				}
				
				// Set upload and download line chart to 0 (as default).
				else
				{
					// No traffic on either path this tick, but a zero sample still advances the
					// window.
					lineUp.setText("0");
					lineDown.setText("0");
					
					// Set the data up-load of line chart to 0.
					listData.get(0).add(0F);
					listData.get(0).remove(0);
					
					// Set the data down-load of line chart to 0.
					listData.get(1).add(0F);
					listData.get(1).remove(0);
				}
			}
			
			else
			{
				// The window still advances on failure, repeating the last stored Wi-Fi deltas.
				lineUp.setText(context.getString(R.string.error));
				lineDown.setText(context.getString(R.string.error));
				
				// Add the last Wi-Fi up-load data to line chart.
				listData.get(0).add((float) useWifiSentBytes);
				listData.get(0).remove(0);
				
				// Add the last Wi-Fi down-load data to line chart.
				listData.get(1).add((float) useWifiReceivedBytes);
				listData.get(1).remove(0);
			}
			
			String upTxt = "(" + context.getString(R.string.up) + ")";
			String downTxt = "(" + context.getString(R.string.down) + ")";
			
			// Set title of the network up-load line chart.
			lineUp.setTitle(title + upTxt);
			
			// Set title of the network down-load line chart.
			lineDown.setTitle(title + downTxt);
			
			// Calculate the max value of up-load data.
			lineUp.setMaxVal(getMaxVal(0), 0, dataMax(0), "");
			
			// Calculate the max value of down-load data.
			lineDown.setMaxVal(getMaxVal(1), 0, dataMax(1), "");
			
			// Update network up-load line chart data.
			lineUp.updateGraph(listData.get(0));
			
			// Update network down-load line chart data.
			lineDown.updateGraph(listData.get(1));
			
			// Reschedules itself every 1000 ms, so each sample is bytes per second. stopRunnable
			// breaks the loop.
			startRunnable(netRunnable, 1000);
		}
	};
	
	@Override
	public final boolean addResizeImg()
	{		
		if (super.addResizeImg())
		{
			// Updates pause while the resize handle is shown, and removeResizeImg restarts them.
			stopRunnable(netRunnable);
			return true;
		}
		
		return false;
	}
	
	@Override
	public final void autoCollapse()
	{
		super.autoCollapse();
		stopRunnable(netRunnable);
	}
	
	@Override
	public final void autoExpand()
	{
		super.autoExpand();
		startRunnable(netRunnable, 0);
	}
	
	/**
	 Check and update the network traffic.
	 
	 @return True if the network traffic updated successfully.
	 */
	private final boolean checkNetworkTraffic()
	{
		// These counters are cumulative since boot, so only differences between two reads are
		// charted.
		long txTotal = TrafficStats.getTotalTxBytes();
		long rxTotal = TrafficStats.getTotalRxBytes();
		long txMobile = TrafficStats.getMobileTxBytes();
		long rxMobile = TrafficStats.getMobileRxBytes();
		
		// Check if the traffic statistics are unsupported.
		if (lastDataSentBytes == TrafficStats.UNSUPPORTED || lastDataReceivedBytes == TrafficStats.UNSUPPORTED)
			return false;
		
		// Check if a previous read exists.
		if (lastDataSentBytes != 0L || lastDataReceivedBytes != 0L)
		{
			/*
			 * Calculate network up-load and down-load bytes since the previous read.
			 */
			useDataSentBytes = txTotal - lastDataSentBytes;
			useDataReceivedBytes = rxTotal - lastDataReceivedBytes;
			
			useMobileSentBytes = txMobile - lastMobileSentBytes;
			useMobileReceivedBytes = rxMobile - lastMobileReceivedBytes;
			
			// Example: 5000 bytes sent in total and 3000 on mobile gives 2000 bytes counted as
			// Wi-Fi.
			useWifiSentBytes = useDataSentBytes - useMobileSentBytes;
			useWifiReceivedBytes = useDataReceivedBytes - useMobileReceivedBytes;
		}
		else
		{
			useDataSentBytes = 0L;
			useDataReceivedBytes = 0L;
			
			useMobileSentBytes = 0L;
			useMobileReceivedBytes = 0L;
			
			useWifiSentBytes = 0L;
			useWifiReceivedBytes = 0L;
		}
		
		// Update the sent and received bytes to last received bytes.
		lastDataSentBytes = txTotal;
		lastDataReceivedBytes = rxTotal;
		lastMobileSentBytes = txMobile;
		lastMobileReceivedBytes = rxMobile;
		
		return true;
	}
	
	/**
	 * Get the label of the chart scale for the current data list.
	 * @param index The index of reading value.
	 * @return Max data level in string, according to the absolute value.
	 */
	private final String dataMax(int index)
	{
		float absolute = 0;
		
		for (float data : listData.get(index))
		{
			if (data > absolute)
			{
				absolute = data;
			}
		}
		
		String dataLevel;
		
		// These thresholds must match getMaxVal. For example, a peak of 600 * 1024 bytes gives
		// "1mb" here and LVL_MAX there.
		if (absolute > LVL_MAX * 50)
		{
			dataLevel = "100mb"; // 100 mb
		}
		
		else if (absolute > LVL_MAX * 10)
		{
			dataLevel = "50mb";	// 50 mb
		}
		
		else if (absolute > LVL_MAX * 5)
		{
			dataLevel = "10mb";	// 10 mb
		}
		
		else if (absolute > LVL_MAX)
		{
			dataLevel = "5mb";	// 5 mb
		}
		
		else if (absolute > 500 * 1024)
		{
			dataLevel = "1mb";	// 1 mb
		}
		
		else if (absolute > 100 * 1024)
		{
			dataLevel = "500kb";	// 500 kb
		}
		
		else if (absolute > 50 * 1024)
		{
			dataLevel = "100kb";	// 100 kb
		}
		
		else if (absolute > 10 * 1024)
		{
			dataLevel = "50kb";	// 50 kb
		}
		
		else if (absolute > 5 * 1024)
		{
			dataLevel = "10kb";	// 10 kb
		}
		
		else if (absolute > 1024)
		{
			dataLevel = "5kb";	// 5 kb
		}
		
		else
		{
			dataLevel = "1kb";	// 1 kb
		}
		
		return dataLevel;
	}
	
	/**
	 Calculate the data size which given by number of bytes to standard size of computer memory.
	 
	 @param numBytes Data size in the number of bytes.
	 @return  Converted data size in string value.
	 */
	private final String dataSize(long numBytes)
	{
		String conv = "0";
		
		// Zero or negative deltas show "0", which also keeps Math.log10 away from zero and
		// negative input.
		if (numBytes > 0)
		{
			String[] text = {" b/s", " kb/s", " mb/s", " gb/s", " tb/s"};
			
			// idx is the largest power of 1024 not above numBytes. For example, 1536 bytes gives a
			// log ratio of about 1.06, idx 1, and "1.5 kb/s".
			int idx = (int) (Math.log10(numBytes) / Math.log10(1024));
			
			conv = new DecimalFormat("#,##0.#").format(numBytes / Math.pow(1024, idx)) + text[idx];
		}
		
		return conv;
	}
	
	/**
	 * Get the chart scale maximum for the current data list (speed value).
	 * @param index The index of reading value.
	 * @return Scale maximum of speed in float.
	 */
	private final float getMaxVal(int index)
	{
		float absolute = 0;
		
		for (float data : listData.get(index))
		{
			if (data > absolute)
			{
				absolute = data;
			}
		}
		
		float dataLevel;
		
		// Picks the step above the peak sample. Each test is strictly greater, so a peak of
		// exactly LVL_MAX still gives 1 MB.
		if (absolute > LVL_MAX * 50)
		{
			dataLevel = LVL_MAX * 100;	// 100 mb
		}
		
		else if (absolute > LVL_MAX * 10)
		{
			dataLevel = LVL_MAX * 50;	// 50 mb
		}
		
		else if (absolute > LVL_MAX * 5)
		{
			dataLevel = LVL_MAX * 10;	// 10 mb
		}
		
		else if (absolute > LVL_MAX)
		{
			dataLevel = LVL_MAX * 5;	// 5 mb
		}
		
		else if (absolute > 500 * 1024)
		{
			dataLevel = LVL_MAX;	// 1 mb
		}
		
		else if (absolute > 100 * 1024)
		{
			dataLevel = 500 * 1024;	// 500 kb
		}
		
		else if (absolute > 50 * 1024)
		{
			dataLevel = 100 * 1024;	// 100 kb
		}
		
		else if (absolute > 10 * 1024)
		{
			dataLevel = 50 * 1024;	// 50 kb
		}
		
		else if (absolute > 5 * 1024)
		{
			dataLevel = 10 * 1024;	// 10 kb
		}
		
		else if (absolute > 1024)
		{
			dataLevel = 5 * 1024;	// 5 kb
		}
		
		else
		{
			dataLevel = LVL_MAX / 1024;	// 1 kb
		}
		
		return dataLevel;
	}
	
	/**
	 Create the line chart for network speed data.
	 
	 @return Line chart of network speed data.
	 */
	private final LineChart lineChart(int index)
	{
		LineChart lineChart = new LineChart(context, listData.get(0), LVL_MAX, LVL_MAX + "mb/s", MAX_SEC, false);
		lineChart.setChartLayoutParam(chartWidth, chartHeight);
		lineChart.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap while the resize handle is shown removes it and resumes updates. Otherwise
				// a tap toggles the updates on and off.
				if (imgResize != null)
				{
					removeResizeImg();
					isChartRunning = true;
					startRunnable(netRunnable, 0);
				}
				
				//	Stop the runnable from executed.
				else if (isChartRunning)
				{
					isChartRunning = false;
					stopRunnable(netRunnable);
				}
				
				else
				{
					isChartRunning = true;
					startRunnable(netRunnable, 0);
				}
			}
		});
		
		lineChart.setOnLongClickListener(new OnLongClickListener()
		{			
			@Override
			public boolean onLongClick(View v)
			{
				// A long press toggles the resize handle. Returning true keeps a click from also
				// firing.
				if (imgResize == null)
					addResizeImg();
				
				else
					removeResizeImg();
				
				return true;
			}
		});
		
		return lineChart;
	}
	
	/**
	 Create the view for spaces between line chart and text view title.
	 
	 @return An empty view for padding space.
	 */
	private final View paddingView()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, util.dpToPx(context, 5));
		setLayoutParams(lp);
		
		View view = new View(context);
		view.setLayoutParams(lp);
		
		return view;
	}
	
	@Override
	public final boolean removeResizeImg()
	{
		if (super.removeResizeImg())
		{
			startRunnable(netRunnable, 0);
			return true;
		}
		
		return false;
	}
	
	@Override
	public final String setClassName()
	{
		return getClass().getSimpleName();
	}
	
	@Override
	public final void loadSettings()
	{
		super.loadSettings();
		// The default of 30 samples covers 30 seconds at one update per second.
		MAX_SEC = prefs.getInt("eTextNetChartTime", 30);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setCallback(this);
		setupWidgetLayout(this, 2, R.id.txtNetChartTitle);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		// Stopped first so no further update is posted once the view is detached.
		stopRunnable(netRunnable);
		super.onDetachedFromWindow();
	}
	
	@Override
	public final void onResizeWidget(MotionEvent event)
	{
		super.onResizeWidget(event);
		switch (event.getActionMasked())
	      {
	      // Chart sizes are applied only when the resize gesture ends, using chartWidth and
	      // chartHeight as left by super.
	      case MotionEvent.ACTION_UP:
	    	  
	    	  // Set up-load line chart for resized.
	  		((LineChart) lytLineChart.getChildAt(0)).setChartLayoutParam(chartWidth, chartHeight);
	  		
	  		// Set down-load line chart for resized.
	  		((LineChart) lytLineChart.getChildAt(2)).setChartLayoutParam(chartWidth, chartHeight);
	  		
	  	  break;
	      }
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
	public final void widgetLayoutFinished()
	{
		// Set the chart to the layout.
		lytLineChart = (LinearLayout) findViewById(R.id.lytNetChart);
		// Child order matters: the runnable and onResizeWidget read the charts at indices 0 and 2.
		lytLineChart.addView(lineChart(0));	// Line chart of up-load speed.
		lytLineChart.addView(paddingView());	// Padding space.
		lytLineChart.addView(lineChart(1));	// Line chart of down-load speed.
		
		loadPosition();
		// Started only after both charts exist, because the runnable reads them. autoCollapse then
		// stops it if the window is collapsed.
		startRunnable(netRunnable, 0);
		if (isCollapsed)
			autoCollapse();
	}
}
