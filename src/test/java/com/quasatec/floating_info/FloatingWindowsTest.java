/*
 * Exercises each window kind through FloatingServiceTest's helpers, feeding values into shadow
 * system services and moving the main looper clock so the windows' timed refreshes run. Touches go
 * straight to the window views, and chart samples and colours are read through reflection on
 * LineChart's private fields. Each test alternates input, seconds() and checks; a read made before
 * seconds() still shows the previous tick.
 */
package com.quasatec.floating_info;

import static com.quasatec.floating_info.FloatingServiceTest.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Every window's open and close, collapse, slots and position, figures and charts, through the service. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowsTest {

	static void seconds(double s) {
		// Moves the looper clock forward and runs each task that falls due; for example, 0.5 gives
		// 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (s * 1000)));
	}

	static void touch(View v, int action, float x, float y) {
		// Both the down time and the event time are 0, the coordinates are in the view's own
		// frame, and each call obtains a fresh event.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(FloatingWindow w) {
		// Down and up at one point with no move between them, so the window takes it as a tap, not
		// a drag; two taps in a row make the double tap in the first test.
		touch(w, ACTION_DOWN, 24, 50);
		touch(w, ACTION_UP, 24, 50);
	}

	static String text(View w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	static LineChart chart(FloatingWindow w, int i) {
		// In the CPU chart window each core takes two children, so core i's chart is at 2 * i, and
		// the Net chart's up and down charts are at 0 and 2.
		return (LineChart) w.lytLineChart.getChildAt(i);
	}

	/** The samples a chart plots. */
	@SuppressWarnings("unchecked")
	static List<Float> samples(LineChart chart) throws Exception {
		// Returns the chart's own list object, so a list fetched once keeps showing later samples.
		java.lang.reflect.Field f = LineChart.class.getDeclaredField("listDataPri");
		f.setAccessible(true);
		return (List<Float>) f.get(chart);
	}

	/** The colours of a chart's level (primary) and temperature (secondary) lines. */
	static List<Integer> lineColors(LineChart chart) throws Exception {
		java.lang.reflect.Field pri = LineChart.class.getDeclaredField("lineColorPri"), sec = LineChart.class.getDeclaredField("lineColorSec");
		pri.setAccessible(true);
		sec.setAccessible(true);
		return List.of(pri.getInt(chart), sec.getInt(chart));
	}

	static void memory(Context context, long total, long avail) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = total;
		mi.availMem = avail;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}

	static void traffic(int tx, int rx, int mobileTx) {
		// These are running totals and the windows show the change between ticks, so each later
		// call must pass the earlier totals plus the new bytes.
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
	}

	static void battery(Context context, int level, int tenthsOfDegree) {
		// The broadcast is sticky, so a receiver registered later still gets it; temperature is in
		// tenths, so 455 means 45.5 degrees.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
	}

	@Test
	public void eachStartOpensItsWindowAndItsCloseRemovesIt() throws Exception {
		FloatingService service = start();
		// The names are read in pairs of broadcast suffix and window-class suffix; for example,
		// START_BTTY_CHART opens FloatingWindowBatteryChart.
		String[] types = ("SHORTCUT Shortcuts RECENT RecentApps BS BS BTTY Battery CPU Cpu NET Net RAM Ram BTTY_CHART BatteryChart"
				+ " CPU_CHART CpuChart NET_CHART NetChart RAM_CHART RamChart").split(" ");
		for (int i = 0; i < types.length; i += 2) {
			String name = "FloatingWindow" + types[i + 1];
			send("START_" + types[i]);
			assertTrue(name, shown(service).contains(name));
			window(service, name).imgClose.performClick();
			idle();
			assertFalse(name, shown(service).contains(name));
		}

		// A double tap on the block screen window blocks the whole screen and the navigation bar,
		send("START_BS");
		// A single tap right after START_BS gives no blocking; only the second tap, with 0.5 s
		// then passing, brings up the full-screen and navigation windows.
		tap(window(service, "FloatingWindowBS"));
		tap(window(service, "FloatingWindowBS"));
		seconds(0.5);
		assertTrue(shown(service).containsAll(List.of("FloatingWindowBS", "FloatingWindowBSFull", "FloatingWindowBSNavi")));
		// and sliding the unlock thumb to the end of its track unblocks.
		FloatingWindow full = window(service, "FloatingWindowBSFull");
		// The thumb is child 2 of the last child of the full-screen window, so a change to that
		// layout breaks this lookup.
		View thumb = ((ViewGroup) full.getChildAt(full.getChildCount() - 1)).getChildAt(2);
		touch(thumb, ACTION_DOWN, 5, 5);
		touch(thumb, ACTION_MOVE, full.getDisplayWidth(), 5);
		touch(thumb, ACTION_UP, full.getDisplayWidth(), 5);
		idle();
		assertEquals(List.of("FloatingWindowBS"), shown(service));
	}

	@Test
	public void windowsCollapseToTheEdgeInTheirOwnSlotAndKeepPosition() throws Exception {
		FloatingService service = start("FloatingWindowBattery", "FloatingWindowRam");
		SharedPreferences prefs = service.getSharedPreferences(P + "Pref", 0);
		FloatingWindow btty = window(service, "FloatingWindowBattery"), ram = window(service, "FloatingWindowRam");

		// Dragged, then tapped: the window collapses to the right edge; a tap expands it where it was.
		touch(btty, ACTION_DOWN, 24, 50);
		// A move from (24, 50) to (124, 250) is 100 by 200 pixels; the saved 100, 200 shows the
		// window started at 0, 0.
		touch(btty, ACTION_MOVE, 124, 250);
		touch(btty, ACTION_UP, 124, 250);
		assertEquals(100, prefs.getInt("FloatingWindowBatteryX", -1));
		assertEquals(200, prefs.getInt("FloatingWindowBatteryY", -1));
		seconds(0.5);
		tap(btty);
		seconds(0.5);
		assertTrue(btty.imgExpand.isShown() && !btty.lytMain.isShown());
		// The collapsed x is the display width minus 36 dp; for example, 1080 px at density 3.0
		// gives 1080 - 108 = 972.
		assertEquals(btty.getDisplayWidth() - new C().dpToPx(service, 36), btty.windowPr.x);
		assertTrue(prefs.getBoolean("FloatingWindowBatteryisCollapsed", false));
		tap(btty);
		seconds(0.5);
		assertTrue(btty.lytMain.isShown());
		assertEquals(100, btty.windowPr.x);
		assertEquals(200, btty.windowPr.y);

		// Collapsed, the two windows sit in different slots.
		send("EXPAND_COLLAPSE_WINDOWS");
		// Collapsing both windows at once gives each its own slot y, stored under its name plus
		// ",autoCollapseY".
		int bttyY = btty.windowPr.y, ramY = ram.windowPr.y;
		assertNotEquals(bttyY, ramY);
		assertEquals(ramY, prefs.getInt("FloatingWindowRam,autoCollapseY", -1));

		// Dragging the RAM icon onto the battery's slot moves the battery icon to the RAM's old slot.
		float x = ram.getDisplayWidth() - 5;
		touch(ram, ACTION_DOWN, x, 100);
		touch(ram, ACTION_MOVE, x, 101 + bttyY);
		touch(ram, ACTION_UP, x, 101 + bttyY);
		idle();
		assertEquals(bttyY, ram.windowPr.y);
		assertEquals(ramY, btty.windowPr.y);

		// Reopened, the windows come back collapsed in their slots and expand to the saved position.
		send("RESTART_WINDOWS");
		// Both the swapped slots and the expanded position 100, 200 survive the restart, so both
		// must be saved.
		btty = window(service, "FloatingWindowBattery");
		assertTrue(btty.imgExpand.isShown());
		assertEquals(ramY, btty.windowPr.y);
		assertEquals(bttyY, window(service, "FloatingWindowRam").windowPr.y);
		send("EXPAND_COLLAPSE_WINDOWS");
		assertEquals(100, btty.windowPr.x);
		assertEquals(200, btty.windowPr.y);
	}

	@Test
	public void windowsShowFiguresFromTheirSources() throws Exception {
		FloatingService service = start();
		Context app = service.getApplicationContext();
		// Level 12 is low and 455 tenths is hot, so both texts start red; the temperature shows as
		// 45, with the tenth dropped.
		battery(app, 12, 455);
		// 4 GiB total and 300 MiB free: 300 / 4096 is about 7.3%, under the 10% limit, so Free is
		// red.
		memory(app, 4L << 30, 300L << 20);
		traffic(1000, 2000, 0);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		for (String w : "BTTY CPU NET RAM BTTY_CHART CPU_CHART NET_CHART RAM_CHART".split(" ")) send("START_" + w);
		seconds(0.1);

		// Battery: level and temperature, blinking red while low (<= 15%) and hot (> 42 degrees).
		FloatingWindow btty = window(service, "FloatingWindowBattery");
		TextView lvl = (TextView) btty.findViewById(R.id.txtBttyLvl), temp = (TextView) btty.findViewById(R.id.txtBttyTemp);
		assertEquals("Level: 12%", lvl.getText().toString());
		assertEquals("Temp.: 45°", temp.getText().toString());
		assertEquals(Color.RED, lvl.getCurrentTextColor());
		assertEquals(Color.RED, temp.getCurrentTextColor());
		seconds(1);
		assertEquals(Color.WHITE, lvl.getCurrentTextColor());
		LineChart bttyChart = chart(window(service, "FloatingWindowBatteryChart"), 0);
		assertEquals(List.of(Color.RED, Color.RED), lineColors(bttyChart));
		// 80% and 300 tenths are inside both limits, so after the next tick the texts stay white
		// and the chart lines turn blue and green.
		battery(app, 80, 300);
		seconds(1.1);
		assertEquals("Level: 80%", lvl.getText().toString());
		assertEquals(Color.WHITE, lvl.getCurrentTextColor());
		assertEquals(Color.WHITE, temp.getCurrentTextColor());
		assertEquals("Level: 80%\nTemp.: 30°", bttyChart.getText().toString());
		assertEquals(List.of(Color.BLUE, Color.GREEN), lineColors(bttyChart));

		// RAM: total and free from ActivityManager, blinking under 10% free.
		String total = Formatter.formatFileSize(app, 4L << 30), free = Formatter.formatFileSize(app, 300L << 20);
		FloatingWindow ram = window(service, "FloatingWindowRam");
		assertEquals("Total: " + total, text(ram, R.id.txtRamTotal));
		assertEquals("Free: " + free, text(ram, R.id.txtRamFree));
		assertEquals(Color.RED, ((TextView) ram.findViewById(R.id.txtRamFree)).getCurrentTextColor());
		assertEquals("Free: " + free + "\nTotal: " + total, chart(window(service, "FloatingWindowRamChart"), 0).getText().toString());

		// Network: per-second deltas of TrafficStats, on Wi-Fi, then on mobile data.
		traffic(1000 + 1536, 2000 + 500, 0);
		// 1536 bytes sent and 500 received over one second show as 1536 / 1024 = 1.5 kb/s and 500
		// b/s.
		seconds(1);
		FloatingWindow net = window(service, "FloatingWindowNet"), netChart = window(service, "FloatingWindowNetChart");
		assertEquals("WiFiUp :", text(net, R.id.txtUpLabel));
		assertEquals("1.5 kb/s", text(net, R.id.txtUp));
		assertEquals("500 b/s", text(net, R.id.txtDown));
		assertEquals("1.5 kb/s", chart(netChart, 0).getText().toString());
		assertEquals("500 b/s", chart(netChart, 2).getText().toString());
		// 2048 more bytes sent, all counted as mobile, and none received: up shows 2048 / 1024 = 2
		// kb/s, down shows 0, and the label changes.
		traffic(2536 + 2048, 2500, 2048);
		seconds(1);
		assertEquals("LocalUp :", text(net, R.id.txtUpLabel));
		assertEquals("2 kb/s", text(net, R.id.txtUp));
		assertEquals("0", text(net, R.id.txtDown));

		// CPU: a row and a chart per cpuN of /sys, with its frequency ("关闭", off, without a cpufreq
		// file) and its load from /proc/stat. The host's own files: they cannot be given here.
		int cores = new File("/sys/devices/system/cpu/").list((d, n) -> n.matches("cpu[0-9]+")).length;
		// Only names of cpu followed by digits are counted, so directories such as cpufreq do not
		// add rows.
		FloatingWindow cpu = window(service, "FloatingWindowCpu"), cpuChart = window(service, "FloatingWindowCpuChart");
		LinearLayout speeds = (LinearLayout) cpu.findViewById(R.id.lytCpuSpeed), loads = (LinearLayout) cpu.findViewById(R.id.lytCpuLoad);
		assertEquals(cores, speeds.getChildCount());
		for (int i = 0; i < cores; i++) {
			String mhz = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq").exists() ? "[0-9]+" : "关闭";
			// replace turns "[0-9]+" into "[0-9]+ mhz", which matches text such as "1800 mhz"; the
			// off text has no + and stays as it is.
			assertTrue(((TextView) speeds.getChildAt(i)).getText().toString().matches(mhz.replace("+", "+ mhz")));
			assertTrue(((TextView) loads.getChildAt(i)).getText().toString().matches("[0-9]+%"));
			// In the chart text the frequency carries one decimal, as in "1800.0 mhz", with the
			// load on a second line.
			assertTrue(chart(cpuChart, 2 * i).getText().toString().matches(mhz.replace("+", "+\\.0 mhz") + "\n[0-9]+%"));
		}
		// Each tick closes /proc/stat again, so the open files do not grow with the ticks.
		int open = new File("/proc/self/fd").list().length;
		// Twenty seconds of ticks may add fewer than 10 open descriptors per core before the check
		// fails.
		seconds(20);
		assertTrue(new File("/proc/self/fd").list().length < open + 10 * cores);
	}

	@Test
	public void chartsSampleEachSecondPauseOnTapAndKeepResizedSpans() throws Exception {
		FloatingService service = start();
		memory(service, 4L << 30, 1L << 30);
		send("START_RAM_CHART");
		seconds(0.1);
		FloatingWindow w = window(service, "FloatingWindowRamChart");
		LineChart chart = chart(w, 0);
		List<Float> s = samples(chart);
		// The 30 samples run oldest to newest, so index 29 is the latest; after one more second at
		// 2 GiB free, index 28 holds the earlier 1 GiB.
		assertEquals(30, s.size());
		assertEquals(1L << 30, s.get(29), 1);
		memory(service, 4L << 30, 2L << 30);
		seconds(1);
		assertEquals(2L << 30, s.get(29), 1);
		assertEquals(1L << 30, s.get(28), 1);

		// A click pauses sampling, so after two seconds the last sample is still 2 GiB; the next
		// click resumes it, and 0.1 s is then enough to read 3 GiB.
		chart.performClick();
		memory(service, 4L << 30, 3L << 30);
		seconds(2);
		assertEquals("paused", 2L << 30, s.get(29), 1);
		chart.performClick();
		seconds(0.1);
		assertEquals(3L << 30, s.get(29), 1);

		// A long press shows the resize handle; dragging it stores the size in widget spans.
		chart.performLongClick();
		// The handle moves 80 px right and 80 px down; the expected spans are the default 4 by 2
		// layout size plus 80 px, converted back to spans through C.
		touch(w.imgResize, ACTION_DOWN, 100, 100);
		touch(w.imgResize, ACTION_MOVE, 180, 180);
		touch(w.imgResize, ACTION_UP, 180, 180);
		SharedPreferences prefs = service.getSharedPreferences(P + "Pref", 0);
		C c = new C();
		int spanX = prefs.getInt("FloatingWindowRamChartresizeSpanX", -1), spanY = prefs.getInt("FloatingWindowRamChartresizeSpanY", -1);
		assertEquals(c.getWidgetSpanWidth(service, c.getLayoutWidgetWidth(service, 4) + 80), spanX);
		assertEquals(c.getWidgetSpanHeight(service, c.getLayoutWidgetHeight(service, 2) + 80), spanY);
		chart.performClick();
		assertNull(w.imgResize);

		send("RESTART_WINDOWS");
		w = window(service, "FloatingWindowRamChart");
		// After a restart the window and its first chart are laid out at the pixel size of the
		// stored spans.
		assertEquals(c.getLayoutWidgetWidth(service, spanX), w.lytMain.getWidth());
		assertEquals(c.getLayoutWidgetHeight(service, spanY), w.lytMain.getHeight());
		assertEquals(c.getLayoutWidgetWidth(service, spanX), chart(w, 0).getWidth());
	}
}
