/*
 * Lists app widget providers so the user can pick one to add or remove one already saved. onCreate
 * reads the mode from the "widgetType" extra, fetches the installed providers and starts
 * LoadIconsTask. That task sorts them by label, builds rows of {provider index, package, class,
 * label} with icons keyed by row position, and installs AppAdapter. In the saved-widgets mode the
 * first row is an add entry, and each later row carries a delete button that stops the widget,
 * drops its stored settings and records, and reloads. A row tap returns the chosen provider as the
 * activity result; on the add row it shows a limit message, switches to the full list, or returns
 * mode 3.
 */
package com.quasatec.floating_info;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.AppHandler;
import com.quasatec.floating_info.widgets.DataWidgets;
import com.quasatec.floating_info.widgets.InfoWidget;
import com.quasatec.floating_info.widgets.MyWidgetHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListWidgetApps extends ListActivity {
	private AppWidgetManager mAppWidgetManager;
	/**
	 * Created with C.APPWIDGET_HOST_ID and used only to allocate a widget id when a provider is
	 * picked from the full list.
	 */
	private AppWidgetHost mAppWidgetHost;
	private ProgressDialog progressBar;
	private AppAdapter adapter = null;
	/**
	 * Rows as {index into the sorted listwidget, package, class, label}; the row position is the
	 * icon key suffix.
	 */
	private List<String[]> mFilteredList;
	/**
	 * Installed providers, fetched once in onCreate and sorted in place before each load.
	 */
	private List<AppWidgetProviderInfo> listwidget;
	// 1 = installed Android widgets, 2 = widgets already added by the user
	private int widgetType = C.LIST_ALL_WIDGETS;

	private final class LoadIconsTask extends AsyncTask<Void, Void, Map<String, Drawable>> {
		private Context context;
		private PackageManager pm;
		
		private LoadIconsTask(Context context) {
			this.context = context;
			pm = getPackageManager();
		}
		
		/**
		 * Reloads every saved widget on each call and matches on both package and class, so a
		 * provider counts as selected only if a saved entry names the same pair.
		 */
		private final boolean isSelectedWidget(String widgetPkg, String widgetClass) {
			DataWidgets dataWidget = new DataWidgets(context);
			List<InfoWidget> data = dataWidget.getAllWidgets();
			
			if (data != null && data.size() > 0) {
				for (InfoWidget dWidget : data) {
					String pkgW = dWidget.getWidgetPkgsName();
					String clsW = dWidget.getWidgetClassName();
	
					if (widgetPkg.equals(pkgW) && widgetClass.equals(clsW)) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		protected Map<String, Drawable> doInBackground(Void... voids) {
			Map<String, Drawable> iconsToLoad = new HashMap<String, Drawable>();
			for (int i=0, j=0; i<listwidget.size(); i++) {
				try {
					AppWidgetProviderInfo info = listwidget.get(i);
					if (widgetType == C.LIST_ALL_WIDGETS) {
						// In full mode every provider gets a row, and its icon is the owning app's
						// icon, not a widget preview.
						iconsToLoad.put("MyAppName"+j, pm.getApplicationIcon(info.provider.getPackageName()));
						mFilteredList.add(new String[] { String.valueOf(i), info.provider.getPackageName(),
								info.provider.getClassName(), info.label });
						j++;
					} else if (widgetType == C.LIST_SELECTED_WIDGETS) {
						// j is 0 only on the first pass, where i is also 0. That pass first emits
						// the add row with empty package and class, then checks the first provider
						// against saved widgets like every other one.
						if (j == 0) {
							iconsToLoad.put("MyAppName"+j, context.getResources().getDrawable(android.R.drawable.ic_menu_add));
							mFilteredList.add(new String[] { String.valueOf(i), "", "", context.getString(R.string.add_widget) });
							j++;
						}
						if (isSelectedWidget(info.provider.getPackageName(), info.provider.getClassName())) {
							iconsToLoad.put("MyAppName"+j, pm.getApplicationIcon(info.provider.getPackageName()));
							mFilteredList.add(new String[] { String.valueOf(i), info.provider.getPackageName(),
									info.provider.getClassName(), info.label });
							j++;
						}
					}
				} catch (OutOfMemoryError e) {
					iconsToLoad.put("MyAppName"+i, getResources().getDrawable(android.R.drawable.ic_menu_help));
				} catch (PackageManager.NameNotFoundException e) {
					// A package that cannot be resolved is logged and its provider gets no row,
					// since the icon lookup runs before the row is appended.
					new AppHandler(ListWidgetApps.this).saveErrorLog(null, e);
				}
			}
			return iconsToLoad;
		}

		@Override
		protected void onPostExecute(Map<String, Drawable> result) {
			try {
				// Dismisses the spinner and shows the rows; errors are logged with a fresh
				// AppHandler.
				progressBar.dismiss();
				adapter = new AppAdapter(context, R.layout.list_apps, mFilteredList, result);
				setListAdapter(adapter);
			} catch(Exception e) {
				new AppHandler(context).saveErrorLog(null, e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressBar = new ProgressDialog(context);
				progressBar.setCancelable(false);
				progressBar.setMessage(getString(R.string.loading)+"...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.show();
				// Sorting happens here on the UI thread, before doInBackground reads the list,
				// comparing lowercased labels; it is repeated on every refresh.
				Collections.sort(listwidget, new Comparator<AppWidgetProviderInfo>() {
					@Override
					public int compare(AppWidgetProviderInfo appName, AppWidgetProviderInfo appName2) {
						return appName.label.toLowerCase().compareTo(appName2.label.toLowerCase());
					}
				});
			} catch(Exception e) {
				new AppHandler(context).saveErrorLog(null, e);
			}
		}
	}
	
	private static final class ViewHolder {
		public TextView label;
		public ImageView icon;
		public ImageView iconDelete;
	}
	
	/**
	 * Same shape as the installed-apps adapter, but it takes the label from field 3 and manages a
	 * per-row delete button.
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
				if (convertView == null) {
					view = newView(parent);
	
					ViewHolder holder = new ViewHolder();
					holder.label = (TextView) view.findViewById(R.id.label);
					holder.icon = (ImageView) view.findViewById(R.id.icon);
					holder.iconDelete = (ImageView) view.findViewById(R.id.iconDelete);
					
					view.setTag(holder);
				}
				
				this.holder = (ViewHolder) view.getTag();
				this.holder.label.setText(info[3]);
				if (mIcons == null) {
					this.holder.icon.setImageResource(android.R.drawable.ic_menu_help);
				} else {
					this.holder.icon.setImageDrawable(mIcons.get("MyAppName"+position));
				}
				
				// The delete button appears only in the saved mode and never on position 0, the
				// add row; every other case hides it, which matters because recycled views may
				// still show it.
				if (widgetType == C.LIST_SELECTED_WIDGETS) {
					if (position > 0) {
						this.holder.iconDelete.setVisibility(View.VISIBLE);
						this.holder.iconDelete.setImageResource(android.R.drawable.ic_menu_delete);
						this.holder.iconDelete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the row at click time through the captured position. The
								// widget id has to be looked up by class before deleteWidget
								// removes the record, because the broadcast, the settings keys and
								// the host removal all need that id.
								String widgetClass = mFilteredList.get(position)[2];
								DataWidgets dataWidget = new DataWidgets(ListWidgetApps.this);
								int wid = dataWidget.getWidgetId(widgetClass);
								
								Intent stopService = new Intent(C.STOP_WIDGET);
								stopService.putExtra(C.WIDGET_ID, wid);
								sendBroadcast(stopService);
								
			    				// Each setting key joins "FloatingWindowWidget", the widget id and
			    				// a suffix; for id 7 the first key is "FloatingWindowWidget7"
			    				// followed by C.AUTO_COLLAPSE_Y.
			    				SharedPreferences pref = getSharedPreferences(C.PREF, MODE_PRIVATE);
			    				SharedPreferences.Editor editor = pref.edit();
			    				editor.remove("FloatingWindowWidget"+wid+C.AUTO_COLLAPSE_Y);
			    				editor.remove("FloatingWindowWidget"+wid+C.AUTO_COLLAPSE_SIDE);
			    				editor.commit();
			    				
								MyWidgetHelper hostWidget = new MyWidgetHelper(ListWidgetApps.this);
								hostWidget.removeWidget(wid);
								hostWidget.closeData();								
								dataWidget.deleteWidget(widgetClass);
								dataWidget.close();
								
								// Rebuilds the rows so the deleted widget disappears and positions
								// and icon keys line up again.
								refreshList();
							}
						});
					} else this.holder.iconDelete.setVisibility(View.GONE);
				} else this.holder.iconDelete.setVisibility(View.GONE);
				
			} catch (Exception e) {
				new AppHandler(ListWidgetApps.this).saveErrorLog(null, e);
			}

			return view;
		}
		
	}
	
    /**
     * Clears first, because the task appends to the same list. Without the clear, rows would be
     * duplicated and icon keys would no longer match positions. The list is taken off the screen
     * first, because the task fills it from a background thread; onPostExecute sets it again.
     */
    private final void refreshList() {
		setListAdapter(null);
		mFilteredList.clear();
		new LoadIconsTask(ListWidgetApps.this).execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_apps_main);

		Bundle extras = getIntent().getExtras();
		// getExtras() has to be non-null. The mode is expected to be C.LIST_ALL_WIDGETS or
		// C.LIST_SELECTED_WIDGETS; any other value leaves the list empty, since neither branch in
		// doInBackground adds rows.
		widgetType = extras.getInt("widgetType");
		try {
			mFilteredList = new ArrayList<String[]>();
			mAppWidgetManager = AppWidgetManager.getInstance(this);
			mAppWidgetHost = new AppWidgetHost(this, C.APPWIDGET_HOST_ID);
			listwidget = mAppWidgetManager.getInstalledProviders();
			new LoadIconsTask(this).execute();
		} catch (Exception e) {
			new AppHandler(this).saveErrorLog(null, e);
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
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key sets a cancelled result with an empty intent; it reaches the caller only if the
		// activity finishes.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] info = mFilteredList.get(position);
		String widgetPkgName = info[1];
		String widgetClassName = info[2];
		
		Intent intent = new Intent();
		// Literal 2 is the saved-widgets mode, and position 0 is its add row, whose package and
		// class are empty strings.
		if (widgetType == 2 && position == 0) {
			SharedPreferences pref = getSharedPreferences("com.quasatec.floating_info.Pref", MODE_PRIVATE);
			boolean toolsOk = pref.getBoolean("cToolsOk", false);
			// Without the "cToolsOk" flag, a list that already holds more than the add row blocks
			// adding; with no saved widget the user may still add one.
			if (!toolsOk && mFilteredList.size() > 1) {
				Toast.makeText(this, getString(R.string.widget_limit), Toast.LENGTH_LONG).show();
			} else if (C.isAndroid(16)) {
				// Switches this screen to the full provider list in place instead of returning, so
				// the next tap goes through the else branch below.
				widgetType = 1;
				refreshList();
			} else {
				// Hands mode 3 back to the caller together with the add row's empty package and
				// class.
				intent.putExtra("widgetType", 3);
				intent.putExtra("strGetWidgetPkgName", widgetPkgName);
				intent.putExtra("strGetWidgetClassName", widgetClassName);
	
				setResult(RESULT_OK, intent);		
				finish();
			}
		} else {
			// A new host widget id is allocated only for a pick from the full list; from the saved
			// list the id extra is 0, and the caller gets the existing widget's package and class.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetType == C.LIST_ALL_WIDGETS ? mAppWidgetHost.allocateAppWidgetId() : 0);
			intent.putExtra("widgetType", widgetType);
			intent.putExtra("strGetWidgetPkgName", widgetPkgName);
			intent.putExtra("strGetWidgetClassName", widgetClassName);
			
			setResult(RESULT_OK, intent);			
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
