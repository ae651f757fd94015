/*
 * Runs the app's start inside Robolectric with native graphics, so the screen can be drawn into a
 * real bitmap. The billing bind intent is routed to an in-process InAppBillingStandIn,
 * ActivityMain is built, and the service it asked for is created and started by hand. Then the
 * drawer entries and the clickable texts of the content frame are printed, and the decor view is
 * drawn to a PNG. The main looper is drained after each start, so posted work has run before
 * anything is read.
 */
package com.quasatec.floating_info;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: Robolectric plays the host. It hands the billing stand-in to bindService as
 * the Play Store would, creates ActivityMain through its lifecycle, starts FloatingService as
 * Android would, prints what the screen shows and writes a PNG of it to target/start-screen.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The intent has to match the app's bind intent in both action and package. Otherwise
		// bindService finds no service and billing stays unbound.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(app));

		// setup() takes the activity through create, start, resume and visible. So its views are
		// laid out, and its startService call is recorded, before the looper is idled.
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(FloatingService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("FloatingService started: " + service.getComponent().getShortClassName());

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		System.out.println("Drawer:");
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			System.out.println("  " + i + ". " + drawer.getAdapter().getItem(i));
		}
		System.out.println("Launch screen:");
		printTexts(activity.findViewById(R.id.content_frame));

		View root = activity.getWindow().getDecorView();
		// The decor view only has a size after setup's layout pass. A zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		// The target directory must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	/**
	 * Walks the views depth-first and prints only clickable TextViews, such as the launch tiles.
	 * It does not descend into them; plain labels and views without text print nothing.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isClickable()) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
