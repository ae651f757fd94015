/*
 * Shows upload and download rates in a floating window, refreshed once a second. netRunnable calls
 * checkNetworkTraffic, which turns the difference between successive TrafficStats totals into
 * per-second byte counts for all traffic, mobile, and wifi (all minus mobile); dataSize then
 * formats them. Mobile rates are shown when there is mobile traffic, wifi rates otherwise if wifi
 * is enabled, and zeros or an error text in the remaining cases. Polling runs only while the
 * window is expanded and attached, and touchRunnable expands or collapses the window after a tap.
 */
package com.quasatec.floating_info;

import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

import java.text.DecimalFormat;

public class FloatingWindowNet extends FloatingWindow {

    /**
     * Counter values from the previous sample; the first two both at 0 mean no baseline exists
     * yet.
     */
    private long lastDataSentBytes = 0L; //上次流动本数
    private long lastDataReceivedBytes = 0L; //上次流动本数
    private long lastMobileSentBytes = 0L; //上次流动本数
    private long lastMobileReceivedBytes = 0L; //上次流动本数
    /**
     * Byte deltas between the last two samples; with a one-second interval they read as bytes per
     * second.
     */
    private long useDataSentBytes; //使用本数
    private long useDataReceivedBytes; //使用本数
    private long useMobileSentBytes; //使用本数
    private long useMobileReceivedBytes; //使用本数
    private long useWifiSentBytes; //使用本数
    private long useWifiReceivedBytes; //使用本数
    private TextView txtUpLabel, txtDownLabel;
    private TextView txtUp, txtDown;

    public FloatingWindowNet(Context context, WindowManager windowManager) {
        super(context, windowManager, R.layout.layout_net, R.id.lytMainNet, R.drawable.app_icon_net_tab,
              C.STOP_NET);

        txtUpLabel = (TextView) findViewById(R.id.txtUpLabel);
        txtDownLabel = (TextView) findViewById(R.id.txtDownLabel);
        txtUp = (TextView) findViewById(R.id.txtUp);
        txtDown = (TextView) findViewById(R.id.txtDown);
    }

    /**
     * Returns false once a previous sample stored TrafficStats.UNSUPPORTED, so such a device stays
     * in the error state; otherwise it computes the deltas and stores the new totals as the
     * baseline.
     */
    private final boolean checkNetworkTraffic() {
        //一旦取得网络知道流动为负值时作为不能更新
        if (lastDataSentBytes == TrafficStats.UNSUPPORTED || lastDataReceivedBytes == TrafficStats.UNSUPPORTED)
            return false;

        long totalTxBytes = TrafficStats.getTotalTxBytes(); //上传byte
        long totalRxBytes = TrafficStats.getTotalRxBytes(); //下载byte
        long mobileTxBytes = TrafficStats.getMobileTxBytes(); //上传byte
        long mobileRxBytes = TrafficStats.getMobileRxBytes(); //下载byte

        //初次供与0值使用
        if (lastDataSentBytes == 0 && lastDataReceivedBytes == 0) {
            useDataSentBytes = 0;
            useDataReceivedBytes = 0;
            useMobileSentBytes = 0;
            useMobileReceivedBytes = 0;
            useWifiSentBytes = 0;
            useWifiReceivedBytes = 0;
        }
        else {
            useDataSentBytes = (totalTxBytes - lastDataSentBytes); //总使用量skip/sec
            useDataReceivedBytes = (totalRxBytes - lastDataReceivedBytes); //总使用量skip/sec
            useMobileSentBytes = (mobileTxBytes - lastMobileSentBytes); //3G使用量skip/sec
            useMobileReceivedBytes = (mobileRxBytes - lastMobileReceivedBytes); //3G使用量skip/sec
            // Wifi is derived as all traffic minus mobile: a total delta of 3072 with a mobile
            // delta of 1024 gives 2048 for wifi.
            useWifiSentBytes = (useDataSentBytes - useMobileSentBytes); //wifi使用量skip/sec
            useWifiReceivedBytes = (useDataReceivedBytes - useMobileReceivedBytes); //wifi使用量skip/sec
        }

        lastDataSentBytes = totalTxBytes;
        lastDataReceivedBytes = totalRxBytes;
        lastMobileSentBytes = mobileTxBytes;
        lastMobileReceivedBytes = mobileRxBytes;

        return true;
    }

    /**
     * Picks the unit from the base-1024 logarithm and keeps one decimal: 1536 gives a log of about
     * 1.05, group 1, and "1.5 kb/s"; 0 or a negative delta prints "0".
     */
    private final String dataSize(long bytes) {
        String label;
        if (bytes <= 0) {
            label = "0";
        }
        else {
            String[] units = new String[] { " b/s", " kb/s", " mb/s", " gb/s", " tb/s" };
            int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
            DecimalFormat df = new DecimalFormat("#,##0.#");
            String sizeVal = df.format(bytes / Math.pow(1024, digitGroups));
            label = sizeVal + units[digitGroups];
        }
        return label;
    }

    /**
     * Runs after the tap delay and acts only if the window was not dragged and at most one touch
     * was counted. While the window is still pressed nothing changes; otherwise it expands a
     * window showing the expand icon or collapses one that is not. touchCount ends at 0 in every
     * case.
     */
    private final Runnable touchRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isWindowMoved && touchCount <= 1) {
                if (isWindowOnPress) {
                    if (imgExpand.isShown()) {
                        touchCount = 0;
                        return;
                    }
                }
                else if (imgExpand.isShown())
                    autoExpand(); //自动展开
                else
                    autoCollapse(); //自动缩小
            }
            touchCount = 0;
        }
    };

    /**
     * Mobile rates take priority; wifi rates show only if there was wifi traffic and WifiManager
     * reports wifi enabled; otherwise both rates read 0.
     */
    private final Runnable netRunnable = new Runnable() {

        @Override
        public void run() {
            if (checkNetworkTraffic()) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (useMobileSentBytes + useMobileReceivedBytes > 0) {
                    txtUpLabel.setText(context.getString(R.string.local) +
                                       context.getString(R.string.up) + " :");
                    txtDownLabel.setText(context.getString(R.string.local) +
                                         context.getString(R.string.down) + " :");
                    txtUp.setText(dataSize(useMobileSentBytes));
                    txtDown.setText(dataSize(useMobileReceivedBytes));
                }
                else if (useWifiSentBytes + useWifiReceivedBytes > 0 &&
                         wifi.isWifiEnabled()) {
                    txtUpLabel.setText(context.getString(R.string.wifi) +
                                       context.getString(R.string.up) + " :");
                    txtDownLabel.setText(context.getString(R.string.wifi) +
                                         context.getString(R.string.down) + " :");
                    txtUp.setText(dataSize(useWifiSentBytes));
                    txtDown.setText(dataSize(useWifiReceivedBytes));
                }
                else {
                    // Labels are set here only while still empty, so an idle period keeps the last
                    // mobile or wifi label.
                    if (txtUpLabel.getText().toString() != null &&
                        txtUpLabel.getText().toString().length() == 0) {
                        txtUpLabel.setText(context.getString(R.string.local) +
                                           context.getString(R.string.up) + " :");
                        txtDownLabel.setText(context.getString(R.string.local) +
                                             context.getString(R.string.down) + " :");
                    }
                    txtUp.setText("0");
                    txtDown.setText("0");
                }
            }
            else {
                // Reached when the counters were reported unsupported.
                txtUpLabel.setText(context.getString(R.string.error));
                txtDownLabel.setText(context.getString(R.string.error));
                txtUp.setText(context.getString(R.string.error));
                txtDown.setText(context.getString(R.string.error));
            }

            // Reschedules itself every second until autoCollapse or onDetachedFromWindow stops it.
            startRunnable(netRunnable, 1000); //每一秒运行
        }
    };

    /**
     * Collapsing stops polling, and autoExpand refreshes the stale baseline.
     */
    @Override
    public final void autoCollapse() {
        super.autoCollapse();
        stopRunnable(netRunnable); //关闭线程
    }

    @Override
    public final void autoExpand() {
        super.autoExpand();
        // Fresh counters, so the first rate after a collapse does not cover the whole pause.
        checkNetworkTraffic();
        startRunnable(netRunnable, 0); //马上动作
    }

    @Override
    public final void loadSettings() {
        super.loadSettings();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The position is restored before deciding whether to start collapsed.
        loadPosition(); //load存储过的值

        // A collapsed window does not poll; autoExpand starts the updates.
        if (isCollapsed)
            autoCollapse(); //默认为缩小
        else
            startRunnable(netRunnable, 0); //马上动作
    }

    @Override
    public void onDetachedFromWindow() {
        // Polling stops before detaching so no update is scheduled for the removed views.
        stopRunnable(netRunnable); //关闭线程

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press schedules touchRunnable after TOUCH_TIMER; returning true keeps the rest
                // of the gesture coming to this view.
                startRunnable(touchRunnable, TOUCH_TIMER);
                break;
        }

        return true;
    }

    @Override
    public final String setClassName() {
        return this.getClass().getSimpleName();
    }
}
