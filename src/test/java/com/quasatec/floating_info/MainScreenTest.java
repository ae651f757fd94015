/*
 * Drives ActivityMain under Robolectric and checks what its screens do. Launch tiles show a usage
 * dialog and then broadcast START_ actions. Settings load defaults and save on pause with a
 * RESTART_WINDOWS broadcast. The about page opens view intents, the prime upgrade goes through the
 * billing service bound in setUp, the email and rate rows start intents, and the error log is
 * rewritten. The static helpers are shared with PrimeAndSettingsRulesTest through a static import.
 * Each helper that clicks idles the main looper afterwards, so posted work has run before the
 * asserts read dialogs, preferences or broadcasts.
 */
package com.quasatec.floating_info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.android.vending.billing.InAppBillingStandIn;
import com.quasatec.floating_info.utils.AppHandler;
import com.quasatec.floating_info.utils.C;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The main screen's launch tiles, settings, about, prime upgrade, email, rate and error log, through ActivityMain as Android starts it and its fragments. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created again before each test, so a test can mark products owned on it; the activity
	 * reaches it only through the bind registered in handStoreToBindService.
	 */
	InAppBillingStandIn store;

	@Before
	public void setUp() {
		// Registered before any activity is built, so a bind made during setup already resolves to
		// this store.
		store = handStoreToBindService();
	}

	/** As the Play Store would: the billing stand-in (unpaid) answers the billing intent. */
	static InAppBillingStandIn handStoreToBindService() {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		// Robolectric hands the store as the binder to a bindService call whose intent matches
		// this action and package, under the given component name.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/**
	 * Runs every task queued on the main looper so far; until then, posted dialogs, broadcasts and
	 * callbacks stay pending and the asserts would not see them.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The same preferences file the app reads under C.PREF; tests write it to set up state and
	 * read it to check what the app saved.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
	}

	static ActivityMain start() {
		// setup() takes the activity through create, start, post-create and resume and makes it
		// visible, so its views and first dialogs exist once this returns.
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Clicks a drawer row by index, with no view, and uses the index as the id too; the tests use
	 * 1 for settings, 2 for the prime upgrade, 3 for email, 4 for rate and 5 for about.
	 */
	static ActivityMain row(ActivityMain activity, int position) {
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
		idle();
		return activity;
	}

	static List<Intent> sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	static String lastBroadcast() {
		// Action of the most recent broadcast; it throws if nothing has been sent yet.
		return sent().get(sent().size() - 1).getAction();
	}

	static AlertDialog dialog() {
		// The latest AlertDialog shown in this test, which can be one from an earlier step if no
		// new dialog opened since.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		// Clicks a button of the latest dialog, e.g. DialogInterface.BUTTON_POSITIVE, then idles
		// so the click's effects have landed.
		dialog().getButton(button).performClick();
		idle();
	}

	static String message() {
		// String.valueOf turns a missing message into the text "null" instead of throwing, so a
		// failing assert still prints something.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	@Test
	public void launchTilesShowUsageOnceThenBroadcast() {
		ActivityMain activity = start();
		int[] charts = {R.id.textLaunchBttyChart, R.id.textLaunchCpuChart, R.id.textLaunchNetChart, R.id.textLaunchRamChart};
		for (int chart : charts) {
			// Without prime a chart tile opens the prime dialog.
			AlertDialog before = dialog();
			activity.findViewById(chart).performClick();
			// assertNotSame proves that each chart tap opened a new dialog, rather than the
			// previous one still being the latest.
			assertNotSame(before, dialog());
			assertEquals(activity.getString(R.string.update_prime_desc1), message());
		}
		// With cToolsOk set, the chart tiles behave like the other tiles in the table below.
		prefs().edit().putBoolean("cToolsOk", true).commit();
		// Tile, action after START_, its image, its last numbered hint.
		Object[][] tiles = {{R.id.textLaunchShortcut, "SHORTCUT", R.drawable.desc_sho, "7) "},
				{R.id.textLaunchRecentApps, "RECENT", R.drawable.desc_rec, "5) "},
				{R.id.textLaunchBlockScreen, "BS", R.drawable.desc_blo, "6) "},
				{R.id.textLaunchBtty, "BTTY", R.drawable.desc_tab, "4) "}, {R.id.textLaunchCpu, "CPU", R.drawable.desc_tab, "4) "},
				{R.id.textLaunchNet, "NET", R.drawable.desc_tab, "4) "}, {R.id.textLaunchRam, "RAM", R.drawable.desc_tab, "4) "},
				{charts[0], "BTTY_CHART", R.drawable.desc_cha, "6) "}, {charts[1], "CPU_CHART", R.drawable.desc_cha, "6) "},
				{charts[2], "NET_CHART", R.drawable.desc_cha, "6) "}, {charts[3], "RAM_CHART", R.drawable.desc_cha, "6) "}};
		for (Object[] tile : tiles) {
			String action = "com.quasatec.floating_info.START_" + tile[1];
			activity.findViewById((Integer) tile[0]).performClick();
			AlertDialog usage = dialog();
			// Child 0 of the dialog's view is the content group: the image at 0, the numbered
			// hints at 1 and the checkbox at 2.
			ViewGroup content = (ViewGroup) ((ViewGroup) shadowOf(usage).getView()).getChildAt(0);
			assertEquals(action, (int) (Integer) tile[2], shadowOf(((ImageView) content.getChildAt(0)).getDrawable()).getCreatedFromResId());
			String hints = ((TextView) content.getChildAt(1)).getText().toString();
			assertTrue(hints, hints.startsWith("1) ") && hints.contains((String) tile[3]));
			// Broadcast count before the neutral press, so the check after the second tap can
			// count exactly the sends made since.
			int count = sent().size();
			((CheckBox) content.getChildAt(2)).setChecked(true);
			press(DialogInterface.BUTTON_NEUTRAL);
			assertEquals(action, lastBroadcast());
			// "Don't show again" was ticked: the next tap sends it at once.
			activity.findViewById((Integer) tile[0]).performClick();
			// The latest dialog is still the first one, so the second tap opened no dialog.
			assertSame(usage, dialog());
			// Two new broadcasts: one from the neutral press and one from the tap straight after
			// it.
			assertEquals(count + 2, sent().size());
			assertEquals(action, lastBroadcast());
		}
		// The widget tile goes on to MyWidgetHelper; here only: it does not crash.
		activity.findViewById(R.id.textLaunchWidget).performClick();
		idle();
	}

	@Test
	public void settingsLoadDefaultsAndSaveOnPause() {
		// The controller is kept so that the test can pause and resume the same activity.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = row(controller.get(), 1);
		SeekBar opacity = (SeekBar) activity.findViewById(R.id.sBarWindowOpacity);
		EditText widgetTime = (EditText) activity.findViewById(R.id.eTextWidgetInactiveTime);
		EditText chartTime = (EditText) activity.findViewById(R.id.eTextRamChartTime);
		// Defaults on empty preferences: opacity 8, collapse to the right, widget time 0 and RAM
		// chart time 30.
		assertEquals(8, opacity.getProgress());
		assertTrue(((RadioButton) activity.findViewById(R.id.rBtnCollapseRight)).isChecked());
		assertEquals("0", widgetTime.getText().toString());
		assertEquals("30", chartTime.getText().toString());

		opacity.setProgress(3);
		activity.findViewById(R.id.rBtnCollapseLeft).performClick();
		// An emptied field is saved as 5, as the read after pause shows, and resume shows that 5
		// back in the field.
		widgetTime.setText("");
		chartTime.setText("99");
		// Pausing saves every field and broadcasts RESTART_WINDOWS.
		controller.pause();
		idle();
		assertEquals("com.quasatec.floating_info.RESTART_WINDOWS", lastBroadcast());
		assertEquals(3, prefs().getInt("sBarWindowOpacity", -1));
		assertTrue(prefs().getBoolean("rBtnCollapseLeft", false));
		assertEquals(5, prefs().getInt("eTextWidgetInactiveTime", -1));
		assertEquals(99, prefs().getInt("eTextRamChartTime", -1));
		controller.resume();
		assertEquals("5", widgetTime.getText().toString());
	}

	@Test
	public void aboutShowsVersionAndOpensFourLinks() throws Exception {
		ActivityMain activity = row(start(), 5);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The version label ends with ": " and the versionName from the package manager.
		assertTrue(((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString().endsWith(": " + version));
		Set<Uri> links = new HashSet<Uri>();
		for (int id : new int[] {R.id.lytGooglePlusBeta, R.id.lytXDAThread, R.id.lytTranslation, R.id.lytPermissions}) {
			activity.findViewById(id).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			links.add(started.getData());
		}
		// Four distinct URIs show that each layout opens its own link.
		assertEquals(4, links.size());
	}

	@Test
	public void primeUpgradeLeavesUnpaidUserUnpaidUntilStoreOwnsIt() {
		ActivityMain activity = row(start(), 2);
		assertEquals(activity.getString(R.string.update_prime_desc1), message());
		ViewGroup content = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
		// In this dialog the image is child 1 of the content group, not child 0 as in the usage
		// dialog.
		assertEquals(R.drawable.menu_prime_desc, shadowOf(((ImageView) content.getChildAt(1)).getDrawable()).getCreatedFromResId());
		press(DialogInterface.BUTTON_POSITIVE);
		// The store's purchase screen is open; the user backs out of it.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertTrue(message(), message().startsWith(activity.getString(R.string.purchase_cancel)));
		// A cancelled purchase leaves the prime flag unset.
		assertFalse(prefs().getBoolean("cToolsOk", false));

		// Once the store reports prime_features owned, the next OK sets cToolsOk and clears the
		// retry flag.
		store.markOwned("prime_features");
		row(activity, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("cToolsOk", false));
		assertFalse(prefs().getBoolean("cToolsOkCheckReTry", true));
		// An owner pressing OK is told so and not sent to the store.
		row(activity, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.item_already_owned), message());
	}

	@Test
	public void emailAndRateRowsStartTheirIntents() {
		ActivityMain activity = row(start(), 3);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(Build.MODEL) && text.contains(Build.VERSION.RELEASE) && text.contains("1.0"));
		// The attached stream is the app's log file under C.EXT_STORAGE_DIR.
		assertEquals(Uri.fromFile(new File(C.EXT_STORAGE_DIR + C.FILE_MY_LOG)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		row(activity, 4);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The rate row opens a view URI whose id query parameter is this package name.
		assertEquals("com.quasatec.floating_info", store.getData().getQueryParameter("id"));
	}

	@Test
	public void errorLogIsWrittenAndOldLogDeletedOncePerVersion() throws Exception {
		File log = new File(C.EXT_STORAGE_DIR + C.FILE_MY_LOG);
		log.getParentFile().mkdirs();
		// A stale line seeded before the first start, so the rewrite can be seen.
		Files.write(log.toPath(), "stale line\n".getBytes());
		Robolectric.buildActivity(ActivityMain.class).setup();
		String text = new String(Files.readAllBytes(log.toPath()));
		assertFalse(text, text.contains("stale line"));
		// The first start replaces the file, which then begins with a timestamp in the form
		// dd-dd-dd/dd:dd:dd and "Old files deleted".
		assertTrue(text, text.matches("(?s)\\d\\d-\\d\\d-\\d\\d/\\d\\d:\\d\\d:\\d\\d Old files deleted\n.*"));

		// saveErrorLog appends the tag, the exception and its stack trace lines to the same file.
		new AppHandler(app).saveErrorLog("tagX", new IllegalStateException("boom"));
		Robolectric.buildActivity(ActivityMain.class).setup();
		text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("tagX: java.lang.IllegalStateException: boom\n\tat "));
		// indexOf equal to lastIndexOf means a single "Old files deleted" line, so the second
		// start kept the file and did not clear it again.
		assertEquals(text, text.indexOf("Old files deleted"), text.lastIndexOf("Old files deleted"));
	}
}
