/*
 * Builds the shared shortcut window but hides its main layout and close icon at once. It consumes
 * every touch without passing it to the superclass, and its attach and detach hooks only delegate.
 */
package com.quasatec.floating_info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

public class FloatingWindowBSNavi extends FloatingWindow {
	
	public FloatingWindowBSNavi(Context ctx, WindowManager wm) {
        super(ctx, wm, R.layout.layout_shortcut,
        		R.id.lytMainAdd, R.drawable.app_icon_blo, C.STOP_BS);
        
        lytMain.setVisibility(View.GONE);
        imgClose.setVisibility(View.GONE);
    }
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true without calling super.onTouchEvent, so the superclass gets no touch
		// handling here.
		return true;
	}
	
	@Override
	public String setClassName() {
		return getClass().getSimpleName();
	}
}
