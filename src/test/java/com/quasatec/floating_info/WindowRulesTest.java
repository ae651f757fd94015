/*
 * Checks the floating windows' placement and appearance against the preferences file the service
 * reads and writes. Keys are preset with commit before the service starts. Windows are then opened
 * by broadcast and moved with synthetic touches, and the stored keys and window layout params are
 * compared. The expected numbers follow the 320x470 portrait screen named below.
 */
package com.quasatec.floating_info;

import static com.quasatec.floating_info.FloatingServiceTest.*;
import static com.quasatec.floating_info.FloatingWindowsTest.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the windows rest on: collapse slots, positions across orientations, settings. */
@RunWith(RobolectricTestRunner.class)
public class WindowRulesTest {

	/**
	 * Same file and mode each time, so test edits and the service's writes meet in one store.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(P + "Pref", 0);
	}

	@Test
	public void aWindowKeepsItsSavedSlotUnlessAWindowOnThatSideHoldsIt() throws Exception {
		// CPU and RAM both saved slot 20, but on opposite sides.
		prefs().edit().putInt("FloatingWindowRam,autoCollapseY", 20).putBoolean("FloatingWindowRam,autoCollapseSide", true)
				.putInt("FloatingWindowCpu,autoCollapseY", 20).putBoolean("FloatingWindowCpu,autoCollapseSide", false).commit();
		start();
		for (String w : "CPU RAM BTTY_CHART BTTY".split(" ")) send("START_" + w);
		assertEquals(20, prefs().getInt("FloatingWindowCpu,autoCollapseY", -1));
		// RAM keeps 20 because CPU holds it on the other side.
		assertEquals("other side", 20, prefs().getInt("FloatingWindowRam,autoCollapseY", -1));
		// The next free slot after 20 is 70 here, and the battery window after it gets 120, so the
		// slots step by 50.
		assertEquals("next free slot", 70, prefs().getInt("FloatingWindowBatteryChart,autoCollapseY", -1));
		assertEquals("not the chart's", 120, prefs().getInt("FloatingWindowBattery,autoCollapseY", -1));
		send("STOP_CPU");
		// Stopping a window removes its slot key, which frees the slot.
		assertFalse(prefs().contains("FloatingWindowCpu,autoCollapseY"));
	}

	@Test
	public void aWindowWithoutASavedSideCollapsesOnTheSideOfTheSetting() throws Exception {
		prefs().edit().putBoolean("rBtnCollapseLeft", true).putBoolean("FloatingWindowCpu,autoCollapseSide", false).commit();
		FloatingService service = start();
		send("START_RAM");
		send("START_CPU");
		send("EXPAND_COLLAPSE_WINDOWS");
		FloatingWindow ram = window(service, "FloatingWindowRam"), cpu = window(service, "FloatingWindowCpu");
		// RAM has no saved side, so it follows rBtnCollapseLeft and collapses to x = 0.
		assertEquals(0, ram.windowPr.x);
		assertEquals("a saved side stays", cpu.getDisplayWidth() - new C().dpToPx(service, 36), cpu.windowPr.x);
	}

	@Test
	public void aWindowReopenedCollapsedReadsNothingUntilItIsExpanded() throws Exception {
		prefs().edit().putBoolean("FloatingWindowCpuisCollapsed", true).commit();
		FloatingWindow cpu = window(start("FloatingWindowCpu"), "FloatingWindowCpu");
		TextView load = (TextView) ((LinearLayout) cpu.findViewById(R.id.lytCpuLoad)).getChildAt(0);
		seconds(2);
		assertTrue(cpu.imgExpand.isShown());
		// The load text stays empty while the window is collapsed; after the tap it reads a number
		// followed by %.
		assertEquals("", load.getText().toString());
		tap(cpu);
		seconds(0.5);
		assertTrue(load.getText().toString().matches("[0-9]+%"));
	}

	@Test
	public void positionsAreStoredInPortraitProportionsAndScaledOnRotation() throws Exception {
		FloatingService service = start("FloatingWindowBattery");
		FloatingWindow w = window(service, "FloatingWindowBattery");
		touch(w, ACTION_DOWN, 24, 50);
		touch(w, ACTION_MOVE, 124, 250);
		touch(w, ACTION_UP, 124, 250);
		// The window lands at the pointer minus the press point: 124 − 24 = 100 and 250 − 50 =
		// 200.
		assertEquals(100, prefs().getInt("FloatingWindowBatteryX", -1));

		// 320x470 turns to 470x320: the service reopens the window at the scaled position.
		RuntimeEnvironment.setQualifiers("+land");
		// Rotation reopens the window, so it is fetched again below.
		service.onConfigurationChanged(service.getResources().getConfiguration());
		idle();
		w = window(service, "FloatingWindowBattery");
		// Integer scaling: 100 × 470 / 320 = 146 and 200 × 320 / 470 = 136.
		assertEquals(100 * 470 / 320, w.windowPr.x);
		assertEquals(200 * 320 / 470, w.windowPr.y);
		touch(w, ACTION_DOWN, 24, 50);
		touch(w, ACTION_MOVE, 259, 210);
		touch(w, ACTION_UP, 259, 210);
		// In landscape the window sits at 259 − 24 = 235, 210 − 50 = 160, stored in portrait
		// proportions: 235 × 320 / 470 = 160 and 160 × 470 / 320 = 235.
		assertEquals(235 * 320 / 470, prefs().getInt("FloatingWindowBatteryX", -1));
		assertEquals(160 * 470 / 320, prefs().getInt("FloatingWindowBatteryY", -1));
		// Swiped to the edge, it collapses; a tap expands it where it was in landscape.
		seconds(0.5);
		touch(w, ACTION_DOWN, 24, 50);
		// x = 465 is near the 470 edge, so the release collapses the window.
		touch(w, ACTION_MOVE, 465, 210);
		touch(w, ACTION_UP, 465, 210);
		seconds(0.5);
		assertTrue(w.imgExpand.isShown());
		tap(w);
		seconds(0.5);
		// Expanding restores the landscape position 235, 160, not the stored portrait values.
		assertEquals(235, w.windowPr.x);
		assertEquals(160, w.windowPr.y);
	}

	@Test
	public void windowsFollowTheirSettings() throws Exception {
		prefs().edit().putInt("sBarWindowOpacity", 2).putInt("sBarCollapsedIconOpacity", 5).putBoolean("cBoxCollapseFullIcon", false)
				.putInt("eTextRamChartTime", 10).putBoolean("cBoxExtraStability", true).commit();
		FloatingService service = start("FloatingWindowRam", "FloatingWindowRamChart");
		assertEquals(Notification.PRIORITY_MAX, shadowOf(service).getLastForegroundNotification().priority);
		FloatingWindow ram = window(service, "FloatingWindowRam");
		// Window opacity setting 2 gives the first gradient colour 0x44333333.
		assertEquals(0x44333333, ((GradientDrawable) ram.lytMain.getBackground()).getColors()[0]);
		// Icon opacity setting 5 gives alpha 0.5.
		assertEquals(0.5f, ram.imgExpand.getAlpha(), 0.01f);
		// With extra stability on, the window type is 2003, the platform's TYPE_SYSTEM_ALERT.
		assertEquals(2003, ram.windowPr.type);
		// A chart time of 10 gives 10 samples.
		assertEquals(10, samples(chart(window(service, "FloatingWindowRamChart"), 0)).size());
		// Without the full icon the collapsed icon hangs half off the edge.
		send("EXPAND_COLLAPSE_WINDOWS");
		// With cBoxCollapseFullIcon off, the collapsed RAM window sits at x = 320 − 27, half off
		// the edge.
		assertEquals(320 - 27, ram.windowPr.x);
	}
}
