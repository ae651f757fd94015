/*
 * Shows one line chart per CPU core in a floating window, plotting each core's current clock speed
 * with its load on a secondary axis. The core count comes from /sys/devices/system/cpu entries,
 * and the min/max frequencies come from core 0's cpufreq files, all read once at construction.
 * When the widget layout finishes, per-core history lists are filled with zeros and one chart is
 * added per core. cpuRunnable then samples frequency and /proc/stat load every second, shifting
 * one new value into each fixed-length list. Clicks, long clicks, collapse, resize handles and
 * detach start or stop that runnable.
 */
package com.quasatec.floating_info;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.LineChart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FloatingWindowCpuChart extends FloatingWindow implements FloatingWindow.FloatingWindowCallback {

    /**
     * Value getCpuFreq returns when a core's frequency file is missing; the core is then shown as
     * off.
     */
    private static final int CPU_OFF = 0; //0MHz
    /**
     * getCpuFreq returns -1 when the core's directory does not exist, and the chart text is then
     * blanked.
     */
    private static final int CPU_NOT_FOUND = -1;
    /**
     * Top of the secondary load axis, in percent.
     */
    private static final int MAX_LOAD = 100;
    /**
     * Paths appended to /sys/devices/system/cpu/cpuN; the files hold kHz and getCpuFreq converts
     * them to MHz.
     */
    private static final String cpuMin = "/cpufreq/cpuinfo_min_freq";
    private static final String cpuMax = "/cpufreq/cpuinfo_max_freq";
    private static final String cpuCur = "/cpufreq/scaling_cur_freq";

    /**
     * Number of cpuN entries found at construction; it fixes how many charts and history lists
     * exist.
     */
    private int CPU_CORES = 0;
    /**
     * Number of samples each chart keeps, read from preferences in loadSettings;
     * widgetLayoutFinished sizes every per-core history with it.
     */
    private int MAX_SEC; //默认显示30格

    /**
     * In MHz, set as a side effect of getCpuFreq reading the min or max path for core 0.
     */
    private int minSpeedVal = 0; //CPU最小值
    private int maxSpeedVal = 0; //CPU最大值

    /**
     * Example: with maxSpeedVal 2000, a sample above 1700 MHz draws the line red.
     */
    private float ALERT_VAL = 0.85f; //超过最大值的85%时刷新线颜色

    /**
     * CPU频率和使用率数组
     */
    private ArrayList<ArrayList<Float>> listCpuSpeed;
    /**
     * Indexed by core number; each inner list is a sliding window kept at MAX_SEC entries by
     * adding at the end and removing index 0.
     */
    private ArrayList<ArrayList<Float>> listCpuLoad;
    /**
     * CPU使用率的上次使用值和总使用值
     **/
    private ArrayList<ArrayList<Long>> listLastBusyUsageCpu;
    /**
     * Each inner list holds two /proc/stat totals, the previous at index 0 and the latest at index
     * 1, so the next sample's delta is taken against index 1.
     */
    private ArrayList<ArrayList<Long>> listLastTotalUsageCpu;

    /**
     * getCpuInfo runs first so maxSpeedVal is set before lineChart builds the axis labels; the
     * inner lists are only created later in widgetLayoutFinished.
     */
    public FloatingWindowCpuChart(Context context, WindowManager windowManager) {
        super(context, windowManager, R.layout.layout_cpu_chart, R.id.lytMainCpuChart,
              R.drawable.app_icon_cpu_cha, C.STOP_CPU_CHART);

        //读取CPU最小/最大频率
        getCpuInfo();
        CPU_CORES = getCpuCores(); //取得CPU的核心数
        listCpuSpeed = new ArrayList<ArrayList<Float>>();
        listCpuLoad = new ArrayList<ArrayList<Float>>();
        listLastBusyUsageCpu = new ArrayList<ArrayList<Long>>();
        listLastTotalUsageCpu = new ArrayList<ArrayList<Long>>();
    }

    /**
     * Counts entries named cpu followed by digits, which excludes entries such as cpufreq; if
     * listing fails (for instance listFiles returns null and length throws), the count stays at 1.
     */
    private final int getCpuCores() {
        int cpuNum = 1;
        try {
            class CpuFilter implements FileFilter {

                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }

            }

            //取得CPU核心数
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            cpuNum = files.length;
        }
        catch (Exception e) {

        }
        return cpuNum; //取得CPU核心数
    }

    /**
     * Returns -1 if the core's directory is missing, 0 if the requested file is missing or
     * unreadable, otherwise its first line in MHz; asking for the min or max path also stores the
     * result in minSpeedVal or maxSpeedVal.
     */
    private final float getCpuFreq(int cpuNum, String cpuFreq) {
        String cpuFolder = "/sys/devices/system/cpu/cpu";
        String cpuCurPath = cpuFolder + cpuNum;
        String cpuNumData = cpuCurPath + cpuFreq;
        int val = 0;
        float ret = 0f;
        try {
            File file = new File(cpuCurPath);
            if (!file.exists())
                return -1f;

            file = new File(cpuNumData);
            if (!file.exists())
                return 0f;

            //一次性读取
            BufferedReader reader = null;
            try {
                FileReader fReader = new FileReader(file);

                reader = new BufferedReader(fReader, 100);
                String line = reader.readLine();
                // Converts kHz to MHz with truncation: 1800000 becomes 1800.
                val = (int) (Integer.parseInt(line) * 0.001);
            }
            finally {
                if (null != reader) {
                    reader.close();
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            appHandler.saveErrorLog(null, fnfe);
        }
        catch (IOException ioe) {
            appHandler.saveErrorLog(null, ioe);
        }

        // A caught read error leaves val at 0, so a failed read of the max path also sets
        // maxSpeedVal to 0.
        if (cpuFreq.contains(cpuMin)) {
            minSpeedVal = val;
            ret = minSpeedVal;
        }
        else if (cpuFreq.contains(cpuMax)) {
            maxSpeedVal = val;
            ret = maxSpeedVal;
        }
        else {
            ret = val;
        }
        return ret;
    }

    /**
     * Returns the share of busy time since this core's previous call, from 0 to 100; the first
     * call compares against the zero seeds, so it reports the average since boot.
     */
    private final float getCpuUsage(int core) {
        try {
            BufferedReader bf = new BufferedReader(new FileReader("/proc/stat"));
            bf.mark(10);

            String loadLine;
            // /proc/stat lists online cores only, so the core's own "cpu<core>" line is looked up
            // by name rather than by its position.
            do {
                loadLine = bf.readLine();
            } while (loadLine != null && !loadLine.startsWith("cpu" + core + " "));
            bf.close();
            if (loadLine == null) {
                return 0f;
            }

            String[] loadArray = loadLine.split("\\s+");

            // Busy is the user, nice and system columns; total adds idle, iowait, irq and softirq
            // (columns 4 to 7). Example: a busy delta of 30 over a total delta of 120 gives 25%.
            long currentBusyUsage = Long.parseLong(loadArray[1]) + Long.parseLong(loadArray[2])
                    + Long.parseLong(loadArray[3]);
            long currentTotalUsage = Long.parseLong(loadArray[1]) + Long.parseLong(loadArray[2])
                    + Long.parseLong(loadArray[3]) + Long.parseLong(loadArray[4])
                    + Long.parseLong(loadArray[5]) + Long.parseLong(loadArray[6])
                    + Long.parseLong(loadArray[7]);

            long lastBusyUsage = listLastBusyUsageCpu.get(core).get(1);
            long lastTotalUsage = listLastTotalUsageCpu.get(core).get(1);

            long point = currentBusyUsage - lastBusyUsage;
            long round = currentTotalUsage - lastTotalUsage;
            // Even with no change, the latest totals replace the oldest so the two-entry window
            // stays aligned; a zero total delta would otherwise yield an infinite or NaN
            // percentage.
            if (point == 0 || round == 0) {
                listLastBusyUsageCpu.get(core).add(currentBusyUsage);
                listLastTotalUsageCpu.get(core).add(currentTotalUsage);
                listLastBusyUsageCpu.get(core).remove(0);
                listLastTotalUsageCpu.get(core).remove(0);
                return 0f;
            }

            listLastBusyUsageCpu.get(core).add(currentBusyUsage);
            listLastTotalUsageCpu.get(core).add(currentTotalUsage);
            listLastBusyUsageCpu.get(core).remove(0);
            listLastTotalUsageCpu.get(core).remove(0);

            return ((float) point / round) * 100;

        }
        catch (IOException ioe) {
            appHandler.saveErrorLog(null, ioe);
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
            appHandler.saveErrorLog(null, aioobe);
        }
        return 0f;
    }

    /**
     * Called from the constructor for its side effect of loading core 0's min and max frequencies;
     * the returned text is not used there.
     */
    private final String getCpuInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("最低: " + getCpuFreq(0, cpuMin));
            sb.append(" - Max: " + getCpuFreq(0, cpuMax));
        }
        catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
        return sb.toString();
    }

    /**
     * Builds one core's chart from its speed history, labelling the y-axis top from maxSpeedVal in
     * GHz to one decimal, so 3200 MHz gives "3.2(GHz)".
     */
    private final LineChart lineChart(final int position) {
        float MaxView = maxSpeedVal / (float) 1000; //MAX 3200 / 1000 = 3.2
        DecimalFormat df = new DecimalFormat("0.0");
        String maxCpuSpeed = df.format(MaxView); //3.2
        String yaxisText = maxCpuSpeed + "(GHz)";

        LineChart lineChart = new LineChart(context,
                listCpuSpeed.get(position), maxSpeedVal, yaxisText, MAX_SEC, false);
        lineChart.setChartLayoutParam(chartWidth, chartHeight);
        lineChart.setTitle("CPU" + (position + 1));
        // Click: if the resize handles are showing, hide them and resume updates; otherwise toggle
        // between running and paused.
        lineChart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (imgResize != null) {
                    removeResizeImg();//删除四角在中间的图标

                    isChartRunning = true;
                    startRunnable(cpuRunnable, 0);
                }
                else {
                    if (isChartRunning) {
                        isChartRunning = false;
                        stopRunnable(cpuRunnable);
                    }
                    else {
                        isChartRunning = true;
                        startRunnable(cpuRunnable, 0);
                    }
                }
            }
        });
        // Long click toggles the resize handles; addResizeImg and removeResizeImg also pause and
        // resume sampling.
        lineChart.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                //STOP
                if (imgResize == null) {
                    addResizeImg();//四角显示图标
                }
                else {
                    removeResizeImg();//删除图标
                }
                return true;
            }
        });
        return lineChart;
    }

    /**
     * A 5 dp high spacer placed between consecutive core charts.
     */
    private final View paddingView() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, util.dpToPx(context, 5));
        setLayoutParams(lp);
        View vi = new View(context);
        vi.setLayoutParams(lp);
        return vi;
    }

    /**
     * Samples every core once per run and reschedules itself after one second until stopRunnable
     * cancels it.
     */
    private final Runnable cpuRunnable = new Runnable() {

        @Override
        public void run() {
            int core = 0;
            // Spacers are children too, so core advances only on LineChart children, keeping chart
            // i paired with cpu i.
            for (int i = 0; i < lytLineChart.getChildCount(); i++) {
                View v = lytLineChart.getChildAt(i);
                if (v instanceof LineChart) {
                    LineChart lineChart = (LineChart) v;
                    float val = getCpuFreq(core, cpuCur);
                    Float cpuLoad = getCpuUsage(core);
                    // A missing core leaves its load history unshifted, but its -1 frequency is
                    // still appended to the speed history below.
                    if (val == CPU_NOT_FOUND) {
                        lineChart.setText("");
                    }
                    else if (val == CPU_OFF) {
                        // An offline core has 0 recorded as its load so its load window still
                        // shifts by one.
                        lineChart.setText("关闭\n0%");
                        listCpuLoad.get(core).add(0f);
                        listCpuLoad.get(core).remove(0);
                    }
                    else {
                        lineChart.setText(
                                val + " mhz\n" + cpuLoad.shortValue() + "%");
                        listCpuLoad.get(core).add(cpuLoad);
                        listCpuLoad.get(core).remove(0);
                    }

                    listCpuSpeed.get(core).add(val);
                    listCpuSpeed.get(core).remove(0);

                    // The colour is chosen on each sample from the current frequency against 85%
                    // of maxSpeedVal.
                    if (val > maxSpeedVal * ALERT_VAL)
                        lineChart.setLineColor(Color.RED, Color.TRANSPARENT);
                    else
                        lineChart.setLineColor(Color.BLUE, Color.TRANSPARENT);

                    lineChart.addSecondaryAxis(listCpuLoad.get(core), MAX_LOAD, "100%",
                                               Color.parseColor("#" + CHART_LINE_GREEN));

                    lineChart.updateGraph(listCpuSpeed.get(core)); //更新图表
                    core++;
                }
            }
            startRunnable(cpuRunnable, 1000); //1秒更新一次
        }
    };

    /**
     * Shows the resize handles and, if they were added, pauses sampling while the user resizes.
     */
    @Override
    public final boolean addResizeImg() {
        if (super.addResizeImg()) {
            stopRunnable(cpuRunnable); //关闭线程
            return true;
        }
        return false;
    }

    /**
     * A collapsed window does not sample.
     */
    @Override
    public final void autoCollapse() {
        super.autoCollapse();
        stopRunnable(cpuRunnable); //关闭线程
    }

    @Override
    public final void autoExpand() {
        super.autoExpand();
        //取得变量
        startRunnable(cpuRunnable, 0); //马上动作
    }

    @Override
    public final void loadSettings() {
        super.loadSettings();

        MAX_SEC = prefs.getInt("eTextCpuChartTime", 30); //默认显示30格
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setCallback(this);
        setupWidgetLayout(this, CPU_CORES, R.id.txtCpuChartTitle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Stopped before detaching so no further sample is scheduled for the removed charts.
        stopRunnable(cpuRunnable); //关闭线程

        super.onDetachedFromWindow();
    }

    @Override
    public final void onResizeWidget(MotionEvent event) {
        super.onResizeWidget(event);

        // Only the end of the drag matters: on ACTION_UP each chart takes the new chartWidth and
        // chartHeight.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < lytLineChart.getChildCount(); i++) {
                    View v = lytLineChart.getChildAt(i);
                    if (v instanceof LineChart) {
                        LineChart lineChart = (LineChart) v;
                        lineChart.setChartLayoutParam(chartWidth, chartHeight);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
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
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }

    @Override
    public final boolean removeResizeImg() {
        if (super.removeResizeImg()) {
            startRunnable(cpuRunnable, 0); //马上动作
            return true;
        }
        return false;
    }

    @Override
    public final String setClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Builds the per-core histories and charts, restores the saved position, starts sampling, then
     * collapses if isCollapsed is set.
     */
    @Override
    public final void widgetLayoutFinished() {
        lytLineChart = (LinearLayout) findViewById(R.id.lytCpuChart);

        for (int i = 0; i < CPU_CORES; i++) {
            listCpuSpeed.add(new ArrayList<Float>());
            listCpuLoad.add(new ArrayList<Float>());
            listLastBusyUsageCpu.add(new ArrayList<Long>());
            // Two zero seeds per core for the previous and latest /proc/stat totals that
            // getCpuUsage compares against.
            listLastBusyUsageCpu.get(i).add(0L);
            listLastBusyUsageCpu.get(i).add(0L);
            listLastTotalUsageCpu.add(new ArrayList<Long>());
            listLastTotalUsageCpu.get(i).add(0L);
            listLastTotalUsageCpu.get(i).add(0L);
            // Pre-filled with MAX_SEC zeros so each chart starts at full width and every
            // add/remove(0) pair keeps the length fixed.
            for (int x = 0; x < MAX_SEC; x++) {
                listCpuSpeed.get(i).add(0f);
                listCpuLoad.get(i).add(0f);
            }

            lytLineChart.addView(lineChart(i));
            // Spacers go only between charts, with none after the last.
            if (i < CPU_CORES - 1)
                lytLineChart.addView(paddingView());
        }

        loadPosition(); //load存储过的值

        startRunnable(cpuRunnable, 0); //马上动作

        if (isCollapsed)
            autoCollapse(); //默认为缩小
    }
}
