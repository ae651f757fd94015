/*
 * Runs a draggable overlay widget that a WindowManager hosts, built on a RelativeLayout into which
 * a subclass layout is inflated. Touches on the window, or on its collapsed edge icon, move it by
 * changing windowPr and pushing it through updateLayout. Dragging to a screen edge, a broadcast,
 * or a delayed Handler runnable shrinks it to the icon, and autoExpand brings it back. A
 * bottom-right handle resizes it, and the size is stored as spans. Positions, spans and collapse
 * state are kept in SharedPreferences under keys prefixed by className, so setClassName must
 * return a value before loadSettings runs and windowPr exists only after attachment.
 */
package com.quasatec.floating_info.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasatec.floating_info.R;

/**
 * Subclasses must supply the name from setClassName, and can call setupWidgetLayout and
 * setCallback when they hold line charts.
 */
public abstract class FloatingWindow extends RelativeLayout {
    public Context context;
    public WindowManager windowManager;
    /**
     * Assigned in onAttachedToWindow from this view's own layout params; drag, collapse and expand
     * change its fields and then push it with updateLayout.
     */
    public WindowManager.LayoutParams windowPr;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the posted runnables
     * run on that thread.
     */
    public Handler handler = new Handler();
    public AppHandler appHandler;
    public C util;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * The same params object lytMain uses; resize code edits width and height here and then
     * reapplies it with setLayoutParams.
     */
    public RelativeLayout.LayoutParams lytMainParams;
    public ImageView imgClose;
    public ImageView imgExpand;
    public TextView txtTopWidget;
    public View vLineTopWidget;
    public ViewTreeObserver layoutObserver;
    private FloatingWindowCallback callback;
    public ImageView imgResize;
    public ImageView imgOnTopTouch;
    public LinearLayout lytMain;
    public LinearLayout lytLineChart;
    /**
     * Finger offset inside the view at ACTION_DOWN; subtracting it from raw coordinates keeps the
     * finger over the same spot of the window while dragging.
     */
    public float STARTING_X;
    public float STARTING_Y;
    /**
     * Screen coordinates at ACTION_DOWN, truncated to whole pixels, used to measure how far the
     * finger has travelled.
     */
    public float STARTING_RAW_X;
    public float STARTING_RAW_Y;
    /**
     * Screen coordinates at the start of a resize drag on the handle.
     */
    public float WIDGET_STARTING_RAW_X;
    public float WIDGET_STARTING_RAW_Y;
    /**
     * Holds two things at different times: the lytMain size when a resize starts, and the window
     * size saved by autoCollapse for autoExpand to restore.
     */
    public float windowWidth;
    public float widgetGapX;
    public float windowHeight;
    public float widgetGapY;
    /**
     * Smallest y allowed when isFullIcon is false; set in loadSettings.
     */
    public int statusbayHeight;
    /**
     * Inset of lytMain from the top-left, where imgClose sits; also used to position the resize
     * handle and to build the top touch strip.
     */
    public int MAIN_LAYOUT_MARGIN;
    /**
     * Lower bound, in pixels, for both width and height during a resize drag.
     */
    public int MIN_RESIZE;
    /**
     * Expanded window position kept while collapsed, so autoExpand can put the window back.
     */
    public int windowX;
    public int windowY;
    public int resizeWidth;
    public int resizeHeight;
    /**
     * Widget size in span units, read from prefs in setupWidgetLayout and turned into pixel sizes
     * through util.
     */
    public int resizeSpanX;
    public int resizeSpanY;
    // this value is for auto-collapse
    public int AUTO_COLLAPSE_DELAY = 0;
    /**
     * Counted on every ACTION_DOWN and reset to 0 by touchRunnable, so a count above 1 marks a
     * multi-tap within one run.
     */
    public int touchCount = 0;
    /**
     * When false, the collapsed icon sits half off the screen edge and window y is kept at or
     * below statusbayHeight.
     */
    public boolean isFullIcon;
    public boolean isCollapsed;
    /**
     * Set during a drag once the finger has travelled more than TOUCH_GAP on either axis; reset on
     * each ACTION_DOWN.
     */
    public boolean isWindowMoved;
    public boolean isWindowOnPress;
    public boolean isWidgetOnTouch = false;
    public boolean isChartRunning = true;
    public String className;
    // these values are for line chart widget
    public int chartWidth, chartHeight, nonChartHeight, totalChartCount;

    // constant for widget colors
    public static final String COLOR_RED = "#ff0000";
    /**
     * Colors with '#' are passed straight to Color.parseColor; the ones without it get '#' or an
     * opacity prefix such as "#dd" added by the background builders.
     */
    public static final String COLOR_BLUE = "#33b5e5";
    public static final String CHART_LINE_GREEN = "008000";
    public static final String BG_COLOR_ON_PRESS = "666666";
    public static final String BG_COLOR_ON_RELEASE = "333333";
    /**
     * In dp, converted in loadSettings to statusbayHeight.
     */
    public static final int STATUS_BAR_HEIGHT = 20;
    public static final int TOUCH_TIMER = 400;
    // this touchGap constant is for checking if window is moved
    public static final int TOUCH_GAP = 20;
    /**
     * Compared against raw pixel x: a drag within 40 px of either screen edge collapses the
     * window.
     */
    public static final int SWIPE_COLLAPSE_GAP = 40;
    /**
     * A horizontal drag of more than 100 px on the collapsed icon expands it.
     */
    public static final int SWIPE_EXPAND_GAP = 100;
    /**
     * Milliseconds before the close icon and top widgets hide after attachment or a touch release.
     */
    public static final int AUTO_HIDE_TOP_WINDOW = 3000;
    // collapsed window dimensions, in dp
    public static final int COLLAPSE_WINDOW_WIDTH = 36;
    public static final int COLLAPSE_ICON_WIDTH = 18;
    public static final int COLLAPSE_WINDOW_HEIGHT = 50;

    /**
     * Called once from setupWidgetLayout, after the stored chart size has been applied to lytMain.
     */
    public static interface FloatingWindowCallback {
        void widgetLayoutFinished();
    }

    /**
     * Order matters: className must exist before loadSettings and imgExpand read prefix-keyed
     * prefs, and lytMainParams must be read before any helper that sizes views from it.
     * closeIntent is the broadcast action the close icon sends.
     */
    public FloatingWindow(Context c, WindowManager wm, int resId, int mainLytId, int imgIcon, final String closeIntent) {
        super(c);
        this.context = c;
        windowManager = wm;
        appHandler = new AppHandler(context);
        util = new C();
        prefs = c.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
        editor = c.getSharedPreferences(C.PREF, Context.MODE_PRIVATE).edit();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children children of the RelativeLayout, so
        // findViewById can find lytMain.
        inflater.inflate(resId, this, true);

        // Runs inside the superclass constructor, so a subclass override cannot rely on its own
        // field initializers having run yet.
        className = setClassName();
        this.loadSettings();

        lytMain = (LinearLayout) findViewById(mainLytId);
        lytMainParams = (RelativeLayout.LayoutParams) lytMain.getLayoutParams();
        lytMainParams.setMargins(MAIN_LAYOUT_MARGIN, MAIN_LAYOUT_MARGIN, 0, 0);
        lytMain.setLayoutParams(lytMainParams);

        imgClose = imgClose();
        imgExpand = imgExpand();
        // imgExpand is added after imgClose and so is drawn above it; both start without layout
        // rules, and imgExpand starts hidden.
        addView(imgClose);
        addView(imgExpand);
        imgClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window does not remove itself here; only the broadcast is sent.
                context.sendBroadcast(new Intent(closeIntent));
            }
        });
        imgExpand.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Lets the collapsed icon be dragged and tapped through the same handler as the
                // window.
                onTouchEvent(ev);
                return true;
            }
        });
        imgExpand.setImageResource(imgIcon);
        // imgExpand is GONE at this point, so lytMain gets the released background.
        this.setBackground(1);
    }

    @SuppressLint("NewApi")
    public final void setLayoutBackGround(View v, Drawable d) {
        // Uses setBackground when C.isAndroid accepts JELLY_BEAN, otherwise the older
        // setBackgroundDrawable; a null drawable clears the background.
        if (C.isAndroid(Build.VERSION_CODES.JELLY_BEAN)) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadReceiver(true);
        // The cast needs the view to have been added through WindowManager with
        // WindowManager.LayoutParams; methods touching windowPr before this point would hit null.
        windowPr = (WindowManager.LayoutParams) this.getLayoutParams();
        // This runnable will auto-hide top icons
        this.startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters the receiver and cancels pending runnables so none runs against a detached
        // window.
        loadReceiver(false);
        this.stopRunnable(touchRunnable);
        this.stopRunnable(autoHideTopBar);
        super.onDetachedFromWindow();
    }

    /**
     * Registration requires senders to hold C.PERMISSION_WINDOWS. The relocate action carries
     * className, so each window type gets its own. Exceptions go to appHandler, such as
     * unregistering a receiver that was never registered.
     */
    public final void loadReceiver(boolean isEnabled) {
        try {
            if (isEnabled) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(C.EXPAND_ALL);
                filter.addAction(C.COLLAPSE_ALL);
                filter.addAction(C.RELOCATE_Y +className);
                context.registerReceiver(mReceiver, filter, C.PERMISSION_WINDOWS, null);
            } else {
                context.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            appHandler.saveErrorLog(null, e); // save error log (自定義函數)
        }
    }

    /**
     * For a single tap without movement: if the window is pressed or the resize handle is showing,
     * the handle is removed; otherwise the window toggles between collapsed and expanded.
     * Multi-taps only reset the counter.
     */
    public Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            if ((touchCount <= 1) && (!isWindowMoved)) {
                if ((isWindowOnPress) || (imgResize != null)) {
                    removeResizeImg();
                } else {
                    if (imgExpand.isShown()) {
                        autoExpand();
                    } else {
                        autoCollapse();
                    }
                }
            }
            touchCount = 0;
        }
    };

    /**
     * Hides the close icon and top widgets only if the close icon is still showing.
     */
    public Runnable autoHideTopBar = new Runnable() {
        public void run() {
            // auto hide top icons
            if (imgClose.isShown()) {
                hideCloseImg();
            }
        }
    };

    /**
     * Posted by autoExpand; it collapses only when a delay is set and the window has not already
     * been collapsed.
     */
    public Runnable autoCollapse = new Runnable() {
        @Override
        public void run() {
            if (AUTO_COLLAPSE_DELAY != 0 && !isCollapsed) {
                autoCollapse();
            }
        }
    };

    /**
     * EXPAND_ALL and COLLAPSE_ALL act on every registered window, while the className-suffixed
     * action reaches only this type.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(C.EXPAND_ALL)) {
                    autoExpand();
                } else if (action.equals(C.COLLAPSE_ALL)) {
                    autoCollapse();
                } else if (action.equals(C.RELOCATE_Y + className)) {
                    // A missing extra gives -1, which falls to the default branch and is ignored.
                    int receiverActionType = intent.getIntExtra(C.ACTION_TYPE, -1);
                    switch (receiverActionType) {
                        case C.ACTION_TYPE_RELOCATE_Y:
                            // relocate own collapsed icon
                            relocateY();
                            break;
                        default:

                            break;
                    }
                }
            } catch (Exception e) {
                appHandler.saveErrorLog(null, e); // save error log (自定義函數)
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:

                // While the resize handle is shown, the long-press border is kept instead of the
                // pressed background.
                if (imgResize == null) {
                    this.setBackground(0);
                }

                // Example: a touch 40 px into the view at raw x 300 later places the window at x =
                // rawX - 40, so the finger stays at the same spot.
                STARTING_X = (int) ev.getX();
                STARTING_Y = (int) ev.getY();
                STARTING_RAW_X = (int) ev.getRawX();
                STARTING_RAW_Y = (int) ev.getRawY();
                isWindowMoved = false; // resets value
                isWindowOnPress = true;
                touchCount++;
                // keep top icons shown while touching
                this.stopRunnable(autoHideTopBar);
                this.showCloseImg();
                break;
            case MotionEvent.ACTION_MOVE:      //當拖曳視窗
                // Positive when the finger has moved left of where it went down, negative when it
                // moved right.
                int gapX = (int) (STARTING_RAW_X - ev.getRawX());
                if (gapX > TOUCH_GAP || gapX < -TOUCH_GAP) {
                    isWindowMoved = true;
                }

                // Only while collapsed: a horizontal swipe beyond SWIPE_EXPAND_GAP expands the
                // window and gives lytMain the pressed background.
                if (imgExpand.isShown()) {
                    if (gapX > SWIPE_EXPAND_GAP || gapX < -SWIPE_EXPAND_GAP) {
                        autoExpand();
                        this.setLayoutBackGround(this, null);
                        this.setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_PRESS));
                    }
                }

                int gapY = (int) (STARTING_RAW_Y - ev.getRawY());
                if (gapY > TOUCH_GAP || gapY < -TOUCH_GAP) {
                    isWindowMoved = true;
                }

                // x follows the finger only while expanded, so the collapsed icon moves up and
                // down its edge only.
                if (!imgExpand.isShown())
                    windowPr.x = (int) (ev.getRawX() - STARTING_X);//設定視窗當前X座標 給layoutParams的X座標值
                windowPr.y = (int) (ev.getRawY() - STARTING_Y);//設定視窗當前Y座標 給layoutParams的Y座標值

                updateLayout();

                // On a 1080 px wide screen, rawX above 1040 collapses to the right and below 40 to
                // the left. The true flag makes autoCollapse restore the saved expanded position,
                // not the spot near the edge; it does nothing if already collapsed.
                if (ev.getRawX() > (getDisplayWidth() - SWIPE_COLLAPSE_GAP)) {
                    autoCollapse(false, true);
                } else if (ev.getRawX() < SWIPE_COLLAPSE_GAP) {
                    autoCollapse(true, true);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Uses the collapsed state to pick which values are saved: collapse y and side, or
                // expanded x and y.
                savePosition(imgExpand.isShown());
                isWindowOnPress = false;
                this.checkCollapseYWindows();
                if (imgResize == null) {
                    this.setBackground(1);
                }
                // auto hide top icons after delay
                this.startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
                break;
        }
        return true;
    }

    /**
     * Builds a strip as wide as lytMain and five margins tall, inset by one margin from the left,
     * with a blue gradient that fades downward.
     */
    public final ImageView imgOnTopTouch() {
        RelativeLayout.LayoutParams imgParams  = new RelativeLayout.LayoutParams(lytMainParams.width, MAIN_LAYOUT_MARGIN*5);
        imgParams.setMargins(MAIN_LAYOUT_MARGIN,0,0,0);
        ImageView img = new ImageView(context);
        img.setLayoutParams(imgParams);
        setLayoutBackGround(img, getBackgroundTopOnPress());
        return img;
    }

    /**
     * Each pair only adds when absent and only removes when present, so repeated calls do nothing
     * extra.
     */
    public void addTopTouchView() {
        if (imgOnTopTouch == null) {
            imgOnTopTouch = imgOnTopTouch();
            addView(imgOnTopTouch);
        }
    }

    public void removeTopTouchView() {
        if (imgOnTopTouch != null) {
            removeView(imgOnTopTouch);
            imgOnTopTouch = null;
        }
    }

    /**
     * A 50 dp square handle placed at the bottom-right corner of the current view size, so the
     * view must already be laid out for the position to be meaningful.
     */
    public final ImageView imgResize() {
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(util.dpToPx(context, 50),
                util.dpToPx(context, 50));

        ImageView img = new ImageView(context);
        img.setLayoutParams(imgParams);
        img.setX(this.getWidth() - imgParams.width);
        img.setY(this.getHeight() - imgParams.height);
        img.setImageResource(R.drawable.resize_blue);
        return img;
    }

    /**
     * Returns true only when a new handle was added; its touches go to onResizeWidget, and lytMain
     * gets a blue border.
     */
    public boolean addResizeImg() {
        if (imgResize == null) {
            imgResize = imgResize();
            imgResize.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    onResizeWidget(ev);
                    return true;
                }
            });
            this.addView(imgResize);
            this.setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_BLUE));
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a handle was removed, and restores the released background.
     */
    public boolean removeResizeImg() {
        if (imgResize != null) {
            this.removeView(imgResize);
            imgResize = null;
            this.setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_RELEASE));
            return true;
        }
        return false;
    }

    /**
     * DOWN records the start point and size and turns the border and handle red. MOVE derives the
     * new size as start size minus finger gap. UP snaps the size to whole spans, stores the spans
     * and turns the border blue again.
     */
    public void onResizeWidget(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_RED));
                imgResize.setImageResource(R.drawable.resize_red);
                WIDGET_STARTING_RAW_X = (int) ev.getRawX();
                WIDGET_STARTING_RAW_Y = (int) ev.getRawY();
                windowWidth = lytMainParams.width;
                windowHeight = lytMainParams.height;
                break;
            case MotionEvent.ACTION_MOVE:
                widgetGapX = (int) (WIDGET_STARTING_RAW_X - ev.getRawX());
                widgetGapY = (int) (WIDGET_STARTING_RAW_Y - ev.getRawY());
                // Dragging right or down makes the gap negative and the size larger: start width
                // 600, finger 100 px to the right, gapX -100, new width 700.
                int newWidth = (int) (windowWidth - widgetGapX);
                int newHeight = (int) (windowHeight - widgetGapY);
                // Each axis is checked on its own, so one may stop at its limit while the other
                // keeps changing; the upper limit uses the raw value 50 as pixels.
                if ((newWidth > MIN_RESIZE) && (MAIN_LAYOUT_MARGIN + newWidth
                        < getDisplayWidth() - COLLAPSE_WINDOW_HEIGHT)) {
                    lytMainParams.width = newWidth;
                    imgResize.setX(MAIN_LAYOUT_MARGIN + lytMainParams.width - imgResize.getWidth());
                }
                if ((newHeight > MIN_RESIZE) && (MAIN_LAYOUT_MARGIN + newHeight
                        < getDisplayHeight() - COLLAPSE_WINDOW_HEIGHT)) {
                    lytMainParams.height = newHeight;
                    imgResize.setY(MAIN_LAYOUT_MARGIN + lytMainParams.height - imgResize.getHeight());
                }
                lytMain.setLayoutParams(lytMainParams);
                this.updateLayout();
                break;
            case MotionEvent.ACTION_UP:
                // Pixel size goes to spans and back through util, so the release snaps to a span
                // grid; only the spans are stored, and setupWidgetLayout turns them into pixels
                // again on later loads.
                int spanWidth = util.getWidgetSpanWidth(context, lytMainParams.width);
                int spanHeight = util.getWidgetSpanHeight(context, lytMainParams.height);
                resizeWidth = util.getLayoutWidgetWidth(context, spanWidth);
                resizeHeight = util.getLayoutWidgetHeight(context, spanHeight);

                lytMainParams.width = resizeWidth;
                lytMainParams.height = resizeHeight;
                lytMain.setLayoutParams(lytMainParams);
                imgResize.setX(MAIN_LAYOUT_MARGIN + lytMainParams.width - imgResize.getWidth());
                imgResize.setY(MAIN_LAYOUT_MARGIN + lytMainParams.height - imgResize.getHeight());
                this.updateLayout();

                chartWidth = resizeWidth;
                chartHeight = (resizeHeight - nonChartHeight) / totalChartCount;

                editor.putInt(className + "resizeSpanX", spanWidth);
                editor.putInt(className + "resizeSpanY", spanHeight);
                editor.commit();

                this.setLayoutBackGround(lytMain, getBackgroundOnLongPress(BG_COLOR_ON_PRESS, COLOR_BLUE));
                imgResize.setImageResource(R.drawable.resize_blue);
                break;
        }
    }

    /**
     * Side comes from the stored preference, default right; the position to restore is the current
     * window position.
     */
    public void autoCollapse() {
        this.autoCollapse(prefs.getBoolean(className + C.AUTO_COLLAPSE_SIDE, false), false);
    }

    /**
     * Acts only while expanded and always cancels a pending auto-collapse. It hides lytMain and
     * imgClose, shows imgExpand on the chosen side, keeps the expanded position and size for
     * autoExpand, moves the window to the edge at the collapse y, shrinks it to icon size and
     * stores the collapsed flag.
     */
    public void autoCollapse(boolean isAutoCollapseLeftSide, boolean isWidgetMsgPosition) {
        this.stopRunnable(autoCollapse);
        if (!imgExpand.isShown()) {
            this.setLayoutBackGround(lytMain, null);
            this.removeTopTouchView();
            lytMain.setVisibility(View.GONE);
            imgClose.setVisibility(View.GONE);
            imgExpand.setVisibility(View.VISIBLE);
            imgExpand.setLayoutParams(getImgExpandParam(isAutoCollapseLeftSide));
            int autoCollapseY;

            if (isWidgetMsgPosition) {
                // restore expanded position from saved position, stored in portrait proportions
                // and scaled back in landscape as loadPosition does
                windowX = prefs.getInt(className + "X", -1);
                windowY = prefs.getInt(className + "Y", -1);
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Example: a stored y of 1000 on a 1080 x 1920 landscape display becomes 1000
                    // * 1080 / 1920 = 562.
                    windowY = (int) (windowY * ((float) getDisplayHeight() / (float) getDisplayWidth()));
                    windowX = (int) (windowX * ((float) getDisplayWidth() / (float) getDisplayHeight()));
                }
                // get collapse Y-Position base on device height
                autoCollapseY = util.getCollapseY(context, windowPr.y);
            } else {
                // save current widget position
                windowX = windowPr.x;
                windowY = windowPr.y;
                // use saved collapse Y-Position if any
                autoCollapseY = prefs.getInt(className + C.AUTO_COLLAPSE_Y,
                        util.getCollapseY(context, windowPr.y));
            }
            // save current widget dimension
            windowWidth = windowPr.width;
            windowHeight = windowPr.height;
            // set collapse icon X-Position base on device width
            windowPr.x = setCollapsedIconX(isAutoCollapseLeftSide);

            // keep the collapsed icon inside the screen height
            int heightY = getDisplayHeight() - util.dpToPx(context, COLLAPSE_WINDOW_HEIGHT);
            if (autoCollapseY > heightY) {
                autoCollapseY = heightY;
            }
            windowPr.y = autoCollapseY;

            // set collapse width and height
            windowPr.width = util.dpToPx(context, COLLAPSE_WINDOW_WIDTH);
            windowPr.height = util.dpToPx(context, COLLAPSE_WINDOW_HEIGHT);
            this.updateLayout();
            // if collapsed
            isCollapsed = true;
            editor.putBoolean(className + "isCollapsed", isCollapsed);
            editor.commit();
        }
    }


    /**
     * The auto-collapse timer is restarted even when already expanded, so each call pushes the
     * collapse back. When collapsed, it restores the position and size kept by autoCollapse, saves
     * the expanded position, stores the flag and raises this view within its parent.
     */
    public void autoExpand() {
        // set a delay and restart auto-collapse
        this.startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
        if (imgExpand.isShown()) {
            lytMain.setVisibility(View.VISIBLE);
            imgClose.setVisibility(View.VISIBLE);
            imgExpand.setVisibility(View.GONE);
            this.setBackground(1);
            windowPr.x = windowX;
            windowPr.y = windowY;
            windowPr.width = (int) windowWidth;
            windowPr.height = (int) windowHeight;
            this.updateLayout();
            // imgExpand has just been set GONE, so this saves the expanded x and y, not collapse
            // values.
            savePosition(imgExpand.isShown());
            // if expanded
            isCollapsed = false;
            editor.putBoolean(className + "isCollapsed", isCollapsed);
            editor.commit();
            bringToFront(); // show on top when expanded
        }
    }

    /**
     * The top text and divider line are optional and set only by subclasses, hence the null
     * checks.
     */
    public void hideCloseImg() {
        imgClose.setVisibility(View.INVISIBLE);
        if (txtTopWidget != null)
            txtTopWidget.setVisibility(View.INVISIBLE);
        if (vLineTopWidget != null)
            vLineTopWidget.setVisibility(View.INVISIBLE);
    }

    public void showCloseImg() {
        // Does nothing while collapsed, so the close icon never shows next to the edge icon.
        if (!imgExpand.isShown()) {
            imgClose.setVisibility(View.VISIBLE);
            if (txtTopWidget != null)
                txtTopWidget.setVisibility(View.VISIBLE);
            if (vLineTopWidget != null)
                vLineTopWidget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 0 means pressed and 1 means released; other values change nothing. Collapsed, the background
     * goes on the whole view (pressed) or is cleared (released); expanded, it goes on lytMain.
     */
    public void setBackground(int bg_onType) {
        switch (bg_onType) {
            case 0:
                if (imgExpand.isShown()) {
                    this.setLayoutBackGround(this, getBackgroundCollapse());
                } else {
                    this.setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_PRESS));
                }
                break;
            case 1:
                if (imgExpand.isShown()) {
                    this.setLayoutBackGround(this, null);
                } else {
                    this.setLayoutBackGround(lytMain, getBackgroundOnPress(BG_COLOR_ON_RELEASE));
                }
                break;
        }
    }

    /**
     * The icon is 18 dp wide and 50 dp tall and sticks to the left or right of this view.
     */
    private RelativeLayout.LayoutParams getImgExpandParam(boolean isLeftExpand) {
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(util.dpToPx(context,
                COLLAPSE_ICON_WIDTH), util.dpToPx(context,
                COLLAPSE_WINDOW_HEIGHT));
        if (isLeftExpand) {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return imgParams;
    }

    /**
     * Suppose util.dpToPx gave 54 for COLLAPSE_WINDOW_WIDTH and 27 for COLLAPSE_ICON_WIDTH on a
     * 1080 px screen: full icon gives 0 or 1026; otherwise left gives -13 (27 / 2 is 13) and right
     * gives 1080 - 40.5, truncated to 1039.
     */
    private int setCollapsedIconX(boolean isAutoCollapseLeftSide) {
        int autoCollapseX = isAutoCollapseLeftSide ? 0 : getDisplayWidth() - util.dpToPx(context,
                COLLAPSE_WINDOW_WIDTH);
        if (!isFullIcon) {
            autoCollapseX = isAutoCollapseLeftSide ? 0 - util.dpToPx(context, COLLAPSE_ICON_WIDTH) / 2
                    : (int) (getDisplayWidth() - util.dpToPx(context, COLLAPSE_ICON_WIDTH) * 1.5f);
        }
        return autoCollapseX;
    }

    /**
     * Pixel sizes for the current orientation, so width and height swap when the device rotates.
     */
    public int getDisplayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Waits for the first global layout so the chart title has a measured height, then removes the
     * listener so it runs only once. It derives the widget size from stored spans, or from
     * defaults of 4 by 2 per chart row, and applies it. setCallback must have been called before,
     * or the final call fails on null.
     */
    public void setupWidgetLayout(final FloatingWindow w, final int totalCharts, final int lytId) {
        layoutObserver = w.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = w.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }

                TextView itemChartTitle = (TextView) findViewById(lytId);
                // this value will be use on resize
                totalChartCount = totalCharts;
                // get xml resId height dimension from ChartTitle + lytChart margin + namePadding
                nonChartHeight = itemChartTitle.getHeight() + util.dpToPx(context, 1) +
                        util.dpToPx(context, 5) + util.dpToPx(context, totalChartCount * 5);
                // One chart uses one row of default height, two charts two, three or more three.
                int spanRow = 1;
                if (totalCharts > 2) {
                    spanRow = 3;
                } else if (totalCharts > 1) {
                    spanRow = 2;
                }
                // default spans, used when no resize has been saved
                int defaultSpanX = getChartWidth();
                int defaultSpanY = getChartHeight() * spanRow;
                String prefResizeX = className + "resizeSpanX";
                String prefResizeY = className + "resizeSpanY";
                resizeSpanX = prefs.getInt(prefResizeX, defaultSpanX);
                resizeSpanY = prefs.getInt(prefResizeY, defaultSpanY);
                // convert spans value to real size value
                resizeWidth = util.getLayoutWidgetWidth(context, resizeSpanX);
                resizeHeight = util.getLayoutWidgetHeight(context, resizeSpanY);
                chartWidth = resizeWidth;
                // divide charts height between all charts
                chartHeight = (resizeHeight - nonChartHeight) / totalChartCount;
                // set new size dimension for widget
                lytMainParams.width = resizeWidth;
                lytMainParams.height = resizeHeight;
                lytMain.setLayoutParams(lytMainParams);
                // update widget size and dimension
                updateLayout();
                // callback function to widget after layout has finish resizing
                callback.widgetLayoutFinished();
            }
        });
    }

    /**
     * Default span width for line charts; currently the same in both orientations.
     **/
    private int getChartWidth() {
        if (isWindowPortrait()) {

        }
        return 4;
    }

    /**
     * Default span height for line charts; currently the same in both orientations.
     **/
    private int getChartHeight() {
        if (isWindowPortrait()) {

        }
        return 2;
    }

    /**
     * The returned name prefixes every preference key and the relocate action, so two window types
     * with the same name would share stored state.
     */
    public abstract String setClassName();

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Must be set before the listener from setupWidgetLayout fires.
     */
    public void setCallback(FloatingWindowCallback cb) {
        callback = cb;
    }

    /**
     * Reads the collapsed flag but does not apply it; the margin and size limits are turned into
     * pixels here through util.
     */
    public void loadSettings() {
        isFullIcon = prefs.getBoolean("cBoxCollapseFullIcon", true);
        // check collapsed icon on load
        isCollapsed = prefs.getBoolean(className + "isCollapsed", false);
        statusbayHeight = util.dpToPx(context, STATUS_BAR_HEIGHT);
        MAIN_LAYOUT_MARGIN = util.dpToPx(context, 10);
        MIN_RESIZE = util.dpToPx(context, COLLAPSE_WINDOW_HEIGHT);
    }

    /**
     * Both values -1 means nothing was stored. Otherwise it scales them when in landscape, applies
     * them and, if isFullIcon is false, lifts y to at least statusbayHeight. Requires windowPr, so
     * the view must already be attached.
     */
    public void loadPosition() {
        int saveX = prefs.getInt(className + "X", -1);
        int saveY = prefs.getInt(className + "Y", -1);
        if (saveX == -1 && saveY == -1) {
            if (windowPr.y < statusbayHeight && (!isFullIcon)) {
                windowPr.y = statusbayHeight;
                updateLayout();
            }
        } else {
            // change saveX and saveY value if saved in portrait but
            // loaded in landscape & vise versa
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                saveY = (int) (saveY * ((float) getDisplayHeight() / (float) getDisplayWidth()));
                saveX = (int) (saveX * ((float) getDisplayWidth() / (float) getDisplayHeight()));
            }
            windowPr.x = saveX;
            windowPr.y = saveY;
            updateLayout();
            if (windowPr.y < statusbayHeight && (!isFullIcon)) {
                windowPr.y = statusbayHeight;
                updateLayout();
            }
        }
    }

    public void updateLayout() {
        windowManager.updateViewLayout(this, windowPr);
    }

    /**
     * Removing first makes repeated calls reschedule instead of queueing duplicates; a delay of 0
     * or less posts right away.
     */
    public void startRunnable(Runnable r, int delay) {
        handler.removeCallbacks(r);
        if (delay > 0) {
            handler.postDelayed(r, delay);
        } else {
            handler.post(r);
        }
    }

    public void stopRunnable(Runnable r) {
        handler.removeCallbacks(r);
    }

    /**
     * Clamps y between statusbayHeight (when isFullIcon is false) and the display height minus the
     * converted 50, then saves. Collapsed: it moves y to the value util.getCollapseY returns,
     * keeps the previous y and side under the OLD keys, which carry no className prefix, and
     * stores the new side. Expanded: it stores x and y, scaled when in landscape.
     */
    public void savePosition(boolean imgExpandShown) {
        if (windowPr.y < statusbayHeight && (!isFullIcon)) {
            windowPr.y = statusbayHeight;
            updateLayout();
        }
        int heightY = getDisplayHeight() - util.dpToPx(context, 50);
        if (windowPr.y > heightY) {
            windowPr.y = heightY;
            updateLayout();
        }
        int saveX = windowPr.x;
        int saveY = windowPr.y;
        if (imgExpandShown) {
            // set collapse Y-Position base on device height
            windowPr.y = util.getCollapseY(context, saveY);
            updateLayout();
            int saveCollapseY = prefs.getInt(className + C.AUTO_COLLAPSE_Y,
                    util.dpToPx(context, 30));
            boolean saveAutoCollapseSide = prefs.getBoolean(className + C.AUTO_COLLAPSE_SIDE, false);
            editor.putInt(C.OLD_COLLAPSE_Y + C.AUTO_COLLAPSE_Y, saveCollapseY);
            editor.putInt(className + C.AUTO_COLLAPSE_Y, windowPr.y); // use again for next restore
            editor.putBoolean(C.OLD_COLLAPSE_SIDE + C.AUTO_COLLAPSE_SIDE, saveAutoCollapseSide);
            editor.putBoolean(className + C.AUTO_COLLAPSE_SIDE,
                    saveX < getDisplayWidth() / 2);
            editor.commit();
        } else {
            // change saveX and saveY value if saved in portrait but
            // loaded in landscape & vise versa
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                saveX = (int) (saveX * ((float) getDisplayHeight() / (float) getDisplayWidth()));
                saveY = (int) (saveY * ((float) getDisplayWidth() / (float) getDisplayHeight()));
            }
            editor.putInt(className + "X", saveX);
            editor.putInt(className + "Y", saveY);
            editor.commit();
        }
    }

    /**
     * Only the collapsed icon announces a y change, tagging the broadcast with className so
     * receivers can tell which window moved.
     */
    public void checkCollapseYWindows() {
        // only for the collapsed icon
        if (imgExpand.isShown()) {
            Intent intentY = new Intent(C.REASIGN_Y);
            intentY.putExtra(C.REASIGN_Y_CLASS_NAME, className);
            context.sendBroadcast(intentY);
        }
    }

    /**
     * Applies the stored collapse y and side to the collapsed icon, falling back to
     * util.getCollapseY of the current y; expanded windows are left alone.
     */
    public void relocateY() {
        if (imgExpand.isShown()) {
            int y = prefs.getInt(className + C.AUTO_COLLAPSE_Y, util.getCollapseY(context, windowPr.y));
            boolean isLeft = prefs.getBoolean(className + C.AUTO_COLLAPSE_SIDE, false);
            // set collapse icon X-Position base on device width
            windowPr.x = setCollapsedIconX(isLeft);
            imgExpand.setLayoutParams(getImgExpandParam(isLeft));
            windowPr.y = y;
            updateLayout();
        }
    }

    public boolean isWindowPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Turns a 0 to 9 step into an alpha prefix for a six-digit color, and any other value into
     * "#ff"; with the default of 8, "#dd" plus "333333" gives "#dd333333".
     */
    private String getOpacity(int op) {
        String opacity = "#00";
        switch (op) {
            case 0:
                opacity = "#00";
                break;
            case 1:
                opacity = "#22";
                break;
            case 2:
                opacity = "#44";
                break;
            case 3:
                opacity = "#66";
                break;
            case 4:
                opacity = "#88";
                break;
            case 5:
                opacity = "#aa";
                break;
            case 6:
                opacity = "#bb";
                break;
            case 7:
                opacity = "#cc";
                break;
            case 8:
                opacity = "#dd";
                break;
            case 9:
                opacity = "#ee";
                break;
            default:
                opacity = "#ff";
                break;
        }
        return opacity;
    }

    /**
     * Opacity is stored in tenths: the default 10 gives alpha 1.0 and 5 gives 0.5. The icon starts
     * GONE and is shown only by autoCollapse.
     */
    public final ImageView imgExpand() {
        boolean isLeft = prefs.getBoolean(className + C.AUTO_COLLAPSE_SIDE, false);
        int sBarAlpha = prefs.getInt("sBarCollapsedIconOpacity", 10);
        RelativeLayout.LayoutParams imgParams  = new RelativeLayout.LayoutParams(
                util.dpToPx(context, COLLAPSE_ICON_WIDTH), util.dpToPx(context, COLLAPSE_WINDOW_HEIGHT));
        if (isLeft) imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        else imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView img = new ImageView(context);
        img.setLayoutParams(imgParams);
        img.setAlpha(sBarAlpha * 0.1f);
        img.setVisibility(View.GONE);
        return img;
    }

    /**
     * A 22 dp close icon with no layout rules, so it sits at this view's top-left corner, inside
     * the margin left beside lytMain.
     */
    public final ImageView imgClose() {
        RelativeLayout.LayoutParams imgParams  = new RelativeLayout.LayoutParams(
                util.dpToPx(context, 22), util.dpToPx(context, 22));
        ImageView img = new ImageView(context);
        img.setLayoutParams(imgParams);
        img.setImageResource(R.drawable.app_icon_close);
        return img;
    }

    /**
     * A 22 dp square aligned right and turned 270 degrees; no image is set here.
     */
    public final ImageView imgCollapse() {
        RelativeLayout.LayoutParams imgParams  = new RelativeLayout.LayoutParams(
                util.dpToPx(context, 22), util.dpToPx(context, 22));
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView img = new ImageView(context);
        img.setLayoutParams(imgParams);
        img.setRotation(270);
        return img;
    }

    /**
     * Fades from solid blue through two lighter blues to transparent (color 0), top to bottom. On
     * an exception it returns null.
     */
    private Drawable getBackgroundTopOnPress() {
        GradientDrawable myGrad = null;
        try {
            int col = Color.parseColor(COLOR_BLUE);
            int col2 = Color.parseColor("#9933b5e5");
            int col3 = Color.parseColor("#5533b5e5");
            int radius = util.dpToPx(context, 5);
            myGrad = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{col, col2, col3, 0});
            myGrad.setShape(GradientDrawable.RECTANGLE);
            myGrad.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            return myGrad;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myGrad;
    }

    /**
     * Rounds only the two corners facing away from the screen edge: a left-side icon gets round
     * top-right and bottom-right corners, since the radii run top-left, top-right, bottom-right,
     * bottom-left in pairs.
     */
    public final Drawable getBackgroundCollapse() {
        GradientDrawable myGrad = null;
        try {
            boolean isLeftSideIcon = prefs.getBoolean(className + C.AUTO_COLLAPSE_SIDE, false);
            int col = Color.parseColor("#88aaaaaa");
            int radius = util.dpToPx(context, 25);
            myGrad = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{col, col});
            myGrad.setShape(GradientDrawable.RECTANGLE);
            if (isLeftSideIcon) {
                myGrad.setCornerRadii(new float[]{0, 0, radius, radius, radius,
                        radius, 0, 0});
            } else {
                myGrad.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0,
                        radius, radius});
            }
            return myGrad;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myGrad;
    }

    /**
     * Fills with bgColorMain at the stored window opacity and draws a 5 px border in the color
     * onStart, which must carry its own '#'.
     */
    public final Drawable getBackgroundOnLongPress(String bgColorMain, String onStart) {
        GradientDrawable myGrad = null;
        try {
            int sBarAlpha = prefs.getInt("sBarWindowOpacity", 8);
            String opacity = getOpacity(sBarAlpha);
            int col = Color.parseColor(opacity + bgColorMain);
            int radius = util.dpToPx(context, 5);
            myGrad = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{col, col});
            myGrad.setShape(GradientDrawable.RECTANGLE);
            myGrad.setCornerRadii(new float[]{radius, radius, radius, radius, radius,
                    radius, radius, radius});
            myGrad.setStroke(5, Color.parseColor(onStart)); // stroke color
            return myGrad;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myGrad;
    }

    /**
     * Only the released color takes the stored opacity; any other color gets a plain '#' and is
     * fully opaque. A parse failure is printed and returns null.
     */
    public final Drawable getBackgroundOnPress(String bgColor) {
        GradientDrawable myGrad = null;
        try {
            int col;
            int sBarAlpha = prefs.getInt("sBarWindowOpacity", 8);
            if (bgColor.equals(BG_COLOR_ON_RELEASE)) {
                String opacity = getOpacity(sBarAlpha);
                col = Color.parseColor(opacity + bgColor);
            } else {
                col = Color.parseColor("#" + bgColor);
            }
            int radius = util.dpToPx(context, 5);
            myGrad = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{col, col});
            myGrad.setShape(GradientDrawable.RECTANGLE);
            myGrad.setCornerRadii(new float[]{radius, radius, radius, radius, radius,
                    radius, radius, radius});
            return myGrad;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myGrad;
    }

}
