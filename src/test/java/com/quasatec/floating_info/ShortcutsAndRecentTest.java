/*
 * Starts FloatingService, sends it the START_SHORTCUT or START_RECENT broadcast, and inspects the
 * floating views it adds to the WindowManager. Apps are registered in Robolectric's package
 * manager with a launcher activity and an icon, so the list rows, the icons and the launch intents
 * can be compared against them. Touches are replayed on the window while the main looper clock
 * advances by each hold time; that timing tells taps, double taps and long presses apart.
 * DataShortcut is also checked on its own for ids, updates, counts and deletion.
 */
package com.quasatec.floating_info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.floating_info.utils.DataShortcut;
import com.quasatec.floating_info.utils.InfoShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shortcuts and recent apps, from FloatingService's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsAndRecentTest {
	/**
	 * Prefix shared by the broadcast actions, the list extra and the preferences file name.
	 */
	static final String P = "com.quasatec.floating_info.";
	final Application app = RuntimeEnvironment.getApplication();

	static void idle(int ms) {
		// idleFor moves the looper clock forward, so runnables delayed by up to ms run, unlike
		// plain idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** An installed app with a launcher activity, as the package manager holds it. */
	void installApp(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// A colour from the label gives each app its own drawable object, which assertIcon later
		// compares by identity.
		pm.setApplicationIcon(pkg, new ColorDrawable(label.hashCode()));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	void assertIcon(String pkg, View view) throws Exception {
		assertSame(app.getPackageManager().getApplicationIcon(pkg), ((ImageView) view).getDrawable());
	}

	/** Fingers on the window's own margin, each held for the given ms. */
	static void touch(View window, int... holdMs) {
		for (int ms : holdMs) {
			// Down at (40, 5) and up after ms; the tests below use 10 ms as a tap and 500 ms as a
			// press.
			window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 5, 0));
			idle(ms);
			window.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 40, 5, 0));
		}
		// A final wait after the last release, so work the window delays after it has run before
		// the asserts.
		idle(450);
	}

	/** Picks a row of the list the service opened, and closes it as Android does. */
	void pick(String label) {
		Intent open = shadowOf(app).getNextStartedActivity();
		// The service opens ListInstalledApps with LIST_APPS_ID 1.
		assertEquals(1, open.getIntExtra(P + "LIST_APPS_ID", 0));
		ActivityController<ListInstalledApps> list = Robolectric.buildActivity(ListInstalledApps.class, open).setup();
		idle(50);
		ListView rows = list.get().getListView();
		// Rows come sorted by label whatever the install order, and include the "C Floating" row
		// next to the installed apps.
		assertEquals(Arrays.asList("Alpha", "C Floating", "Zulu"), labels(rows));
		shadowOf(rows).performItemClick(labels(rows).indexOf(label));
		assertTrue(list.get().isFinishing());
		// Robolectric does not finish the activity on its own, so the test drives its lifecycle to
		// the end.
		list.pause().stop().destroy();
		idle(50);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T window(Class<T> type) {
		T found = null;
		WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (type.isInstance(v)) found = (T) v;
		}
		return found;
	}

	static void startService() {
		// AsyncTasks run inline, so the service's loading has finished when the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
	}

	void start(String action) {
		// The service must exist first so that its receiver gets the broadcast.
		startService(); // then the broadcast, as the launch screen sends it
		app.sendBroadcast(new Intent(P + action));
		idle(50);
	}

	static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's label is read by building its view through the adapter.
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());
		}
		return labels;
	}

	@Test
	public void shortcutIsPickedFromListShownLaunchedAndDeleted() throws Exception {
		installApp("com.example.zulu", "Zulu");
		installApp("com.example.alpha", "Alpha");

		// An empty strip opens the list; the pick is stored and the strip shows it.
		start("START_SHORTCUT");
		pick("Alpha");
		FloatingWindowShortcuts strip = window(FloatingWindowShortcuts.class);
		// Child 0 is not an icon, so one stored shortcut gives two children and its icon sits at
		// index 1.
		assertEquals(2, strip.lytMain.getChildCount());
		assertIcon("com.example.alpha", strip.lytMain.getChildAt(1));
		strip.lytMain.getChildAt(1).performClick();
		assertEquals("com.example.alpha.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The tap collapsed it: a tap expands, a press turns it and keeps that.
		touch(strip, 10);
		assertFalse(strip.imgExpand.isShown());
		touch(strip, 500);
		assertEquals(LinearLayout.HORIZONTAL, strip.lytMain.getOrientation());

		// A double tap opens the list again; past the limit without prime it shows a toast.
		touch(strip, 10, 10);
		pick("Zulu");
		strip = window(FloatingWindowShortcuts.class); // a new one, turned as the press left it
		assertEquals(LinearLayout.HORIZONTAL, strip.lytMain.getOrientation());
		// Two children of icons after child 0: Alpha and Zulu.
		assertEquals(3, strip.lytMain.getChildCount());
		touch(strip, 10, 10);
		// With two shortcuts stored and cToolsOk unset, a double tap opens no list.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.shortcut_limit), ShadowToast.getTextOfLatestToast());

		// A long press deletes one and rebuilds the strip from the store.
		strip.lytMain.getChildAt(1).performLongClick();
		assertEquals(2, strip.lytMain.getChildCount());
		// Only Zulu is left in the store after the long press removed Alpha.
		assertEquals("Zulu", new DataShortcut(app).getAllShortcut().get(0).getAppName());
	}

	static ActivityManager.RecentTaskInfo task(String pkg) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		// Each recent task's base intent names the package's Main activity, as installApp
		// registers it.
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
		return task;
	}

	@Test
	public void recentAppsShowTheSetNumberOfOtherTasksAndATapStartsOne() throws Exception {
		installApp("com.example.zulu", "Zulu");
		installApp("com.example.alpha", "Alpha");
		app.getSharedPreferences(P + "Pref", 0).edit().putInt("eTextRecentMaxNumber", 2).commit();
		shadowOf(app.getSystemService(ActivityManager.class)).setRecentTasks(Arrays.asList(task("com.example.zulu"),
				task("com.example.alpha"), task(app.getPackageName()), task("com.example.mike")));

		start("START_RECENT");
		FloatingWindowRecentApps recent = window(FloatingWindowRecentApps.class);
		// With a maximum of 2, only Zulu and Alpha are shown after child 0; the later two tasks
		// are not.
		assertEquals(3, recent.lytMain.getChildCount());
		assertIcon("com.example.zulu", recent.lytMain.getChildAt(1));
		assertIcon("com.example.alpha", recent.lytMain.getChildAt(2));
		recent.lytMain.getChildAt(1).performClick();
		assertEquals("com.example.zulu", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	void store(String pkg) {
		// Stored with a package and a class but no name.
		InfoShortcut shortcut = new InfoShortcut();
		shortcut.setAppPkg(pkg);
		shortcut.setAppClass(pkg + ".Main");
		new DataShortcut(app).addShortcut(shortcut);
	}

	@Test
	public void stripHoldsWhatFitsTheDisplayAndSaysSoOnMultiTap() {
		// Prime is on, so the shortcut limit does not stop the strip filling.
		app.getSharedPreferences(P + "Pref", 0).edit().putBoolean("cToolsOk", true).commit();
		for (int i = 0; i < 8; i++) store("com.example.app" + i);

		// 470 px tall at 1 px/dp: the dots and 7 icons of 50 dp fit in 90 %, an 8th does not.
		start("START_SHORTCUT");
		FloatingWindowShortcuts strip = window(FloatingWindowShortcuts.class);
		assertEquals(8, strip.lytMain.getChildCount());
		touch(strip, 10, 10);
		assertEquals(app.getString(R.string.no_space), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		touch(strip, 500); // 320 px wide: 4 icons
		assertEquals(5, strip.lytMain.getChildCount());

		// None of these apps is installed: a tap says so instead of crashing the window.
		shadowOf(app).checkActivities(true);
		strip.lytMain.getChildAt(1).performClick();
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataShortcutReadsWhatWasWritten() {
		DataShortcut data = new DataShortcut(app);
		// A missing id gives an InfoShortcut with id -1, not null.
		assertEquals(-1, data.getShortcut(1).getShortcutId());
		store("a");
		store("b");
		InfoShortcut b = data.getAllShortcut().get(1);
		// Ids start at 1 in insert order, so "b" has id 2.
		assertEquals(Arrays.asList(2, "b", "b.Main"), Arrays.<Object>asList(b.getShortcutId(), b.getAppPkg(), b.getAppClass()));
		b.setAppName("B");
		// updateShortcut returns the number of rows changed, here 1.
		assertEquals(1, data.updateShortcut(b));
		assertEquals("B", data.getShortcut(2).getAppName());
		data.deleteSingleShortcut(1);
		assertEquals(1, data.getShortcutCount());
		// deleteAllShortcut(0, 0) leaves the store empty.
		data.deleteAllShortcut(0, 0);
		assertEquals(0, data.getAllShortcut().size());
	}
}
