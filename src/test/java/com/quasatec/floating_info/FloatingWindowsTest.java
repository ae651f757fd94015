package com.quasatec.floating_info;

import static com.quasatec.floating_info.FloatingServiceTest.P;
import static com.quasatec.floating_info.FloatingServiceTest.send;
import static com.quasatec.floating_info.FloatingServiceTest.shown;
import static com.quasatec.floating_info.FloatingServiceTest.start;
import static com.quasatec.floating_info.FloatingServiceTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.List;

/** Jobs W2 (open and close), W3 (collapse, slots, position) and W4 (figures), through the service. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowsTest {

	static void seconds(double s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (s * 1000)));
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(FloatingWindow w) {
		touch(w, MotionEvent.ACTION_DOWN, 24, 50);
		touch(w, MotionEvent.ACTION_UP, 24, 50);
		seconds(0.5);
	}

	static String text(FloatingWindow w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	@Test
	public void eachStartOpensItsWindowAndItsCloseRemovesIt() {
		FloatingService service = start();
		String[] types = { "SHORTCUT", "Shortcuts", "RECENT", "RecentApps", "BS", "BS", "BTTY", "Battery",
				"CPU", "Cpu", "NET", "Net", "RAM", "Ram", "BTTY_CHART", "BatteryChart", "CPU_CHART", "CpuChart",
				"NET_CHART", "NetChart", "RAM_CHART", "RamChart" };
		for (int i = 0; i < types.length; i += 2) {
			String name = "FloatingWindow" + types[i + 1];
			send("START_" + types[i]);
			assertTrue(name, shown(service).contains(name));
			window(service, name).imgClose.performClick();
			FloatingServiceTest.idle();
			assertFalse(name, shown(service).contains(name));
		}

		// A double tap on the block screen window blocks the whole screen and the navigation bar.
		send("START_BS");
		FloatingWindow bs = window(service, "FloatingWindowBS");
		touch(bs, MotionEvent.ACTION_DOWN, 24, 50);
		touch(bs, MotionEvent.ACTION_UP, 24, 50);
		touch(bs, MotionEvent.ACTION_DOWN, 24, 50);
		touch(bs, MotionEvent.ACTION_UP, 24, 50);
		seconds(0.5);
		assertTrue(shown(service).containsAll(List.of("FloatingWindowBSFull", "FloatingWindowBSNavi")));
		// Sliding the unlock thumb to the end of its track unblocks.
		FloatingWindow full = window(service, "FloatingWindowBSFull");
		ViewGroup lock = (ViewGroup) full.getChildAt(full.getChildCount() - 1);
		View thumb = lock.getChildAt(2);
		touch(thumb, MotionEvent.ACTION_DOWN, 5, 5);
		touch(thumb, MotionEvent.ACTION_MOVE, full.getDisplayWidth(), 5);
		touch(thumb, MotionEvent.ACTION_UP, full.getDisplayWidth(), 5);
		FloatingServiceTest.idle();
		assertFalse(shown(service).contains("FloatingWindowBSFull"));
		assertFalse(shown(service).contains("FloatingWindowBSNavi"));
		assertTrue(shown(service).contains("FloatingWindowBS"));
	}

	@Test
	public void windowsCollapseToTheEdgeInTheirOwnSlotAndKeepPosition() {
		FloatingService service = start("FloatingWindowBattery", "FloatingWindowRam");
		SharedPreferences prefs = service.getSharedPreferences(P + "Pref", 0);
		C c = new C();
		FloatingWindow btty = window(service, "FloatingWindowBattery");

		// Drag, then tap: the window collapses to the right edge and a tap expands it where it was.
		touch(btty, MotionEvent.ACTION_DOWN, 24, 50);
		touch(btty, MotionEvent.ACTION_MOVE, 124, 250);
		touch(btty, MotionEvent.ACTION_UP, 124, 250);
		assertEquals(100, prefs.getInt("FloatingWindowBatteryX", -1));
		assertEquals(200, prefs.getInt("FloatingWindowBatteryY", -1));
		seconds(0.5);
		tap(btty);
		assertTrue(btty.imgExpand.isShown());
		assertFalse(btty.lytMain.isShown());
		assertEquals(btty.getDisplayWidth() - c.dpToPx(service, 36), btty.windowPr.x);
		assertTrue(prefs.getBoolean("FloatingWindowBatteryisCollapsed", false));
		tap(btty);
		assertTrue(btty.lytMain.isShown());
		assertEquals(100, btty.windowPr.x);
		assertEquals(200, btty.windowPr.y);

		// Collapsed, the two windows sit in different slots.
		send("EXPAND_COLLAPSE_WINDOWS");
		FloatingWindow ram = window(service, "FloatingWindowRam");
		int bttyY = btty.windowPr.y, ramY = ram.windowPr.y;
		assertTrue(bttyY != ramY);
		assertEquals(bttyY, prefs.getInt("FloatingWindowBattery,autoCollapseY", -1));
		assertEquals(ramY, prefs.getInt("FloatingWindowRam,autoCollapseY", -1));

		// Dragging the RAM icon onto the battery's slot moves the battery icon to the RAM's old slot.
		float x = ram.getDisplayWidth() - 5;
		touch(ram, MotionEvent.ACTION_DOWN, x, 100);
		touch(ram, MotionEvent.ACTION_MOVE, x, 100 + bttyY + 1);
		touch(ram, MotionEvent.ACTION_UP, x, 100 + bttyY + 1);
		FloatingServiceTest.idle();
		assertEquals(bttyY, ram.windowPr.y);
		assertEquals(ramY, btty.windowPr.y);
		assertEquals(ramY, prefs.getInt("FloatingWindowBattery,autoCollapseY", -1));

		// Reopened windows come back collapsed in their slots, and expand to the saved position.
		send("RESTART_WINDOWS");
		btty = window(service, "FloatingWindowBattery");
		assertTrue(btty.imgExpand.isShown());
		assertEquals(ramY, btty.windowPr.y);
		assertEquals(bttyY, window(service, "FloatingWindowRam").windowPr.y);
		send("EXPAND_COLLAPSE_WINDOWS");
		assertTrue(btty.lytMain.isShown());
		assertEquals(100, btty.windowPr.x);
		assertEquals(200, btty.windowPr.y);
	}
}
