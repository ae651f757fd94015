/*
 * Drives FloatingService through broadcasts and reads the results off the shadow WindowManager and
 * the foreground notification. start resets ActivityMain's static instance, seeds the saved-window
 * preferences, then creates and starts the service. send and sendFromOtherApp broadcast and then
 * drain the main looper, so each check sees every receiver's effect. shown and window count only
 * attached views, so a removed window drops out even while the shadow still lists it.
 */
package com.quasatec.floating_info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.quasatec.floating_info.utils.FloatingWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The service and the boot receiver, through FloatingService as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
	/**
	 * This prefix is shared by the app's broadcast actions and its preference file names; for
	 * example, P + "Pref" names the settings file.
	 */
	static final String P = "com.quasatec.floating_info.";

	/**
	 * Saves the windows the service reopens, then starts it as Android would, with ActivityMain
	 * closed (its static instance outlives activities other tests leave resumed).
	 */
	static FloatingService start(String... windows) throws Exception {
		// Clears ActivityMain.instance by reflection so the service sees no open activity; the
		// field name here must match the one in ActivityMain.
		java.lang.reflect.Field main = ActivityMain.class.getDeclaredField("instance");
		main.setAccessible(true);
		main.set(null, null);
		SharedPreferences.Editor saved = RuntimeEnvironment.getApplication().getSharedPreferences(P + "PREF_FLOATING_WINDOWS", 0).edit();
		// Each window name is stored as both the key and the value, the form the service and the
		// boot receiver read back.
		for (String w : windows) saved.putString(w, w);
		saved.commit();
		// Passes flags 0 and start id 1, as Android does on a first start.
		FloatingService service = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	static void idle() {
		// Runs every task already due on the main looper without moving the clock, so delayed
		// tasks stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/** As another installed app, which lacks the app's permission, sends it. */
	static void sendFromOtherApp(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Installs a second package in the shadow PackageManager, so the broadcast goes out from
		// that package's context rather than the app's.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.locker";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(intent);
		idle();
	}

	static void send(String action) {
		send(new Intent(P + action));
	}

	/** The simple class names of the windows attached to the WindowManager. */
	static List<String> shown(Context context) {
		List<String> names = new ArrayList<String>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.isAttachedToWindow()) names.add(v.getClass().getSimpleName());
		}
		return names;
	}

	static FloatingWindow window(Context context, String name) {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.getClass().getSimpleName().equals(name) && v.isAttachedToWindow()) return (FloatingWindow) v;
		}
		return null;
	}

	private static String actions(FloatingService service) {
		String titles = "";
		// A semicolon follows each title, so two actions read as "Close all;Collapse all;".
		for (Notification.Action a : shadowOf(service).getLastForegroundNotification().actions) titles += a.title + ";";
		return titles;
	}

	@Test
	public void serviceReopensSavedWindowsAndObeysItsBroadcasts() throws Exception {
		FloatingService service = start("FloatingWindowBattery", "FloatingWindowRam");
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(2, shown(service).size());
		assertEquals("Close all;Collapse all;", actions(service));

		// Another app can neither open, close nor move a window,
		for (String action : "START_BS_FULL STOP_RAM COLLAPSE_ALL".split(" ")) sendFromOtherApp(new Intent(P + action));
		assertEquals(List.of("FloatingWindowBattery", "FloatingWindowRam"), shown(service).stream().sorted().toList());
		assertFalse(window(service, "FloatingWindowRam").imgExpand.isShown());
		// but the screen locker pauses and resumes them, only with cBoxClockerHide set.
		sendFromOtherApp(new Intent(P + "PAUSE_WINDOWS").putExtra("callFrom", "CLocker"));
		// With callFrom set to CLocker, the pause is ignored while cBoxClockerHide is unset;
		// without callFrom, the same broadcast pauses both windows.
		assertEquals(2, shown(service).size());
		sendFromOtherApp(new Intent(P + "PAUSE_WINDOWS"));
		assertEquals(0, shown(service).size());
		sendFromOtherApp(new Intent(P + "RESUME_WINDOWS").putExtra("callFrom", "CLocker"));
		assertEquals(0, shown(service).size());
		app.getSharedPreferences(P + "Pref", 0).edit().putBoolean("cBoxClockerHide", true).commit();
		sendFromOtherApp(new Intent(P + "RESUME_WINDOWS").putExtra("callFrom", "CLocker"));
		assertEquals(2, shown(service).size());

		// Started again, as ActivityMain does each time it opens: each toggle still acts once.
		service.onStartCommand(new Intent(service, FloatingService.class), 0, 2);
		// Start id 2 mimics a repeated start; each toggle below must still flip exactly once per
		// broadcast.
		send("RESUME_PAUSE_WINDOWS");
		assertEquals(0, shown(service).size());
		assertEquals("Resume all;", actions(service));
		send("RESUME_PAUSE_WINDOWS");
		assertEquals(2, shown(service).size());
		send("EXPAND_COLLAPSE_WINDOWS");
		assertTrue(window(service, "FloatingWindowRam").imgExpand.isShown());
		assertEquals("Close all;Expand all;", actions(service));
		send("EXPAND_COLLAPSE_WINDOWS");
		assertFalse(window(service, "FloatingWindowRam").imgExpand.isShown());

		FloatingWindow before = window(service, "FloatingWindowBattery");
		// A restart must build new window objects, so the old reference must no longer match the
		// window shown.
		send("RESTART_WINDOWS");
		assertEquals(2, shown(service).size());
		assertNotSame(before, window(service, "FloatingWindowBattery"));

		send("SERVICE_NOTICE");
		assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The list activity must receive LIST_APPS_ID 1 in its extras.
		send("LAUNCH_SHORTCUT_LIST");
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(ListInstalledApps.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra(P + "LIST_APPS_ID", -1));

		// STOP_SERVICE stops the service only once no window is open.
		send("STOP_SERVICE");
		assertFalse(shadowOf(service).isStoppedBySelf());
		send("STOP_BTTY");
		send("STOP_RAM");
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(app.getSharedPreferences(P + "PREF_FLOATING_WINDOWS", 0).getAll().isEmpty());
	}

	@Test
	public void bootStartsServiceOnlyWithSavedWindows() {
		Application app = RuntimeEnvironment.getApplication();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric gives each test fresh preferences, so the first boot finds no saved windows
		// and starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		app.getSharedPreferences(P + "PREF_FLOATING_WINDOWS", 0).edit().putString("FloatingWindowCpu", "FloatingWindowCpu").commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
