/*
 * Tests hosted app widgets end to end against Robolectric shadows. Before each test, two
 * providers, Clock and Agenda, are registered, each with its own icon. The tests drive
 * ActivityMain's launch tile through ListWidgetApps, the bind-permission round trip, the two
 * confirmation dialogs and the floating window, and they also check DataWidgets storage directly.
 * Results are passed between activities by hand with receiveResult, because Robolectric does not
 * deliver them.
 */
package com.quasatec.floating_info;

import static com.quasatec.floating_info.ShortcutsAndRecentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.quasatec.floating_info.widgets.DataWidgets;
import com.quasatec.floating_info.widgets.InfoWidget;
import com.quasatec.floating_info.widgets.MyAppWidgetHostView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Hosted widgets: launch tile, provider list, bind, store, dialogs, floating window. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same component that providers() registers for the label "Clock". It is used to check what
	 * was bound, stored and hosted.
	 */
	final ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Widget");

	@Before // the widget providers that the system's widget service holds
	public void providers() {
		for (String label : new String[] { "Clock", "Agenda" }) {
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			// "Clock" gives the package com.example.clock and the provider
			// com.example.clock.Widget, which matches the clock field.
			String pkg = "com.example." + label.toLowerCase();
			info.provider = new ComponentName(pkg, pkg + ".Widget");
			info.label = label;
			info.minWidth = 110;
			info.minHeight = 40;
			shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
			shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(label.hashCode()));
		}
	}

	/**
	 * Presses the neutral button of the newest alert dialog, then idles so that the next dialog or
	 * the window appears. The widget flow shows two dialogs in turn, so callers press twice.
	 */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(50);
	}

	@Test
	public void widgetIsPickedBoundStoredAndHostedInItsWindow() throws Exception {
		startService();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle(50);
		main.findViewById(R.id.textLaunchWidget).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, pick.intent.getIntExtra("widgetType", 0));
		ListWidgetApps list = Robolectric.buildActivity(ListWidgetApps.class, pick.intent).setup().get();
		idle(50);
		ListView rows = list.getListView();
		// Rows are sorted by label, so Agenda comes before Clock even though Clock was registered
		// first; row 1 is therefore Clock.
		assertEquals(Arrays.asList("Agenda", "Clock"), labels(rows));
		// Fixes the id the list's host will allocate at 7, so the bind request, storage and hosted
		// view can all be checked against it.
		shadowOf((AppWidgetHost) ReflectionHelpers.getField(list, "mAppWidgetHost")).setAppWidgetIdToAllocate(7);
		shadowOf(rows).performItemClick(1);
		// Picking a row finishes the list with a result, and the next line hands that result to
		// main.
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// Not allowed to bind yet: the system asks the user, who agrees.
		ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
		// The shadow AppWidgetManager grants no bind permission, so main falls back to asking the
		// system. That request names the picked provider.
		assertEquals(clock, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
		// Answers OK with id 7, as the system's consent screen would. After this, DataWidgets
		// holds the widget under that id.
		shadowOf(main).receiveResult(bind.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals(clock.getClassName(), new DataWidgets(main).getWidget(7).getWidgetClassName());

		ok(); // usage
		ok(); // collapse on click
		// The second dialog stores collapse-on-click under a key that contains the widget id.
		assertTrue(main.getSharedPreferences(P + "Pref", 0).getBoolean("FloatingWindowWidget7,collapseOnclick", false));
		FloatingWindowWidget window = window(FloatingWindowWidget.class);
		MyAppWidgetHostView hosted = (MyAppWidgetHostView) window.lytMain.getChildAt(0);
		assertEquals(7, hosted.getAppWidgetId());
		assertEquals(clock, hosted.getAppWidgetInfo().provider);
		assertSame(app.getPackageManager().getApplicationIcon("com.example.clock"), window.imgExpand.getDrawable());

		// The stop broadcast names widget 7, and afterwards no widget window remains.
		main.sendBroadcast(new Intent(P + "STOP_WIDGET").putExtra("widgetId", 7));
		idle(50);
		assertNull(window(FloatingWindowWidget.class));

		// The tile now lists the saved one; picking it opens it again.
		main.findViewById(R.id.textLaunchWidget).performClick();
		pick = shadowOf(main).getNextStartedActivityForResult();
		list = Robolectric.buildActivity(ListWidgetApps.class, pick.intent).setup().get();
		idle(50);
		// With a widget saved, the list opens with the add row first, followed by the saved
		// widgets instead of the providers.
		assertEquals(Arrays.asList(app.getString(R.string.add_widget), "Clock"), labels(list.getListView()));
		shadowOf(list.getListView()).performItemClick(1);
		shadowOf(main).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		ok();
		ok();
		assertEquals(7, ((MyAppWidgetHostView) window(FloatingWindowWidget.class).lytMain.getChildAt(0)).getAppWidgetId());
	}

	@Test
	public void savedListHasAddRowLimitAndDeleteIcons() {
		// Saves one Agenda widget with id 9 before the list is opened.
		new DataWidgets(app).addWidget(new InfoWidget(0, 9, "com.example.agenda", "com.example.agenda.Widget", 0, 0, 2, 2, 110, 40));
		// Runs AsyncTasks inline, so the list's load completes within the calls below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ListView rows = Robolectric.buildActivity(ListWidgetApps.class, new Intent().putExtra("widgetType", 2)).setup().get().getListView();
		idle(50);
		assertEquals(Arrays.asList(app.getString(R.string.add_widget), "Agenda"), labels(rows));
		// Only the add row hides its delete icon.
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.iconDelete).getVisibility());

		// Without prime one saved widget is the limit.
		shadowOf(rows).performItemClick(0);
		// One widget is already saved, so the add row refuses and shows the limit toast.
		assertEquals(app.getString(R.string.widget_limit), ShadowToast.getTextOfLatestToast());

		// Its delete icon stops its window and drops it; then the add row lists every provider.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.iconDelete).performClick();
		// Growing the list by one pixel forces a fresh layout pass, so the reloaded rows are laid
		// out after idling.
		rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom() + 1); // laid out while it reloads
		idle(50);
		Intent stop = shadowOf(app).getBroadcastIntents().get(0);
		// The stop broadcast carries the deleted widget's id, 9.
		assertEquals(Arrays.asList(P + "STOP_WIDGET", 9), Arrays.<Object>asList(stop.getAction(), stop.getIntExtra("widgetId", 0)));
		assertEquals(0, new DataWidgets(app).getWidgetsCount());
		assertEquals(Arrays.asList(app.getString(R.string.add_widget)), labels(rows));
		shadowOf(rows).performItemClick(0);
		idle(50);
		// With nothing saved, the add row is allowed and the same list switches to all providers,
		// again sorted by label.
		assertEquals(Arrays.asList("Agenda", "Clock"), labels(rows));
	}

	@Test
	public void dataWidgetsReadsWhatWasWritten() {
		DataWidgets data = new DataWidgets(app);
		assertNull(data.getWidget(3));
		// For an id that was never stored, isWidgetActive answers 7.
		assertEquals(7, data.isWidgetActive(3));
		data.addWidget(new InfoWidget(0, 3, "p", "p.W", 1, 2, 3, 4, 110, 40));
		data.addWidget(new InfoWidget(0, 5, "q", "q.W", 0, 0, 1, 1, 40, 40));
		data.updateActiveWidget(3, 6);
		// Only widget 3 changes: the spans become 4 by 2, while y = 2 and the min height 40 from
		// the constructor stay. The check below reads this back.
		data.updateWidgetSpan(3, 4, 2);
		InfoWidget w = data.getWidget(3);
		assertEquals(Arrays.asList("p.W", 2, 4, 2, 40, 6), Arrays.<Object>asList(w.getWidgetClassName(), w.getWidgetY(),
				w.getWidgetSpanWidth(), w.getWidgetSpanHeight(), w.getWidgetMinHeight(), w.getWidgetIsActive()));
		// getAllWidgets lists widget 3 first, with its updated active value.
		assertEquals(6, data.getAllWidgets().get(0).getWidgetIsActive());
		assertEquals(5, data.getWidgetId("q.W"));
		// A class name with no stored widget gives -1.
		assertEquals(-1, data.getWidgetId("r.W"));
		data.deleteWidget(3);
		// Deletes by class name instead of by id; after both deletes the store is empty.
		data.deleteWidget("q.W");
		assertEquals(0, data.getWidgetsCount());
		assertFalse(data.isWidgetAvailable("q.W"));
	}
}
