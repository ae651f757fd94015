/*
 * Covers the display with a dimmed overlay holding a slide-to-unlock control: a rounded track, a
 * faint shadow copy of the knob, and the knob on top. On attach, showLockView hides the normal
 * shortcut views and builds the overlay once. It then posts autoHide, which hides the controls
 * after HIDE_TIME, and autoShadowImg, which slides the shadow along the track as a hint. Tapping
 * the backdrop shows the controls again and restarts both timers. Dragging the knob past the
 * track's right end and releasing clears FloatingWindowBS's lock flag and broadcasts
 * C.STOP_BS_FULL.
 */
package com.quasatec.floating_info;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

public class FloatingWindowBSFull extends FloatingWindow {
	private RelativeLayout lytUnlockAlertWindow;
	private ImageView imgUnlockBg, imgUnlock, shadowImgUnlock;
	private boolean isUnlock;
	private static final int HIDE_TIME = 3000;
	private int unlockX, unlockY, unlockSize, unlockLenght;
	
	public FloatingWindowBSFull(Context ctx, WindowManager wm) {
        super(ctx, wm, R.layout.layout_shortcut,
        		R.id.lytMainAdd, R.drawable.app_icon_blo, C.STOP_BS);
        
        // The track is centred horizontally and sits two knob heights above the bottom. For a 1080
        // px wide display, unlockLenght is 810 and unlockX is 135, so the track spans x 135 to
        // 945.
        unlockSize = util.dpToPx(context, 50);
        unlockLenght = (int) (getDisplayWidth() * 0.75);
        unlockX = (getDisplayWidth() - unlockLenght) / 2;
        unlockY = getDisplayHeight() - unlockSize * 2;
    }
	
	private final Drawable getBackgroundBlack() {
		GradientDrawable bg = null;
		
		try {	
			int bgColor = Color.parseColor("#aa000000");
			int pxRadius = util.dpToPx(context, 30);
			
			// Using the same color at both gradient ends gives a flat fill.
			bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[] {bgColor, bgColor});
			bg.setShape(GradientDrawable.RECTANGLE);
			// Eight values are x/y radius pairs for the four corners, all 30 dp, so every corner
			// is equally rounded.
			bg.setCornerRadii(new float[] {pxRadius, pxRadius, 
					pxRadius, pxRadius,	pxRadius, pxRadius, pxRadius, pxRadius});
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the method returns null, and that null is passed on to
			// setLayoutBackGround.
			bg = null;
		}
		
		return bg;
	}
	
	private final Runnable autoShadowImg = new Runnable() {
		@Override
		public void run() {
			if (shadowImgUnlock != null) {
				// Moves the shadow from the track's left end until its right edge meets the
				// track's right end. With unlockX 135 on a 1080 px display, that end is 945 minus
				// the knob width.
				ObjectAnimator oa = ObjectAnimator.ofFloat(shadowImgUnlock, "x",
						unlockX, (getDisplayWidth() - unlockX - imgUnlock.getWidth()))
						.setDuration(1000);
				
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(oa);
				animSet.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator arg0) {}
					@Override
					public void onAnimationEnd(Animator arg0) {
						if (shadowImgUnlock != null) {
							// Snaps the shadow back to the start so it rests at the track's left
							// end until the next hint.
							shadowImgUnlock.setX(unlockX);
						}
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {}
					@Override
					public void onAnimationStart(Animator arg0) {}
				});
				animSet.start();
			}
		}
	};
	
	private final Runnable autoHide = new Runnable() {
		@Override
		public void run() {
			// imgUnlockBg is only set by showLockView, so a run before the overlay is built does
			// nothing.
			if (imgUnlockBg != null) {
				imgUnlockBg.setVisibility(View.INVISIBLE);
				shadowImgUnlock.setVisibility(View.INVISIBLE);
				imgUnlock.setVisibility(View.INVISIBLE);
				
				// Clears the dim backdrop along with the controls; the backdrop's click listener
				// restores it.
				lytUnlockAlertWindow.setBackgroundColor(Color.parseColor("#00000000"));
			}
		}
	};
	
	@SuppressLint("ClickableViewAccessibility")
	private final ImageView imgUnlock() {
		// Returns the cached knob once imgUnlock is assigned, and a fresh view while it is still
		// null.
		if (imgUnlock != null) {
			return imgUnlock;
		}
		
		RelativeLayout.LayoutParams lytParams = 
				new RelativeLayout.LayoutParams(unlockSize, unlockSize);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(lytParams);
		imageView.setX(unlockX);
		imageView.setY(unlockY);
		imageView.setImageResource(R.drawable.app_icon_blo);
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Stores where inside the knob the finger landed, so ACTION_MOVE keeps
						// that offset while dragging.
						STARTING_X = (int) event.getX();
						// Stops the pending hide while the knob is being dragged; ACTION_UP posts
						// it again.
						handler.removeCallbacks(autoHide);
						isUnlock = false;
						break;
						
					case MotionEvent.ACTION_UP:
						// isUnlock is reset on each press and set only by a move past the end, so
						// a release counts only if this gesture crossed the threshold.
						if (isUnlock) {
							editor.putBoolean("FloatingWindowBSshowLockView", false);
							editor.commit();
							context.sendBroadcast(new Intent(C.STOP_BS_FULL));
						}
						
						// The knob returns to the track start on every release, whether or not it
						// unlocked.
						v.setX(unlockX);
						handler.postDelayed(autoHide, HIDE_TIME);
						break;
						
					case MotionEvent.ACTION_CANCEL:
						
						break;
						
					case MotionEvent.ACTION_MOVE:
						float newPos = (event.getRawX() - STARTING_X);
						// The knob follows the finger only inside the track. Once newPos reaches
						// the limit, it stays at its last position.
						if (newPos >= unlockX) {
							if (newPos < (getDisplayWidth() - unlockX - v.getWidth())) {
								v.setX(newPos);
							}
						}
						// Strictly greater, so a position exactly at the limit neither moves the
						// knob nor unlocks. For example, with width 1080, unlockX 135 and knob
						// width 150, the limit is 795, and a newPos of 800 unlocks.
						if (newPos > (getDisplayWidth() - unlockX - v.getWidth())) {
							isUnlock = true;
						}
						break;
						
					case MotionEvent.ACTION_OUTSIDE:
						
						break;
				}
				
				return true;
			}
		});
		
		return imageView;
	}
	
	private final RelativeLayout lytUnlockAlertWindow() {
		RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams
				(getDisplayWidth(), getDisplayHeight());
		RelativeLayout lytMain = new RelativeLayout(context);
		lytMain.setLayoutParams(lytParams);
		lytMain.setBackgroundColor(Color.parseColor("#88000000"));
		// The listener reads the control fields when a click happens, after showLockView has
		// assigned them.
		lytMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imgUnlockBg.setVisibility(View.VISIBLE);
				shadowImgUnlock.setVisibility(View.VISIBLE);
				imgUnlock.setVisibility(View.VISIBLE);
				
				lytUnlockAlertWindow.setBackgroundColor(Color.parseColor("#88000000"));
				
				// Removing before posting keeps one pending run of each runnable, however often
				// the backdrop is tapped.
				handler.removeCallbacks(autoHide);
				handler.postDelayed(autoHide, HIDE_TIME);
				
				handler.removeCallbacks(autoShadowImg);
				handler.postDelayed(autoShadowImg, 500);
			}
		});
		
		return lytMain;
	}
	
	/**
	 * Gives the track the same size and position used to compute the knob's drag limits.
	 */
	private final ImageView lytUnlockBg() {
		if (imgUnlockBg != null) {
			return imgUnlockBg;
		}
		
		RelativeLayout.LayoutParams lytParams = new RelativeLayout.LayoutParams
				(unlockLenght, unlockSize);
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(lytParams);
		imageView.setX(unlockX);
		imageView.setY(unlockY);
		setLayoutBackGround(imageView, getBackgroundBlack());
		
		return imageView;
	}
	
	private final void showLockView() {
		// The null check builds the overlay only once per instance, even if the window is attached
		// again.
		if (lytUnlockAlertWindow == null) {
			lytMain.setVisibility(View.GONE);
			imgClose.setVisibility(View.GONE);
			
			lytUnlockAlertWindow = lytUnlockAlertWindow();
			
			imgUnlockBg = lytUnlockBg();
			
			// Order matters: imgUnlock is still null here, so this creates a separate view.
			// Assigning imgUnlock first would make the shadow and the knob the same view.
			shadowImgUnlock = imgUnlock();
			shadowImgUnlock.setAlpha(0.2F);
			
			imgUnlock = imgUnlock();
			
			lytUnlockAlertWindow.addView(imgUnlockBg);
			lytUnlockAlertWindow.addView(shadowImgUnlock);
			// Added last so the knob is drawn above the track and the shadow.
			lytUnlockAlertWindow.addView(imgUnlock);
			addView(lytUnlockAlertWindow);
			
			handler.removeCallbacks(autoHide);
			handler.postDelayed(autoHide, HIDE_TIME);
			
			handler.removeCallbacks(autoShadowImg);
			handler.postDelayed(autoShadowImg, 500);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		showLockView();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch without calling super.onTouchEvent, unlike FloatingWindowBS.
		return true;
	}
	
	@Override
	public final String setClassName() {
		return getClass().getSimpleName();
	}
}
