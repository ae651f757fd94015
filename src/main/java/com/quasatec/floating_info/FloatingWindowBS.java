/*
 * Shows a floating shortcut window that adds an extra icon to lytMain and reacts to taps through a
 * delayed check. Each press schedules touchRunnable after TOUCH_TIMER. When it runs with
 * touchCount above 1, it broadcasts C.START_BS_FULL, stores a lock-view flag and collapses.
 * Otherwise an unmoved, unpressed touch expands or collapses the window depending on whether
 * imgExpand is shown. On attach the stored flag is checked, so the lock-view request is sent again
 * after the window is re-added.
 */
package com.quasatec.floating_info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

public class FloatingWindowBS extends FloatingWindow {
	
	/**
	 * Field initializers run after the super constructor call and before the constructor body, so
	 * this view exists when the body adds it to lytMain.
	 */
	private ImageView imgExpandIcon = imgExpandIcon();
	
	public FloatingWindowBS(Context ctx, WindowManager wm) {
        super(ctx, wm, R.layout.layout_shortcut,
        		R.id.lytMainAdd, R.drawable.app_icon_blo, C.STOP_BS);
        
        lytMain.addView(imgExpandIcon);
    }
	
	private final ImageView imgExpandIcon() {
		LinearLayout.LayoutParams lytParams =
				new LinearLayout.LayoutParams(util.dpToPx(context, 50), util.dpToPx(context, 50));
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(lytParams);
		// Fifty dp square with five dp padding on every side, so the drawable itself fills 40 dp.
		imageView.setPadding(util.dpToPx(context, 5), util.dpToPx(context, 5), 
				util.dpToPx(context, 5), util.dpToPx(context, 5));
		imageView.setImageResource(R.drawable.app_icon_blo);
		return imageView;
	}
	
	private final void showLockView() {
		context.sendBroadcast(new Intent(C.START_BS_FULL));
		
		// FloatingWindowBSFull clears the literal key FloatingWindowBSshowLockView. That matches
		// this key only when className equals this class's simple name, which is what setClassName
		// returns.
		editor.putBoolean(className + "showLockView", true);
		editor.commit();
	}
	
	private final Runnable touchRunnable = new Runnable() {
		@Override
		public void run() {
			if (touchCount > 1) {
				showLockView();
				autoCollapse();
			} else {
				if (!isWindowMoved) {
					// When the window is held down and imgExpand is visible, nothing toggles; the
					// early return still resets touchCount first.
					if (isWindowOnPress) {
						if (imgExpand.isShown()) {
							touchCount = 0;
							return;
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
			
			touchCount = 0;
		}
	};
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		loadPosition();
		// The stored flag takes priority over the collapsed state, so a window that was locked
		// re-requests the lock view instead of restoring its collapse.
		if (prefs.getBoolean(className + "showLockView", false)) {
			showLockView();
		} else {
			if (isCollapsed) {
				autoCollapse();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Only a press acts here; the other actions do nothing beyond the super.onTouchEvent call
		// above.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:						
				startRunnable(touchRunnable, TOUCH_TIMER);				
				break;
				
			case MotionEvent.ACTION_UP:				
				break;
				
			case MotionEvent.ACTION_CANCEL:				
				break;
				
			case MotionEvent.ACTION_MOVE:				
				break;
				
			case MotionEvent.ACTION_OUTSIDE:				
				break;
		}
		
		// Returns true for every action, so the window keeps receiving the rest of each gesture.
		return true;
	}
	
	@Override
	public final String setClassName() {
		return getClass().getSimpleName();
	}
}
