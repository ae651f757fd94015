/*
 * Lets the user pick an installed launcher app and saves it as a shortcut. onCreate starts
 * LoadIconsTask, which shows a spinner, queries launcher activities sorted by display name in the
 * background, fills mFilteredList with package, class and label rows plus an icon map keyed by
 * "MyAppName" and the row index, and then installs AppAdapter. Tapping a row stores the shortcut
 * through DataShortcut and finishes, and onPause then broadcasts C.START_SHORTCUT. Any key press
 * first sets a cancelled result carrying the id received in the launch extras.
 */
package com.quasatec.floating_info;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.DataShortcut;
import com.quasatec.floating_info.utils.InfoShortcut;
import com.quasatec.floating_info.utils.AppHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListInstalledApps extends ListActivity {
	private AppHandler appHandler;
	private ProgressDialog progressBar;
	private AppAdapter adapter = null;
	/**
	 * Launcher activities from the last query, sorted by display name; assigned on the background
	 * thread.
	 */
	private List<ResolveInfo> resolveInfoList;
	/**
	 * One row per app as {package, activity class, label}; the row index is also the suffix of its
	 * icon key, so rows and icons have to be appended in the same order.
	 */
	private List<String[]> mFilteredList;
	/**
	 * Read from the launch extras in onCreate and handed back unchanged with the cancelled result.
	 */
	private int appsId;
	
	private final class LoadIconsTask extends AsyncTask<Void, Void, Map<String, Drawable>> {
		private Context context;
		private PackageManager pm;

		private LoadIconsTask(Context context) {
			this.context = context;
			pm = getPackageManager();
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private final List<ResolveInfo> loadData() {
			final PackageManager pm = getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveInfoList = pm.queryIntentActivities(mainIntent, 0);
			
			Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));
			return resolveInfoList;
		}

		@Override
		protected Map<String, Drawable> doInBackground(Void... voids) {
			List<ResolveInfo> data = loadData();
			
			Map<String, Drawable> map = new HashMap<String, Drawable>();
			for (int i=0; i<data.size(); i++) {
				try {
					ResolveInfo app = data.get(i);
					mFilteredList.add(new String[] { app.activityInfo.packageName, app.activityInfo.name, app.loadLabel(pm).toString() });
				    map.put("MyAppName"+i, (BitmapDrawable) app.loadIcon(pm));
				} catch (OutOfMemoryError e) {
				    // An icon that runs out of memory or fails to load is replaced by the platform
				    // help icon under the same key, so that position still has a picture.
				    map.put("MyAppName"+i, getResources().getDrawable(android.R.drawable.ic_menu_help));
				} catch (Exception e) {
					map.put("MyAppName"+i, getResources().getDrawable(android.R.drawable.ic_menu_help));
				}
			}
			return map;
		}

		@Override
		protected void onPostExecute(Map<String, Drawable> result) {
			// Dismisses the spinner before attaching the adapter; failures here are logged through
			// appHandler instead of ending the activity.
			try {
				progressBar.dismiss();
				adapter = new AppAdapter(context, R.layout.list_apps, mFilteredList, result);
				setListAdapter(adapter);
			} catch(Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The dialog is not cancelable, so the user waits until onPostExecute dismisses
				// it.
				progressBar = new ProgressDialog(context);
				progressBar.setCancelable(false);
				progressBar.setMessage(getString(R.string.loading_apps)+"...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.show();
			} catch(Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	}

	private static final class ViewHolder {
		public TextView label;
		public ImageView icon;
	}

	/**
	 * Binds the rows of mFilteredList to the list_apps layout, showing each label and the icon
	 * whose key matches the row position.
	 */
	private final class AppAdapter extends ArrayAdapter<String[]> {
		private ViewHolder holder;
		private int layoutId;
		private Map<String, Drawable> mIcons;

		private AppAdapter(Context context, int layout, List<String[]> data, Map<String, Drawable> icons) {
			super(context, layout, data);
			layoutId = layout;
			mIcons = icons;
		}

		/**
		 * Empties both the icon map and the adapter's rows; called from onDestroy.
		 */
		private void clearObjects() {
			if (mIcons != null) mIcons.clear();
			clear();
		}
		
		private View newView(ViewGroup parent) {
			return getLayoutInflater().inflate(layoutId, parent, false);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final String[] info = mFilteredList.get(position);
			View view = null;
			
			try {
				view = convertView;
				// Only a freshly inflated view has its label and icon looked up; recycled views
				// reuse the ViewHolder stored in their tag.
				if (convertView == null) {
					view = newView(parent);
	
					ViewHolder holder = new ViewHolder();
					holder.label = (TextView) view.findViewById(R.id.label);
					holder.icon = (ImageView) view.findViewById(R.id.icon);
					
					view.setTag(holder);
				}
				
				this.holder = (ViewHolder) view.getTag();
				this.holder.label.setText(info[2]);
				// Without an icon map every row shows the platform help icon.
				if (mIcons == null) {
					this.holder.icon.setImageResource(android.R.drawable.ic_menu_help);
				} else {
					this.holder.icon.setImageDrawable(mIcons.get("MyAppName"+position));
				}
				
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}

			return view;
		}
		
	}
	
	/**
	 * Persists the chosen app as an InfoShortcut and closes the store right after the single
	 * insert.
	 */
	private final void saveShortcut(String packageStr, String classStr, String infoName) {
		InfoShortcut infoObject = new InfoShortcut();
		infoObject.setAppPkg(packageStr);
		infoObject.setAppClass(classStr);
		infoObject.setAppName(infoName);
		
		DataShortcut dbSave = new DataShortcut(this);
		dbSave.addShortcut(infoObject);
		dbSave.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_apps_main);

		appHandler = new AppHandler(this);
		// getExtras() has to be non-null here; the value is only echoed back by onKeyDown.
		appsId = getIntent().getExtras().getInt(C.LIST_APPS_ID);
		try {
			mFilteredList = new ArrayList<String[]>();
			new LoadIconsTask(this).execute();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
			adapter.clearObjects();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only back; the result reaches the caller only if the activity
		// then finishes.
		Intent intent = new Intent();
		intent.putExtra(C.LIST_APPS_ID, appsId);
		setResult(RESULT_CANCELED, intent);
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row fields are package, class and label in that order, matching the array built in
		// doInBackground.
		String[] info = mFilteredList.get(position);
		saveShortcut(info[0], info[1], info[2]);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The broadcast goes out only when the activity is really closing, for example after
		// finish() in onListItemClick or on back, not when it is merely covered by another screen.
		if (isFinishing()) {
			sendBroadcast(new Intent(C.START_SHORTCUT));
		}
	}
	
}
