package com.quasatec.floating_info;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.DataShortcut;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.utils.InfoShortcut;

import java.util.List;

public class FloatingWindowShortcuts extends FloatingWindow {

	/**
	 * Fraction of the display length the shortcut strip may fill. For example, on a 1000 px tall
	 * display in vertical layout, the strip stops growing once its total would exceed 900 px.
	 */
	private static final double DISPLAY_LIMIT = 0.9;

	private ImageView imgExpandIcon;

	private boolean cBoxFloatingOk;

	private boolean lytMain_HORIZONTAL;

	private DataShortcut shortcutData;


	public FloatingWindowShortcuts(Context context, WindowManager windowManager) {
		super(context, windowManager, R.layout.layout_shortcut, R.id.lytMainAdd,
				R.drawable.app_icon_sho, C.STOP_SHORTCUT);

		shortcutData = new DataShortcut(context);

		// Precreate expand icon so that we don't need to recreate it every time
		this.imgExpandIcon = imgExpandIcon();
		// The expand icon must stay child 0. The refresh code removes only from index 1 onward, so
		// shortcut views must always follow it.
		lytMain.addView(imgExpandIcon);

		// Set the orientation
		if (lytMain_HORIZONTAL) {
			lytMain.setOrientation(LinearLayout.HORIZONTAL);
			imgExpandIcon.setRotation(-90);
		} else {
			lytMain.setOrientation(LinearLayout.VERTICAL);
			imgExpandIcon.setRotation(0);
		}
	}

	@Override
	public final void loadSettings() {
		super.loadSettings();
		cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);

		lytMain_HORIZONTAL = prefs.getBoolean("lytMain_HORIZONTAL" + className, false);

		// The preference holds seconds, converted here to milliseconds. The default of 5 gives
		// 5000 ms.
		AUTO_COLLAPSE_DELAY = (prefs.getInt("eTextShortcutInactiveTime", 5)) * 1000;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		addShortcut();

		loadPosition();

		if (isCollapsed) {
			autoCollapse();
		}

		startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
	}

	@Override
	public void onDetachedFromWindow() {
		if (shortcutData != null) {
			shortcutData.close();
		}

		// Stop pending runnables so none act on the views after the window is removed.
		stopRunnable(touchRunnable);
		stopRunnable(autoCollapse);

		super.onDetachedFromWindow();
	}

	private final void addShortcut() {
		// Starts at one 50 dp slot for the expand icon, so each shortcut adds 50 dp on top. With 3
		// shortcuts this gives 200 dp before the margin is added.
		int totalShortcutSize = util.dpToPx(context, 50);

		List<InfoShortcut> shortcuts = shortcutData.getAllShortcut();

		// A null list and an empty list both end in the same broadcast to open the shortcut list.
		if (shortcuts == null) {
			// Open the shortcut list
			context.sendBroadcast(new Intent(C.LAUNCH_SHORTCUT_LIST));
		} else {
			if (shortcuts != null && shortcuts.size() > 0) {
				// Vertical layout
				if (lytMain.getOrientation() == LinearLayout.VERTICAL) {
					for (InfoShortcut shortcut : shortcuts) {
						totalShortcutSize += util.dpToPx(context, 50);
						// Check if we have enough space to add the view in
						if (totalShortcutSize <= getDisplayHeight()
								* DISPLAY_LIMIT) {
							lytMain.addView(imgShortcut(shortcut));
							// Update window size
							windowPr.width = util.dpToPx(context, 50)
									+ MAIN_LAYOUT_MARGIN;
							windowPr.height = totalShortcutSize
									+ MAIN_LAYOUT_MARGIN;
							updateLayout();
						} else {
							// We no longer have space for anymore views, so break
							// out of the loop
							break;
						}
					}
				} else {
					// Horizontal layout
					for (InfoShortcut shortcut : shortcuts) {
						totalShortcutSize += util.dpToPx(context, 50);
						// Check if we have enough space to add the view in
						if (totalShortcutSize <= getDisplayWidth() * DISPLAY_LIMIT) {
							lytMain.addView(imgShortcut(shortcut));
							// Update window size
							windowPr.width = totalShortcutSize
									+ MAIN_LAYOUT_MARGIN;
							windowPr.height = util.dpToPx(context, 50)
									+ MAIN_LAYOUT_MARGIN;
							updateLayout();
						} else {
							// We no longer have space for anymore views, so break
							// out of the loop
							break;
						}
					}
				}

			} else {
				// There are no shortcuts in DB
				context.sendBroadcast(new Intent(C.LAUNCH_SHORTCUT_LIST));
			}
		}
	}

	/**
	 * Counts the expand icon, every stored shortcut, and one extra slot for the shortcut about to
	 * be added. With 4 shortcuts this is 50 + 200 + 50 = 300 dp.
	 */
	private final int getTotalShortcutSize() {
		int totalShortcutSize = util.dpToPx(context, 50);

		// Get short cut info from DB
		int shortcutSize = shortcutData.getShortcutCount();

		// Get total shortcut size
		totalShortcutSize += shortcutSize * util.dpToPx(context, 50);

		// Add one more icon size
		totalShortcutSize += util.dpToPx(context, 50);

		return totalShortcutSize;
	}

	private final ImageView imgExpandIcon() {
		final LinearLayout.LayoutParams LYT = new LinearLayout.LayoutParams(util.dpToPx(context, 50), util.dpToPx(context, 50));
		ImageView imgExpandIcon = new ImageView(context);
		imgExpandIcon.setLayoutParams(LYT);
		imgExpandIcon.setPadding(util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5));
		imgExpandIcon.setImageResource(R.drawable.app_icon_3_dots);

		return imgExpandIcon;
	}

	private final ImageView imgShortcut(final InfoShortcut app) {
		final LinearLayout.LayoutParams LYT = new LinearLayout.LayoutParams(util.dpToPx(context, 50), util.dpToPx(context, 50));

		PackageManager packageManager = context.getPackageManager();
		Drawable icon = null;
		try {
			// Try getting the application icon, and log if it fails
			icon = packageManager.getApplicationIcon(app.getAppPkg());
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is missing, the icon stays null and the view is still added without
			// an image.
			appHandler.saveErrorLog(null, e);
		}

		ImageView imgView = new ImageView(context);
		imgView.setLayoutParams(LYT);
		imgView.setPadding(util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5));
		imgView.setImageDrawable(icon);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(app.getAppPkg(), app.getAppClass()));
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// The app was uninstalled after it was stored: say so instead of crashing.
					appHandler.saveErrorLog(null, e);
					Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				autoCollapse();
			}
		});
		// A long press deletes the shortcut and rebuilds every child after the expand icon from
		// the stored data.
		imgView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Remove shortcut
				removeShortcut(app.getShortcutId());
				// Refresh views
				lytMain.removeViews(1, lytMain.getChildCount() - 1);
				// Add shortcuts
				addShortcut();
				// restart auto collapse runnable
				startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
				// Returning true consumes the long press, so the click listener does not also
				// launch the app.
				return true;
			}
		});

		return imgView;
	}

	private final void removeShortcut(int shortcutId) {
		shortcutData.deleteSingleShortcut(shortcutId);
	}

	private final Runnable touchRunnable = new Runnable() {
		public void run() {

			// A touchCount above 1 when this runs is treated as multiple taps.
			if (touchCount > 1) {
				if (imgExpand.isShown()) {
					// Don't do anything while collapsed
					touchCount = 0;
					return;
				}
				// Multiple taps
				int shortcutSize = shortcutData.getShortcutCount();

				// Without the cToolsOk preference, once more than one shortcut is stored the list
				// is not opened and a limit message is shown instead.
				if (!cBoxFloatingOk && shortcutSize > 1) {
					// stop the touch runnable
					stopRunnable(touchRunnable);
					// Display a message
					Toast.makeText(context, context.getString(R.string.shortcut_limit),
							(Toast.LENGTH_LONG)).show();
					// restart auto collapse runnable
					startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
					touchCount = 0;
					return;
				} else {
					// Check total shortcut
					if (lytMain.getOrientation() == LinearLayout.VERTICAL) {
						// Vertical layout
						int totalShortcutSize = getTotalShortcutSize();
						if (totalShortcutSize > getDisplayHeight()
								* DISPLAY_LIMIT) {
							// stop the touch runnable
							stopRunnable(touchRunnable);
							// Display a message
							Toast.makeText(context,
									context.getString(R.string.no_space),
									Toast.LENGTH_LONG).show();
							// Add shortcut in case it's not added yet
							if (lytMain.getChildCount() <= 1) {
								addShortcut();
							}
							startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
							touchCount = 0;
							return;
						}
					} else {
						// Horizontal layout
						int totalShortcutSize = getTotalShortcutSize();

						if (totalShortcutSize > getDisplayWidth()
								* DISPLAY_LIMIT) {
							// stop the touch runnable
							stopRunnable(touchRunnable);
							// Display a message
							Toast.makeText(context,
									context.getString(R.string.no_space),
									Toast.LENGTH_LONG).show();
							// Add shortcut in case it's not added yet
							if (lytMain.getChildCount() <= 1) {
								addShortcut();
							}
							startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
							touchCount = 0;
							return;
						}

					}

				}

				// Open the shortcut list
				context.sendBroadcast(new Intent(C.LAUNCH_SHORTCUT_LIST));

			} else {
				// If on press
				if (!isWindowMoved) {
					if (isWindowOnPress) {
						if (imgExpand.isShown()) {
							// Don't change orientation while collapsed
							touchCount = 0;
							return;
						} else {
							// Toggle the orientation
							if (lytMain.getOrientation() == LinearLayout.HORIZONTAL) {
								lytMain.setOrientation(LinearLayout.VERTICAL);
								imgExpandIcon.setRotation(0);
								// Same key as read in loadSettings, so each window class keeps its
								// own orientation across restarts.
								editor.putBoolean("lytMain_HORIZONTAL" + className, false);
								editor.commit();
							} else {
								lytMain.setOrientation(LinearLayout.HORIZONTAL);
								imgExpandIcon.setRotation(-90);
								editor.putBoolean("lytMain_HORIZONTAL" + className, true);
								editor.commit();
							}
							// Remove all shortcut views
							lytMain.removeViews(1, lytMain.getChildCount() - 1);
							// Add the view once again
							addShortcut();
						}
					} else {
						if (imgExpand.isShown()) {
							autoExpand();
						} else {
							autoCollapse();
						}
					}
				}
			}

			// Reset so the next gesture counts taps from zero.
			touchCount = 0;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// First stop autoCollapse, then run touchRunnable
				stopRunnable(autoCollapse);
				// The 400 ms delay lets further taps raise touchCount before the runnable decides
				// between a single and a multiple tap.
				startRunnable(touchRunnable, TOUCH_TIMER);
				break;
			case MotionEvent.ACTION_UP:
				// Start back the runnable
				startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
				// Start auto hide top bar
				startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
				break;
		}
		// Always consuming the event keeps ACTION_UP coming, so autoCollapse is restarted after
		// every gesture.
		return true;
	}

	@Override
	public final String setClassName() {
		return this.getClass().getSimpleName();
	}
}
