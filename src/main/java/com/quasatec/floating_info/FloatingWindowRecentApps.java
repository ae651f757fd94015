/*
 * Shows icons of recently used apps in a floating strip that can be horizontal or vertical.
 * addRecent asks TaskManager for up to the configured number of recent tasks, turns each into a
 * launch icon through imgTask and sizes the window to fit within 90% of the screen. Touches drive
 * touchRunnable: a tap toggles between expanded and collapsed, and a held press flips the
 * orientation, saves it and rebuilds the icons. The autoCollapse runnable is re-armed on every
 * release, so the strip collapses after the configured idle time; collapsing empties the layout
 * and expanding rebuilds it.
 */
package com.quasatec.floating_info;

import android.app.ActivityManager;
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

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FloatingWindow;

import java.lang.reflect.Method;
import java.util.List;

public class FloatingWindowRecentApps extends FloatingWindow {
	
	/**
	 * Fraction of the display length the strip may fill along its orientation.
	 */
	private static final double DISPLAY_LIMIT = 0.9; // 90%
		
	//variables:
	private TaskManager taskManager;
  
	/**
	 * Maximum number of recent tasks requested, read from preferences with a default of 5.
	 */
	private int eTextRecentMaxNumber;
	
	// layout
	private ImageView imgExpandIcon;
	/**
	 * Saved orientation, read in loadSettings under a key suffixed with className and applied in
	 * the constructor.
	 */
	private boolean lytMain_HORIZONTAL;
	
	
	
	/**
	 * Wraps ActivityManager and looks up its removeTask(int, int) method by reflection once, in
	 * the constructor. If the lookup fails, the error is logged and mRemoveTask stays null, so
	 * removeTask later catches the resulting exception and returns false.
	 */
	public class TaskManager  {
		public static final int REMOVE_TASK_KILL_PROCESS = 1;

		private Method mRemoveTask;   
		private ActivityManager mActivityManager = null;

		@SuppressWarnings("unchecked")
	public TaskManager (Context context) {
		  try {
			  Class c = Class.forName("android.app.ActivityManager");
		  
		    mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);		    
		    mRemoveTask = c.getMethod("removeTask", int.class, int.class); 
		    mRemoveTask.setAccessible(true);

		  }catch (ClassNotFoundException e) {
			  appHandler.saveErrorLog(null, e);
		  } catch (Exception e) {
			  appHandler.saveErrorLog(null, e);
		  } 
		  
	  }

	  /**
	   * Starts at index 1 so that the first entry returned is kept; with zero or one task nothing
	   * is removed.
	   */
	  public void clearRecentTasks() {
	  	
		  List<ActivityManager.RecentTaskInfo> tasks = mActivityManager.getRecentTasks(1000, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		  
		  // If only have one task, don't need to clear.
		  for (int i = 1; i < tasks.size(); i++) {
			  removeTask(tasks.get(i).persistentId, 0);
		  }		  
	  }
	  
	  /**
	   * Returns at most number recent tasks, or null when access is refused with a
	   * SecurityException; addRecent treats null like an empty list.
	   */
	  public List<ActivityManager.RecentTaskInfo> getTask(int number) {
			List<ActivityManager.RecentTaskInfo> appList = null;
			try {
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);                            
				appList = mActivityManager.getRecentTasks(number, 0);
			} catch (SecurityException e) {
				appHandler.saveErrorLog(null, e);
		  }				
			return appList;
	  }

	  /**
	   * Invokes the reflected method and returns its Boolean result; any failure, including a
	   * missing method, gives false.
	   */
	  public boolean removeTask(int taskId, int flags) {
	  	
		  boolean result = false;
		  
		  try {
			  result = (Boolean) mRemoveTask.invoke(mActivityManager,  taskId, flags);
		  	 			
		  }catch (Exception e) {
			  appHandler.saveErrorLog(null, e);
	   }
		  
		  return result;		  
	  }
	}
	
	/**
	 * Runs TOUCH_TIMER after a press, unless the window was dragged. If the press is still held,
	 * it flips the orientation, rotates the dots icon to match, saves the choice and rebuilds the
	 * icons; this does nothing while imgExpand is shown. If the press was already released, it
	 * expands when imgExpand is shown and collapses otherwise.
	 */
	private final Runnable touchRunnable = new Runnable(){
    @Override public void run() {
    	    	
    	if(touchCount > 1){
    		if(lytMain.getOrientation() == LinearLayout.HORIZONTAL){
    			
    		}else{
    			
    		}
    		
    	}else if(!isWindowMoved){
    		if(isWindowOnPress){
    			if(imgExpand.isShown()){
    				touchCount = 0;
    				return;
    			}
    			
    			if(lytMain.getOrientation() == LinearLayout.HORIZONTAL){
    				lytMain.setOrientation(LinearLayout.VERTICAL);
    				imgExpandIcon.setRotation(0);
    				
    				editor.putBoolean("lytMain_HORIZONTAL" + className, false);
  		  		editor.commit();
    			}else{
    				lytMain.setOrientation(LinearLayout.HORIZONTAL);
    				imgExpandIcon.setRotation(-90);
    				
    				editor.putBoolean("lytMain_HORIZONTAL" + className, true);
  		  		editor.commit();
    			}
    			
    			lytMain.removeAllViews();
    			addRecent();
    			
      	}else{
  				if(imgExpand.isShown())autoExpand(); else autoCollapse();
  			}
    	}
    	
    	// touchCount is reset on every path so that the next press starts counting from zero.
    	touchCount = 0;
    }
	};
	
	public FloatingWindowRecentApps(Context c, WindowManager w){
    super(c, w, R.layout.layout_shortcut, R.id.lytMainAdd, R.drawable.app_icon_rec, 
    		C.STOP_RECENT);
    
    taskManager = new TaskManager(c);
       
    imgExpandIcon = imgExpandIcon();
    
    // Applies the saved orientation: the dots icon is rotated -90 degrees when horizontal and 0
    // when vertical, matching touchRunnable.
    if(lytMain_HORIZONTAL){
			lytMain.setOrientation(LinearLayout.HORIZONTAL);
			
			imgExpandIcon.setRotation(-90);
		}else{			
			lytMain.setOrientation(LinearLayout.VERTICAL);
			
			imgExpandIcon.setRotation(0);
		}  
		
	}
	
  /**
   * Rebuilds the strip with the dots icon first, then one 50 dp icon per usable task. tempSize
   * starts at one icon and grows by 50 dp per task, and a task is added only while that length
   * stays within 90% of the display. At 3 px per dp on a 1080 px wide display the limit is 972 px,
   * so at most five task icons fit. Because tempSize never shrinks after a skip, every later task
   * is skipped too.
   */
  private final void addRecent(){ 
  	
  	int size = util.dpToPx(context, 50), tempSize = size;
		List<ActivityManager.RecentTaskInfo> appList = taskManager.getTask(eTextRecentMaxNumber);
	  appHandler.writeToFile("addRecent>appList: " + appList);
	  
	  // Clearing first lets this method run again after orientation changes or expands without
	  // duplicating icons.
	  lytMain.removeAllViews();	  
	  lytMain.addView(imgExpandIcon);
	 	  
	  // With no tasks only the dots icon remains, and the window keeps its previous size.
	  if(appList == null || appList.size() <= 0)return;	  
	  appHandler.writeToFile("addRecent>appList.size(): " + appList.size());
	  	  
		for(ActivityManager.RecentTaskInfo recentInfo: appList){			
			tempSize += util.dpToPx(context, 50);
			
			if(lytMain.getOrientation() == LinearLayout.HORIZONTAL){
				if(tempSize <= (getDisplayWidth() * DISPLAY_LIMIT)){
  				ImageView imgTask = imgTask(recentInfo);	
  				appHandler.writeToFile("addRecent>imgTask2: " + imgTask);
  				// A task that yields no icon gives its 50 dp back.
  				if(imgTask != null)lytMain.addView(imgTask); else tempSize -= util.dpToPx(context, 50);
  				// The window length along the strip is tempSize and its width across it is one
  				// icon, each plus MAIN_LAYOUT_MARGIN.
  				windowPr.width = tempSize + MAIN_LAYOUT_MARGIN;
  				windowPr.height = util.dpToPx(context, 50) + MAIN_LAYOUT_MARGIN;
  				updateLayout();
				}
			}else{
				if(tempSize <= (getDisplayHeight() * DISPLAY_LIMIT)){
  				ImageView imgTask = imgTask(recentInfo);	
  				appHandler.writeToFile("addRecent>imgTask1: " + imgTask);
  				if(imgTask != null)lytMain.addView(imgTask); else tempSize -= util.dpToPx(context, 50);
  				windowPr.width = util.dpToPx(context, 50) + MAIN_LAYOUT_MARGIN;
  				windowPr.height = tempSize + MAIN_LAYOUT_MARGIN;
  				updateLayout();
				}
			}						
  	}
		  		
  }	
  
  private final ImageView imgExpandIcon(){
		
		LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(util.dpToPx(context, 50), util.dpToPx(context, 50));
		
		ImageView imgExpandIcon = new ImageView(context);
		imgExpandIcon.setLayoutParams(lpImg);						
		imgExpandIcon.setPadding(util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5));
		imgExpandIcon.setImageResource(R.drawable.app_icon_3_dots);
		
		return imgExpandIcon;
	}
	
	/**
	 * Returns null, so that addRecent skips the slot, when the task has no base intent or
	 * component, belongs to this app's own package, or its icon cannot be loaded.
	 */
	private final ImageView imgTask(ActivityManager.RecentTaskInfo recentInfo){		
		
		try {
			LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(util.dpToPx(context, 50), util.dpToPx(context, 50));					
			PackageManager pkgManager = context.getPackageManager();
			final Intent intent = recentInfo.baseIntent;		
			if(intent == null)return null;
			
			final ComponentName cn = intent.getComponent();
			if(cn == null)return null;
						
			if(cn.getPackageName().equals(context.getPackageName()))return null;
			
			Drawable appIcon = pkgManager.getApplicationIcon(cn.getPackageName());										
			
			ImageView imgTask = new ImageView(context);
			imgTask.setLayoutParams(lpImg);					
			imgTask.setPadding(util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5), util.dpToPx(context, 5));
			imgTask.setImageDrawable(appIcon);
			
			imgTask.setOnClickListener(new View.OnClickListener(){							
				@Override
				public void onClick(View v){
					try{										
						// NEW_TASK is needed to start an activity from a non-activity context. If
						// launching the stored intent throws, the package's launcher intent is
						// tried instead.
						intent.addFlags(
								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
								Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);									
						autoCollapse();
					}catch(Exception e){								
						appHandler.saveErrorLog("imgTask", e);
						launchAppFromPkg(intent);
					}
					
				}
			});
			
			// Returning true consumes the long press, so it does not also trigger the click
			// launch.
			imgTask.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v){
					cn.getPackageName().equals(context.getPackageName());
					return true;
				}
			});
			
			return imgTask;
			
	  }catch(PackageManager.NameNotFoundException e){
	  	appHandler.saveErrorLog(null, e);
	  }catch(Exception e){
			appHandler.saveErrorLog(null, e);
		}
		
		return null;
	}
  
	/**
	 * Builds the icons, restores the position and the saved collapse state, then arms the
	 * idle-collapse timer.
	 */
	@Override
  public void onAttachedToWindow(){
  	super.onAttachedToWindow();
  	
  	addRecent();
  	loadPosition();
  	if(isCollapsed)autoCollapse();
  	startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
  }
    
  @Override
  public void onDetachedFromWindow(){
  	stopRunnable(touchRunnable);
  	stopRunnable(autoCollapse);
  	super.onDetachedFromWindow();
  }
  
	/**
	 * Launches through the package's launcher intent; when there is none, the resulting exception
	 * is caught and logged.
	 */
	private final void launchAppFromPkg(Intent intent) {
  	
  	try {  		
  		ComponentName cn = intent.getComponent();
  		PackageManager pm = context.getPackageManager();
			Intent i = pm.getLaunchIntentForPackage(cn.getPackageName());
			i.addFlags(                      
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
					Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
  		autoCollapse();
  		
  	}catch(Exception e){
  		appHandler.saveErrorLog("launchAppFromPkg", e);
  	}
  	
  }

  /**
   * Collapsing removes every view, the dots icon included; autoExpand calls addRecent to rebuild
   * them.
   */
  @Override
  public final void autoCollapse(){
  	super.autoCollapse();
  	lytMain.removeAllViews();
  }
	
  @Override
  public final void autoExpand(){
  	super.autoExpand();
  	addRecent();
  }
  
	@Override
	public final void loadSettings(){
		super.loadSettings();
		
		lytMain_HORIZONTAL = prefs.getBoolean("lytMain_HORIZONTAL" + className, false);
		// The inactivity setting is in seconds and is converted to milliseconds, so the default of
		// 5 becomes 5000.
		AUTO_COLLAPSE_DELAY = prefs.getInt("eTextRecentInactiveTime", 5) * 1000;
		eTextRecentMaxNumber = prefs.getInt("eTextRecentMaxNumber", 5);
	}
  
	/**
	 * A press cancels the pending collapse and schedules touchRunnable. A release re-arms the
	 * collapse and top-bar hide timers, so the strip collapses only after a full idle period
	 * following the last release.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
  	super.onTouchEvent(event);     	
  	
  	switch(event.getActionMasked()){
  		case MotionEvent.ACTION_DOWN: 
  			stopRunnable(autoCollapse);
  			startRunnable(touchRunnable, TOUCH_TIMER);
  			break;
  		case MotionEvent.ACTION_UP:   			
  			startRunnable(autoCollapse, AUTO_COLLAPSE_DELAY);
  			startRunnable(autoHideTopBar, AUTO_HIDE_TOP_WINDOW);
  			break;
  	}
  	
  	return true;
  }
  
	@Override public final String setClassName(){ return this.getClass().getSimpleName(); }  
  
}
