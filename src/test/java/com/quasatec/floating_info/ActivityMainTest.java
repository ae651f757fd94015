/*
 * Starts the real ActivityMain under Robolectric and reads its state off the views: the drawer
 * rows and their highlight, the fragment in content_frame, the banner and the started services.
 * Each click or key press must be followed by settle, so that fragment commits and the drawer
 * slide have finished before anything is read.
 */
package com.quasatec.floating_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import java.time.Duration;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdView;
import com.quasatec.floating_info.utils.FragmentNavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the app, the drawer and its keys, through ActivityMain as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	/**
	 * Looks only at the direct children of main_settings, so a banner nested deeper would count as
	 * absent.
	 */
	private static boolean hasAd(ActivityMain activity) {
		LinearLayout main = (LinearLayout) activity.findViewById(R.id.main_settings);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof AdView) return true;
		}
		return false;
	}

	private static String shownFragment(ActivityMain activity) {
		// Throws NullPointerException when content_frame holds no fragment, so call it only after
		// a screen has been shown.
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName();
	}

	/**
	 * Runs what the main looper has due (fragment commits) over a second of frames; the drawer's
	 * slide advances on each frame, as a display drawing it would make it.
	 */
	private static void settle(ActivityMain activity) {
		// Ten steps of 100 ms make one second; computeScroll on each step is what moves the
		// drawer's slide, so isDrawerOpen changes.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			activity.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	/** The drawer row on screen that getView painted highlighted. */
	private static int highlightedRow(ListView drawer) {
		// Returns a child index, which equals the adapter position only while the first row is on
		// screen, or -1 when no row has the colour; each row's lyt_navi background must be a
		// ColorDrawable or the cast fails.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (((ColorDrawable) drawer.getChildAt(i).findViewById(R.id.lyt_navi).getBackground()).getColor() == Color.parseColor("#88ffffff")) return i;
		}
		return -1;
	}

	@Test
	public void openingShowsDrawerLaunchScreenAndStartsService() {
		// setup() takes the activity through create, start and resume, so the drawer and the
		// launch fragment are already in place.
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals(activity.getString(R.string.about_app), drawer.getAdapter().getItem(5));
		assertTrue(((FragmentNavigationDrawer) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentLaunchFloating"));
		boolean serviceStarted = false;
		for (Intent started : shadowOf(activity).getAllStartedServices()) {
			serviceStarted |= started.getComponent() != null
					&& FloatingService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(serviceStarted);
		assertTrue("no prime: the banner is shown", hasAd(activity));

		// cToolsOk in the Pref file marks prime; only an activity built afterwards reads it, so a
		// second activity is created for the check.
		activity.getSharedPreferences("com.quasatec.floating_info.Pref", Context.MODE_PRIVATE).edit()
				.putBoolean("cToolsOk", true).commit();
		assertFalse("prime: no banner", hasAd(Robolectric.buildActivity(ActivityMain.class).setup().get()));
	}

	@Test
	public void drawerRowsSwapFragmentsAndBackReturnsToLaunchScreen() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		FragmentNavigationDrawer drawerLayout = (FragmentNavigationDrawer) activity.findViewById(R.id.drawer_layout);
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);

		// The view is null and the position and id are both 1, so the settings row is picked by
		// position alone.
		drawer.performItemClick(null, 1, 1);
		settle(activity);
		assertEquals("FragmentSettings", shownFragment(activity));
		assertEquals(activity.getString(R.string.settings), activity.getTitle());
		assertEquals(1, highlightedRow(drawer));

		drawer.performItemClick(null, 5, 5);
		settle(activity);
		assertEquals("FragmentAboutMe", shownFragment(activity));
		assertEquals(5, highlightedRow(drawer));

		// Menu opens the drawer; Back closes it first, then returns to the launch screen.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle(activity);
		assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
		// The first Back only closes the open drawer and leaves the about screen; the second
		// returns to the launch screen and moves the highlight back to row 0.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(activity);
		assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
		assertEquals("FragmentAboutMe", shownFragment(activity));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(activity);
		assertEquals("FragmentLaunchFloating", shownFragment(activity));
		assertEquals(0, highlightedRow(drawer));
	}
}
