package com.quasatec.floating_info;

import static com.quasatec.floating_info.ShortcutsAndRecentTest.P;
import static com.quasatec.floating_info.ShortcutsAndRecentTest.idle;
import static com.quasatec.floating_info.ShortcutsAndRecentTest.labels;
import static com.quasatec.floating_info.ShortcutsAndRecentTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.view.View;
import android.app.Application;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import com.quasatec.floating_info.widgets.InfoWidget;

import com.quasatec.floating_info.widgets.DataWidgets;
import com.quasatec.floating_info.widgets.MyAppWidgetHostView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Job W7 (hosted widgets): launch tile, provider list, bind, store, dialogs, floating window. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	static final AppWidgetProviderInfo CLOCK = provider("com.example.clock", "Clock");
	static final AppWidgetProviderInfo AGENDA = provider("com.example.agenda", "Agenda");

	static AppWidgetProviderInfo provider(String pkg, String label) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, pkg + ".Widget");
		info.label = label;
		info.minWidth = 110;
		info.minHeight = 40;
		return info;
	}

	/** The widget providers that the system's widget service holds. */
	static void providers(Context context) {
		for (AppWidgetProviderInfo info : new AppWidgetProviderInfo[] { CLOCK, AGENDA }) {
			shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setApplicationIcon(info.provider.getPackageName(), new ColorDrawable(info.label.hashCode()));
		}
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	@Test
	public void widgetIsPickedBoundStoredAndHostedInItsWindow() {
		providers(RuntimeEnvironment.getApplication());
		ShortcutsAndRecentTest.startService();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();

		main.findViewById(R.id.textLaunchWidget).performClick();
		ShadowActivity.IntentForResult pickList = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, pickList.intent.getIntExtra("widgetType", 0));
		ActivityController<ListWidgetApps> list = Robolectric.buildActivity(ListWidgetApps.class, pickList.intent).setup();
		idle();
		ListView rows = list.get().getListView();
		assertEquals(Arrays.asList("Agenda", "Clock"), labels(rows));
		shadowOf((AppWidgetHost) ReflectionHelpers.getField(list.get(), "mAppWidgetHost")).setAppWidgetIdToAllocate(7);
		shadowOf(rows).performItemClick(1);
		assertTrue(list.get().isFinishing());
		shadowOf(main).receiveResult(pickList.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());

		// Not allowed to bind yet: the system asks the user, who agrees.
		ShadowActivity.IntentForResult bind = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
		assertEquals(CLOCK.provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
		shadowOf(main).receiveResult(bind.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals("com.example.clock.Widget", new DataWidgets(main).getWidget(7).getWidgetClassName());

		ok(ShadowAlertDialog.getLatestAlertDialog());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(main.getSharedPreferences(P + "Pref", 0).getBoolean("FloatingWindowWidget7,collapseOnclick", false));
		FloatingWindowWidget window = window(FloatingWindowWidget.class);
		MyAppWidgetHostView hosted = (MyAppWidgetHostView) window.lytMain.getChildAt(0);
		assertEquals(7, hosted.getAppWidgetId());
		assertEquals(CLOCK.provider, hosted.getAppWidgetInfo().provider);
		assertEquals(ColorDrawable.class, window.imgExpand.getDrawable().getClass());
		assertEquals("Clock".hashCode(), ((ColorDrawable) window.imgExpand.getDrawable()).getColor());

		main.sendBroadcast(new Intent(P + "STOP_WIDGET").putExtra("widgetId", 7));
		idle();
		assertNull(window(FloatingWindowWidget.class));
	}

	static ActivityController<ListWidgetApps> savedList() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<ListWidgetApps> list = Robolectric.buildActivity(ListWidgetApps.class,
				new Intent().putExtra("widgetType", 2)).setup();
		idle();
		return list;
	}

	@Test
	public void savedListHasAddRowLimitAndDeleteIcons() {
		Context app = RuntimeEnvironment.getApplication();
		providers(app);
		InfoWidget saved = new InfoWidget(0, 9, "com.example.agenda", "com.example.agenda.Widget", 0, 0, 2, 2, 110, 40);
		new DataWidgets(app).addWidget(saved);

		ListWidgetApps list = savedList().get();
		ListView rows = list.getListView();
		assertEquals(Arrays.asList(app.getString(R.string.add_widget), "Agenda"), labels(rows));
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.iconDelete).getVisibility());
		assertEquals(View.VISIBLE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.iconDelete).getVisibility());

		// A saved one is picked as it is.
		shadowOf(rows).performItemClick(1);
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("widgetType", 0));
		assertEquals("com.example.agenda.Widget", shadowOf(list).getResultIntent().getStringExtra("strGetWidgetClassName"));

		// Without prime one saved widget is the limit.
		list = savedList().get();
		rows = list.getListView();
		shadowOf(rows).performItemClick(0);
		assertEquals(app.getString(R.string.widget_limit), ShadowToast.getTextOfLatestToast());

		// Its delete icon stops its window, drops it and lists the rest; then the add row lists all.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.iconDelete).performClick();
		idle();
		Intent stop = shadowOf((Application) app).getBroadcastIntents().get(0);
		assertEquals(P + "STOP_WIDGET", stop.getAction());
		assertEquals(9, stop.getIntExtra("widgetId", 0));
		assertEquals(0, new DataWidgets(app).getWidgetsCount());
		assertEquals(Arrays.asList(app.getString(R.string.add_widget)), labels(rows));
		shadowOf(rows).performItemClick(0);
		idle();
		assertEquals(Arrays.asList("Agenda", "Clock"), labels(rows));
	}

	@Test
	public void dataWidgetsReadsWhatWasWritten() {
		DataWidgets data = new DataWidgets(RuntimeEnvironment.getApplication());
		assertNull(data.getWidget(3));
		assertEquals(7, data.isWidgetActive(3));
		data.addWidget(new InfoWidget(0, 3, "p", "p.W", 1, 2, 3, 4, 110, 40));
		data.addWidget(new InfoWidget(0, 5, "q", "q.W", 0, 0, 1, 1, 40, 40));
		data.updateActiveWidget(3, 6);
		data.updateWidgetSpan(3, 4, 2);
		InfoWidget w = data.getWidget(3);
		assertEquals(Arrays.asList("p", "p.W", 1, 2, 4, 2, 110, 40, 6), Arrays.<Object>asList(w.getWidgetPkgsName(),
				w.getWidgetClassName(), w.getWidgetX(), w.getWidgetY(), w.getWidgetSpanWidth(), w.getWidgetSpanHeight(),
				w.getWidgetMinWidth(), w.getWidgetMinHeight(), w.getWidgetIsActive()));
		assertEquals(6, data.isWidgetActive(3));
		assertTrue(data.isWidgetAvailable("q.W"));
		assertEquals(5, data.getWidgetId("q.W"));
		assertEquals(-1, data.getWidgetId("r.W"));
		assertEquals(2, data.getAllWidgets().size());
		data.deleteWidget(3);
		data.deleteWidget("q.W");
		assertEquals(0, data.getWidgetsCount());
		assertFalse(data.isWidgetAvailable("q.W"));
	}
}
