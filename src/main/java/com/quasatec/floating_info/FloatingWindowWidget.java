/*
 * Hosts an app widget inside a draggable floating window. If the helper returns no widget view, it
 * shows an error message layout instead. After the view is attached, a one-time global layout
 * listener sizes the main layout and the window to fit the widget plus its title strip, restores
 * the saved position and starts the auto-collapse timer. Touches on the window, and touches
 * forwarded from the widget through onWidgetTouchEvent, drive dragging, swipe-to-expand and edge
 * collapse. A delayed runnable then decides whether a press was a tap or a hold that shows the
 * resize handle, and dragging that handle resizes the widget, snaps it to span sizes and saves the
 * spans.
 */
package com.quasatec.floating_info;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;
import com.quasatec.floating_info.widgets.MyAppWidgetHostView;
import com.quasatec.floating_info.widgets.MyWidgetHelper;

public class FloatingWindowWidget extends FloatingWindow implements MyAppWidgetHostView.WidgetOnTouchListener{
	private MyWidgetHelper widget;
	private MyAppWidgetHostView widgetView;
	private LinearLayout.LayoutParams widgetParams;
	/**
	 * WIDGET_TITLE_HEIGHT is the part of lytMain's height not taken by the widget; it is measured
	 * once in the layout listener and subtracted from every later widget height.
	 */
	private int WIDGET_TITLE_HEIGHT, intAppWidgetId;
	private Drawable windowIcon;
	
	/**
	 * isTopEdgeTouch is recomputed on every ACTION_DOWN, and lets a press in the window's top band
	 * drag the window even when the widget forwarded the touch.
	 */
	private boolean collapseOnclick, isTopEdgeTouch;

	
	public FloatingWindowWidget(Context cntxt, WindowManager wm, MyWidgetHelper widgetHelper, final int int_appWidgetId) {
		super(cntxt, wm, R.layout.layout_widget, R.id.lytMainWidget, R.drawable.app_icon_wid, C.STOP_WIDGET);
		
		widget = widgetHelper;
		intAppWidgetId = int_appWidgetId;
		// Runs before loadSettings, which builds the collapseOnclick preference key from
		// className, so the widget id keeps each widget window's setting separate.
		setClassName(getClass().getSimpleName() + int_appWidgetId);
		loadSettings();
		// getWidget may return null; the error layout is shown instead, and setupWidgetLayout then
		// skips all sizing because widgetView stays null.
		widgetView = widget.getWidget(int_appWidgetId, this);
		if(widgetView != null)
			lytMain.addView(widgetView);
		else
			lytMain.addView(layout());
		
		// getIcon returns null when the package is not found, so the expand image can end up
		// empty.
		windowIcon = getIcon(widget.getWidgetPkgName());

		imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(C.STOP_WIDGET);
    			// The widget id rides along so the receiver of the stop broadcast can tell which
    			// widget window to close.
    			intent.putExtra(C.WIDGET_ID, int_appWidgetId);
    			context.sendBroadcast(intent);
            }
        });

		imgExpand.setImageDrawable(windowIcon);
	}
	
	// Runs shortly after a touch down: shows the resize handle on a widget press, otherwise expands/collapses on a tap
	private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
        	// A drag beyond TOUCH_GAP skips both branches and only removes any resize handle.
        	if(!isWindowMoved){
        		// A hold on the widget body, outside the top band, that has not moved shows the
        		// resize handle instead of acting as a tap.
        		if(isWidgetOnTouch && !isTopEdgeTouch){
        			addResizeImg();
        			touchCount = 0;
        			return;
        		}
        		
        		// Only a finished tap with no handle showing lands here: a collapsed window
        		// expands, while an expanded one collapses only on a top-edge tap or when
        		// collapseOnclick is set.
        		if(!isWindowOnPress && imgResize == null){
        			if(imgExpand.isShown())
        				autoExpand();
        			else if(isTopEdgeTouch || collapseOnclick)
        				autoCollapse();
        			
        			touchCount = 0;
        			return;
        		}
        	}
        	
        	// Reached after a drag, while a press outside the widget body is still held, or when a
        	// handle is already shown; any existing handle is removed.
        	removeResizeImg();
    		touchCount = 0;
        }
	};
	
	private final Drawable getIcon(String pkgName){
		PackageManager pm = context.getPackageManager();
		Drawable dIcon = null;
		try {
			dIcon = pm.getApplicationIcon(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			// The error is logged and null is returned rather than the exception being propagated.
			appHandler.saveErrorLog(null, e);
		}
		
		return dIcon;
	}
	
	private final boolean isWidgetEdgeTouch(final float x, final float y){
		// Coordinates are raw screen values checked against the window position. For example, with
		// windowPr.x=100, margin 10 and width 300, x must lie in 120..400, and y must be below
		// windowPr.y+20.
		if(x < windowPr.x + MAIN_LAYOUT_MARGIN + MAIN_LAYOUT_MARGIN || x > windowPr.x + lytMainParams.width)
			return false;
		
		if(y < windowPr.y + MAIN_LAYOUT_MARGIN + MAIN_LAYOUT_MARGIN)
			return true;
		
		return false;
	}
	
	private final LinearLayout layout() {
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		LinearLayout lytErrorMsg = new LinearLayout(context);
		// Fallback content shown only when no widget view could be obtained: centred error text on
		// black.
		lytErrorMsg.setPadding(100, 100, 100, 100);
		lytErrorMsg.setLayoutParams(textParams);
		lytErrorMsg.setOrientation(LinearLayout.VERTICAL);
		lytErrorMsg.setGravity(Gravity.CENTER);
		lytErrorMsg.setBackgroundColor(Color.BLACK);
		lytErrorMsg.addView(txtView(context.getString(R.string.settings_widget_error_text1)));
		return lytErrorMsg;
	}
	
	private final void setupWidgetLayout(){
		layoutObserver = getViewTreeObserver();
		layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				final ViewTreeObserver observer= getViewTreeObserver();
				// The listener removes itself on its first call, so sizing happens once per
				// attach; the removal method was renamed at Jelly Bean.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    observer.removeOnGlobalLayoutListener(this);
				} else {
				    observer.removeGlobalOnLayoutListener(this);
				}
				
				if(widgetView != null){
					widgetParams = (LinearLayout.LayoutParams) widgetView.getLayoutParams();
					// For example, a measured lytMain of 460 with a widget height of 400 gives a
					// title height of 60.
					WIDGET_TITLE_HEIGHT = lytMain.getHeight() - widgetParams.height;
					
					int widgetWidth = widgetParams.width;
					int widgetHeight = widgetParams.height;
					
					lytMainParams.width = widgetWidth;
					lytMainParams.height = WIDGET_TITLE_HEIGHT + widgetHeight;
					lytMain.setLayoutParams(lytMainParams);
					
					// The window is one margin larger than the main layout in each direction.
					windowPr.width = lytMainParams.width + MAIN_LAYOUT_MARGIN;
					windowPr.height = lytMainParams.height + MAIN_LAYOUT_MARGIN;
					updateLayout();
					
					// The position is loaded only after the final size is known; any pending tap
					// decision is dropped, and the collapse timer restarts or collapse happens at
					// once if isCollapsed is set.
					loadPosition();
					stopRunnable(touchRunnable);
					startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);					
					if(isCollapsed)
						autoCollapse();
				}
			}
		});
	}
	
	private final TextView txtView(String text){
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(text);
		
		return tv;
	}

	@Override
	public final String setClassName() {
		// Returns the bare class name, without the widget id appended in the constructor.
		return getClass().getSimpleName();
	}

	@Override
	public final void loadSettings(){
		super.loadSettings();
		
		final int inactiveTime = prefs.getInt("eTextWidgetInactiveTime", 0);
		collapseOnclick = prefs.getBoolean(className + ",collapseOnclick", false);
		
		// Seconds from preferences become milliseconds, so 5 gives 5000; the default of 0 makes
		// the delay zero.
		AUTO_COLLAPSE_DELAY = inactiveTime * 1000;	
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The widget host must be set up before the layout listener later sizes the widget view.
		widget.setupWidgetHost();
		setupWidgetLayout();
	}
	
	@Override
	public void onDetachedFromWindow() {
		// Pending runnables are cancelled so they cannot touch the window after it leaves the
		// screen.
		stopRunnable(autoCollapse);
		stopRunnable(touchRunnable);		
		super.onDetachedFromWindow();
	}

	@Override
	public final void widgetClick() {}
	
	@Override
	public final void onResizeWidget(final MotionEvent event){		
		switch(event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_RED));
				imgResize.setImageResource(R.drawable.resize_red);
				
				// The starting raw point and current size are the baseline for every following
				// ACTION_MOVE.
				WIDGET_STARTING_RAW_X = (int) event.getRawX();
				WIDGET_STARTING_RAW_Y = (int) event.getRawY();
				
				windowWidth = lytMainParams.width;
				windowHeight = lytMainParams.height;
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				// The gap is start minus current, so dragging right or down makes it negative and
				// grows the size: a start of 500 and a finger at 560 give -60, turning width 300
				// into 360.
				widgetGapX = (int) (WIDGET_STARTING_RAW_X - event.getRawX());
				widgetGapY = (int) (WIDGET_STARTING_RAW_Y - event.getRawY());
				
				final int newWidth = (int) (windowWidth - widgetGapX);
				final int newHeight = (int) (windowHeight - widgetGapY);
				
				// Each axis is applied only above MIN_RESIZE, and the handle is moved to stay at
				// the new bottom-right corner.
				if(newWidth > MIN_RESIZE){
					lytMainParams.width = newWidth;
					imgResize.setX(MAIN_LAYOUT_MARGIN + lytMainParams.width - imgResize.getWidth());					
				}
				if(newHeight > MIN_RESIZE){
					lytMainParams.height = newHeight;
					imgResize.setY(MAIN_LAYOUT_MARGIN + lytMainParams.height - imgResize.getHeight());
				}
				
				lytMain.setLayoutParams(lytMainParams);
				
				windowPr.width = lytMainParams.width + MAIN_LAYOUT_MARGIN; 
				windowPr.height = lytMainParams.height + MAIN_LAYOUT_MARGIN;
				updateLayout();
				
				// The widget fills the main layout below the title strip.
				widgetParams.width = lytMainParams.width;
				widgetParams.height = lytMainParams.height - WIDGET_TITLE_HEIGHT;
				widgetView.setLayoutParams(widgetParams);
				
				// The live size is converted to widget cell spans, and the spans back to pixel
				// sizes; ACTION_UP snaps to those pixel sizes.
				resizeSpanX = util.getWidgetSpanWidth(context, MAIN_LAYOUT_MARGIN + newWidth);
				resizeSpanY = util.getWidgetSpanHeight(context, MAIN_LAYOUT_MARGIN + newHeight - WIDGET_TITLE_HEIGHT);
				
				resizeWidth = util.getLayoutWidgetWidth(context, resizeSpanX);
				resizeHeight = util.getLayoutWidgetHeight(context, resizeSpanY);
				
				widget.updateWidget(widgetView, resizeSpanX, resizeSpanY);
				break;
				
			case MotionEvent.ACTION_UP:
				// On release the window takes the snapped size, lytMain is one margin smaller plus
				// the title strip, and the spans are saved under this widget id.
				lytMainParams.width = resizeWidth - MAIN_LAYOUT_MARGIN;
				lytMainParams.height = resizeHeight - MAIN_LAYOUT_MARGIN + WIDGET_TITLE_HEIGHT;
				
				lytMain.setLayoutParams(lytMainParams);
				
				imgResize.setX(MAIN_LAYOUT_MARGIN + lytMainParams.width - imgResize.getWidth());
				imgResize.setY(MAIN_LAYOUT_MARGIN + lytMainParams.height - imgResize.getHeight());
				
				windowPr.width = resizeWidth;
				windowPr.height = resizeHeight;
				updateLayout();
				
				widgetParams.width = lytMainParams.width;
				widgetParams.height = lytMainParams.height - WIDGET_TITLE_HEIGHT;
				widgetView.setLayoutParams(widgetParams);
				
				widget.updateWidget(widgetView, resizeSpanX, resizeSpanY);
				widget.saveWidgetSpan(intAppWidgetId, resizeSpanX, resizeSpanY);
				
				setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_BLUE));
				imgResize.setImageResource(R.drawable.resize_blue);
				break;
		}
	}
	
	@Override
	public final boolean removeResizeImg(){
		boolean success = true;
		
		// Returns false when no handle is shown; otherwise it removes the handle and restarts both
		// hide timers.
		if(imgResize != null){
			removeView(imgResize);
			imgResize = null;
			setBackground(1);
			
			startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
			startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
		}else
			success = false;
		
		return success;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean isConsumed = false;
		
		// DOWN records start points, increments touchCount, cancels timers and schedules
		// touchRunnable, which later classifies the press.
		switch(e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if(isWidgetEdgeTouch(e.getRawX(), e.getRawY())){
					addTopTouchView();
					isTopEdgeTouch = true;
				}else
					isTopEdgeTouch = false;
				
				if(imgResize == null) setBackground(0);
				
				STARTING_X = (int) e.getX();
				STARTING_Y = (int) e.getY();
			    STARTING_RAW_X = (int) e.getRawX();
			    STARTING_RAW_Y = (int) e.getRawY();
			    isWindowMoved = false;
			    isWindowOnPress = true;
			    
			    touchCount++;
			    
			    stopRunnable(autoCollapse);
			    stopRunnable(autoHideTopBar);
			    
			    startRunnable(touchRunnable, TOUCH_TIMER);
			    showCloseImg();
				break;
						
			case MotionEvent.ACTION_UP:
				savePosition(imgExpand.isShown());
				isWindowOnPress = false;
				checkCollapseYWindows();
				removeTopTouchView();
				isWidgetOnTouch = false;

				// While a resize handle is shown, the timers are not restarted and the event is
				// consumed.
				if(imgResize != null){
					isConsumed = true;
					break;
				}
				
				setBackground(1);
				
				startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
				startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);				
				// Only a moved window consumes ACTION_UP, so a still tap is left unconsumed.
				if(isWindowMoved)
					isConsumed = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				int differenceX = (int) (STARTING_RAW_X - e.getRawX());
				// Movement beyond TOUCH_GAP on either axis marks a drag, which stops touchRunnable
				// from treating the press as a tap or a hold.
				if(differenceX > TOUCH_GAP || differenceX < -TOUCH_GAP)
					isWindowMoved = true;
				
				if(imgExpand.isShown() && (differenceX > SWIPE_EXPAND_GAP || differenceX < -SWIPE_EXPAND_GAP)){
					autoExpand();
					setLayoutBackGround(this, null);
					setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_PRESS));
				}
				
				int differenceY = (int) (STARTING_RAW_Y - e.getRawY());
				if(differenceY > TOUCH_GAP || differenceY < -TOUCH_GAP)
					isWindowMoved = true;
				
				// Presses on the widget body, outside the top band, do not move the window.
				if(isWidgetOnTouch && !isTopEdgeTouch)
					break;
				
				// A collapsed window, with imgExpand showing, slides only vertically; X follows
				// the finger only when expanded.
				if(!imgExpand.isShown()) windowPr.x = (int) (e.getRawX() - STARTING_X);
				windowPr.y = (int) (e.getRawY() - STARTING_Y);
				
				updateLayout();
				
				// Dragging within SWIPE_COLLAPSE_GAP of either screen edge collapses the window,
				// with a different first argument for each edge.
				if(e.getRawX() > getDisplayWidth() - SWIPE_COLLAPSE_GAP)
					autoCollapse(false, true);
				else if(e.getRawX() < SWIPE_COLLAPSE_GAP)
					autoCollapse(true, true);
				
				break;
		}

		return isConsumed;
	}
	
	@Override
	public final boolean onWidgetTouchEvent(final MotionEvent e, final boolean isOnTouch){
		// Records whether the widget reported the touch, then reuses the window's own touch
		// handling.
		isWidgetOnTouch = isOnTouch;
		return onTouchEvent(e);
	}
}
