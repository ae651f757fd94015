/*
 * Shows a floating window listing each CPU core's current frequency and load, headed by core 0's
 * minimum and maximum frequency. The constructor counts cores from sysfs and adds one TextView per
 * core to three column layouts, so child i of each column belongs to core i. cpuRunnable refreshes
 * every core once per second, reading its scaling frequency from sysfs and its load from
 * /proc/stat. Load is measured against the previous counters kept in shared preferences.
 * Collapsing or detaching stops the refresh and expanding restarts it, and a short tap toggles
 * between collapsed and expanded.
 */
package com.quasatec.floating_info;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class FloatingWindowCpu extends FloatingWindow {
    
    /** Variables */
    private int CPU_CORES = 0;
    
    /**
     * Paths below each /sys/devices/system/cpu/cpuN directory; getCpuFreq also uses them to choose
     * the text format.
     */
    private static final String cpuMax = "/cpufreq/cpuinfo_max_freq";
    private static final String cpuCur = "/cpufreq/scaling_cur_freq";
    private static final String cpuMin = "/cpufreq/cpuinfo_min_freq";
    
    /**
     * Id bases for the per-core TextViews: core i gets base plus i, so core 2's speed view is
     * -1998; the ranges stay apart while there are fewer than 1000 cores.
     */
    private static final int ID_CPU_LABEL = -1000;
    private static final int ID_CPU_SPEED = -2000;
    private static final int ID_CPU_LOAD = -3000;
    
    
    
    /** < UI Components > --------------------------------------------- */
    private LinearLayout lytCpuLabel;
    private LinearLayout lytCpuSpeed;
    private LinearLayout lytCpuLoad;
    
    private TextView txtCpuMinMax;
    
    
    
    /** < Class Constructor > ----------------------------- */
    public FloatingWindowCpu(Context context, WindowManager windowManager) {
        super(context, windowManager,
              R.layout.layout_cpu, R.id.lytMainCpu, R.drawable.app_icon_cpu_tab,
              C.STOP_CPU);
        // The header shows only core 0's range.
        txtCpuMinMax = (TextView) findViewById(R.id.txtCpuMinMax);
        txtCpuMinMax.setText(getCpuInfo());
        
        lytCpuLabel = (LinearLayout) findViewById(R.id.lytCpuLabel);
        lytCpuSpeed = (LinearLayout) findViewById(R.id.lytCpuSpeed);
        lytCpuLoad = (LinearLayout) findViewById(R.id.lytCpuLoad);
        CPU_CORES = getCpuCores();
        // Each pass adds to all three columns so a core's label, speed and load share child index
        // i.
        for (int i = 0; i < CPU_CORES; i ++) {
            lytCpuLabel.addView(txtDetail("CPU" + (i + 1) + ": ", i + ID_CPU_LABEL));
            lytCpuSpeed.addView(txtDetail("", i + ID_CPU_SPEED));
            lytCpuLoad.addView(txtDetail("", i + ID_CPU_LOAD));
        }
    }
    
    
    
    /** < Class Methods >-------------------------------------------- */
    private final int getCpuCores() {
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Matches names such as cpu0 or cpu12 but not cpufreq or cpuidle, so only
                    // per-core directories are counted.
                    if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }      
            }
            
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null when the directory cannot be read, and the resulting
            // exception falls back to 1 core; no matches gives 0.
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }
    
    private final String getCpuFreq(int index, String file) {
        FileReader fr;
        int systemInfo = 0;
        
        try {
            // A core with no directory yields an empty string, while a core whose frequency file
            // is missing yields the fixed label below.
            if (!new File("/sys/devices/system/cpu/cpu" + index).exists()) {
                return "";
            }
            
            File freqFile = new File("/sys/devices/system/cpu/cpu" + index + file);
            if (!freqFile.exists()) {
                return "关闭";
            }
            
            fr = new FileReader(freqFile);
            BufferedReader br = new BufferedReader(fr, 100);

            String line = br.readLine();
            // Values are in kHz; scaling by 0.001 and truncating gives MHz, so 1804800 becomes
            // 1804. On a read error systemInfo stays 0 and is still formatted.
            systemInfo = (int) (Integer.parseInt(line) * 0.001);

            if(br != null){ br.close(); }
        } catch (FileNotFoundException e) {
            appHandler.saveErrorLog(null, e);
        } catch (IOException e) {
            appHandler.saveErrorLog(null, e);
        }
        
        // The min file gets a leading label, the max file gets a dash, label and unit suffix, and
        // any other file gets the value with mhz; getCpuInfo joins the first two into one range.
        if (file.contains(cpuMin)) {
            return "最低: " + systemInfo;
        } else if (file.contains(cpuMax)) {
            return " - " + "最高: " + systemInfo + "(mhz)";
        }
        return systemInfo + " mhz";
    }
    
    private final String getCpuInfo() {
        StringBuilder sb = new StringBuilder();
        
        try {
            // Display cpu min range.
            sb.append(getCpuFreq(0, cpuMin));
            
            // Display cpu max range.
            sb.append(getCpuFreq(0, cpuMax));
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e);
        }
        
        return sb.toString();
    }
    
    private final String getCpuUsage(int index) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
            reader.mark(10);
            // /proc/stat lists online cores only, so the core's own "cpu<index>" line is looked up
            // by name rather than by its position.
            String load;
            // Matching cpu, the index and a space keeps cpu1 from stopping at the cpu10 line;
            // reaching the end of the file yields an empty string below.
            do {
                load = reader.readLine();
            } while (load != null && !load.startsWith("cpu" + index + " "));
            reader.close();
            if (load == null) {
                return "";
            }
            
            String[] toks = load.split("\\s+");  // Split on one or more spaces
            
            // busy sums fields 1 to 3 (user, nice, system). total adds idle, iowait, irq and
            // softirq, so the ratio below is busy time over total time.
            long busy = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
            long total = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                      + Long.parseLong(toks[4]) + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                      + Long.parseLong(toks[7]);
            
            // The previous busy sum is stored under the lastIdleUsageCpu key; on the first call
            // both are 0, so the result is the average since boot.
            long lastBusy = prefs.getLong("lastIdleUsageCpu" + index, 0);
            long lastTotal = prefs.getLong("lastTotalUsageCpu" + index, 0);
            
            // A zero total difference would divide by zero and a zero busy difference means 0%
            // anyway, so the new counters are stored and 0% is returned directly.
            if ((busy - lastBusy) == 0 || (total - lastTotal) == 0) {
                editor.putLong("lastIdleUsageCpu" + index, busy);
                editor.putLong("lastTotalUsageCpu" + index, total);
                editor.commit();
                return "0%";
            }
            // Example: busy rising from 1000 to 1050 while total rises from 5000 to 5200 gives 50
            // / 200 * 100 = 25, shown as 25% after shortValue truncates.
            Float usage = (float) (busy - lastBusy) / (total - lastTotal) * 100;
            // Storing the new counters makes the next call, about a second later from cpuRunnable,
            // measure only that interval.
            editor.putLong("lastIdleUsageCpu" + index, busy);
            editor.putLong("lastTotalUsageCpu" + index, total);
            editor.commit();
            
            return usage.shortValue() + "%";
        } catch (IOException ex) {
            appHandler.saveErrorLog(null, ex);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // A line with fewer than eight fields ends here and yields an empty string.
            appHandler.saveErrorLog(null, aioobe);
        }
        return "";
    }
    
    /**
     * Builds one white column cell with 5 dp side padding and 2 dp bottom padding; ids come from
     * the id bases, while cpuRunnable finds the cells by child index.
     */
    private final TextView txtDetail(String text, int id) {
        LinearLayout.LayoutParams params;
        TextView textView;
        
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                               LinearLayout.LayoutParams.WRAP_CONTENT);
        
        textView = new TextView(context);
        textView.setId(id);
        textView.setLayoutParams(params);
        textView.setPadding(util.dpToPx(context, 5), 0, util.dpToPx(context, 5), util.dpToPx(context, 2));
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        
        return textView;
    }
    
    
    
    /** < Runnables >---------------------------------------- */
    private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs TOUCH_TIMER after a press; only a gesture with at most one counted touch that
            // did not move the window is treated as a tap.
            if (touchCount <= 1 && !isWindowMoved) {
                // If the window is still held nothing toggles; after release a shown expand icon
                // means the window is collapsed, so it expands, otherwise it collapses.
                if (isWindowOnPress) {
                    if (imgExpand.isShown()) {
                        touchCount = 0; return;
                    }
                } else {
                    if (imgExpand.isShown()) {
                        autoExpand();
                    } else {
                        autoCollapse();
                    }
                }
            }
            
            // touchCount is reset so the next gesture counts from zero.
            touchCount = 0;
        }
    };
    
    private final Runnable cpuRunnable = new Runnable() {
        @Override
        public void run() {
            // Each core's frequency and load are refreshed, then the runnable reschedules itself
            // after 1000 ms until stopRunnable is called.
            for (int i = 0; i < CPU_CORES; i ++) {
                ((TextView) lytCpuSpeed.getChildAt(i)).setText(getCpuFreq(i, cpuCur));
                ((TextView) lytCpuLoad.getChildAt(i)).setText(getCpuUsage(i));
            }
            
            startRunnable(cpuRunnable, 1000);
        }
    };
    
    
    
    /** <Overrided methods> */
    @Override
    public final void autoCollapse() {
        super.autoCollapse();
        // A collapsed window stops polling; autoExpand restarts it with no delay.
        stopRunnable(cpuRunnable);
    }

    @Override
    public final void autoExpand() {
        super.autoExpand();
        startRunnable(cpuRunnable, 0);
    }
    
    @Override
    public final void loadSettings() {
        super.loadSettings();
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadPosition();

        // A collapsed window does not poll; autoExpand starts the updates.
        if (isCollapsed) {
            autoCollapse();
        } else {
            startRunnable(cpuRunnable, 0);
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        // Polling stops before the base class detaches.
        stopRunnable(cpuRunnable);
        super.onDetachedFromWindow();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // touchRunnable decides after TOUCH_TIMER whether the press was a tap; returning
                // true consumes the gesture so later events arrive here.
                startRunnable(touchRunnable, TOUCH_TIMER);
                break;
        }
        return true;
    }
    
    @Override
    public final String setClassName() {
        return getClass().getSimpleName();
    }
}
