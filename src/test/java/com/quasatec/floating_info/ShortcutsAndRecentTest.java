package com.quasatec.floating_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import com.quasatec.floating_info.utils.DataShortcut;
import com.quasatec.floating_info.utils.InfoShortcut;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs W5 (shortcuts) and W6 (recent apps), from FloatingService's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsAndRecentTest {
	static final String P = "com.quasatec.floating_info.";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void installApp(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		pm.setApplicationIcon(pkg, new ColorDrawable(label.hashCode()));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	static void assertIcon(String pkg, View view) {
		try {
			assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getApplicationIcon(pkg), ((ImageView) view).getDrawable());
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger on the window's own margin, as the system delivers it; held for the given ms. */
	static void touch(View window, int... holdMs) {
		for (int ms : holdMs) {
			window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 5, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			window.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 40, 5, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
	}

	/** Picks the app with this label from the list the service opened, and closes it as Android does. */
	static void pick(String label) {
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, open.getIntExtra(P + "LIST_APPS_ID", 0));
		ActivityController<ListInstalledApps> list = Robolectric.buildActivity(ListInstalledApps.class, open).setup();
		idle();
		ListView rows = list.get().getListView();
		assertEquals(Arrays.asList("Alpha", "C Floating", "Zulu"), labels(rows));
		shadowOf(rows).performItemClick(labels(rows).indexOf(label));
		assertTrue(list.get().isFinishing());
		list.pause().stop().destroy();
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T window(Class<T> type) {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
		T found = null;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (type.isInstance(v)) found = (T) v;
		}
		return found;
	}

	static FloatingService startService() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildService(FloatingService.class).create().startCommand(0, 1).get();
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
		}
		return labels;
	}

	@Test
	public void shortcutIsPickedFromListShownLaunchedAndDeleted() {
		Application app = RuntimeEnvironment.getApplication();
		installApp("com.example.zulu", "Zulu");
		installApp("com.example.alpha", "Alpha");
		startService();

		// An empty strip opens the list; the pick is stored and the strip shows it.
		app.sendBroadcast(new Intent(P + "START_SHORTCUT"));
		idle();
		pick("Alpha");
		FloatingWindowShortcuts strip = window(FloatingWindowShortcuts.class);
		assertEquals(2, strip.lytMain.getChildCount());
		assertIcon("com.example.alpha", strip.lytMain.getChildAt(1));
		strip.lytMain.getChildAt(1).performClick();
		assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"),
				shadowOf(app).getNextStartedActivity().getComponent());

		// The tap collapsed it: a tap expands, a press turns it and keeps that.
		touch(strip, 10);
		assertFalse(strip.imgExpand.isShown());
		touch(strip, 500);
		assertEquals(LinearLayout.HORIZONTAL, strip.lytMain.getOrientation());
		assertTrue(app.getSharedPreferences(P + "Pref", 0).getBoolean("lytMain_HORIZONTALFloatingWindowShortcuts", false));

		// A double tap opens the list again; past the limit without prime it shows a toast.
		touch(strip, 10, 10);
		pick("Zulu");
		strip = window(FloatingWindowShortcuts.class);
		assertEquals(LinearLayout.HORIZONTAL, strip.lytMain.getOrientation());
		assertEquals(3, strip.lytMain.getChildCount());
		touch(strip, 10, 10);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.shortcut_limit), ShadowToast.getTextOfLatestToast());

		// A long press deletes one and rebuilds the strip from the store.
		strip.lytMain.getChildAt(1).performLongClick();
		assertEquals(2, strip.lytMain.getChildCount());
		assertEquals(1, new DataShortcut(app).getAllShortcut().size());
		assertEquals("Zulu", new DataShortcut(app).getAllShortcut().get(0).getAppName());
	}

	static ActivityManager.RecentTaskInfo task(String pkg, String cls) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls));
		return task;
	}

	@Test
	public void recentAppsShowTheSetNumberOfOtherTasksAndATapStartsOne() {
		Application app = RuntimeEnvironment.getApplication();
		installApp("com.example.zulu", "Zulu");
		installApp("com.example.alpha", "Alpha");
		installApp("com.example.mike", "Mike");
		app.getSharedPreferences(P + "Pref", 0).edit().putInt("eTextRecentMaxNumber", 2).commit();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(
				task("com.example.zulu", "com.example.zulu.Main"), task("com.example.alpha", "com.example.alpha.Main"),
				task(app.getPackageName(), ActivityMain.class.getName()), task("com.example.mike", "com.example.mike.Main")));
		startService();

		app.sendBroadcast(new Intent(P + "START_RECENT"));
		idle();
		FloatingWindowRecentApps recent = window(FloatingWindowRecentApps.class);
		assertEquals(3, recent.lytMain.getChildCount());
		assertIcon("com.example.zulu", recent.lytMain.getChildAt(1));
		assertIcon("com.example.alpha", recent.lytMain.getChildAt(2));
		recent.lytMain.getChildAt(1).performClick();
		assertEquals("com.example.zulu", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	static void store(Context context, String pkg) {
		InfoShortcut shortcut = new InfoShortcut();
		shortcut.setAppPkg(pkg);
		shortcut.setAppClass(pkg + ".Main");
		shortcut.setAppName(pkg);
		new DataShortcut(context).addShortcut(shortcut);
	}

	@Test
	public void stripHoldsWhatFitsTheDisplayAndSaysSoOnMultiTap() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(P + "Pref", 0).edit().putBoolean("cToolsOk", true).commit();
		for (int i = 0; i < 8; i++) store(app, "com.example.app" + i);
		startService();

		// 470 px tall at 1 px/dp: the dots and 7 icons of 50 dp fit in 90 %, an 8th does not.
		app.sendBroadcast(new Intent(P + "START_SHORTCUT"));
		idle();
		FloatingWindowShortcuts strip = window(FloatingWindowShortcuts.class);
		assertEquals(8, strip.lytMain.getChildCount());
		touch(strip, 10, 10);
		assertEquals(app.getString(R.string.no_space), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// 320 px wide: 4 icons.
		touch(strip, 500);
		assertEquals(5, strip.lytMain.getChildCount());
	}

	@Test
	public void dataShortcutReadsWhatWasWritten() {
		DataShortcut data = new DataShortcut(RuntimeEnvironment.getApplication());
		assertEquals(-1, data.getShortcut(1).getShortcutId());
		assertEquals("0", data.getShortcut(1).getAppPkg());
		store(RuntimeEnvironment.getApplication(), "a");
		store(RuntimeEnvironment.getApplication(), "b");
		InfoShortcut b = data.getAllShortcut().get(1);
		assertEquals(Arrays.asList(2, "b", "b.Main", "b"), Arrays.<Object>asList(b.getShortcutId(), b.getAppPkg(), b.getAppClass(), b.getAppName()));
		b.setAppName("B");
		assertEquals(1, data.updateShortcut(b));
		assertEquals("B", data.getShortcut(2).getAppName());
		assertEquals(2, data.getShortcutCount());
		data.deleteSingleShortcut(1);
		assertEquals("b", data.getAllShortcut().get(0).getAppPkg());
		data.deleteAllShortcut(0, 0);
		assertEquals(0, data.getShortcutCount());
	}
}
