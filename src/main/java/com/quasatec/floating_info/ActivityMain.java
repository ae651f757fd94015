/*
 * Hosts a navigation drawer whose six rows either swap a fragment into the content area or run an
 * action: a prime-upgrade dialog, a device-info email, or opening a store page. On creation it
 * reads two preference flags, starts a license check through AppHandler when the retry flag is
 * set, adds a banner ad only when the prime flag is off, and starts FloatingService. The license,
 * purchase and inventory callbacks change those flags through enablePrimeUpgrade, which always
 * writes them as a pair of opposite values to the same preferences file. A static instance
 * reference, set in onResume and cleared in onPause, lets other code ask whether this screen is in
 * the foreground.
 */
package com.quasatec.floating_info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quasatec.floating_info.utils.AppHandler;
import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FragmentNavigationDrawer;
import com.quasatec.floating_info.utils.Inventory;
import com.quasatec.floating_info.utils.Purchase;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ActivityMain extends FragmentActivity implements AppHandler.OnLicenseCheckFinishedListener, AppHandler.OnPurchaseFinishedListener, AppHandler.OnQueryInventoryFinishedListener, FragmentNavigationDrawer.ListOnClickListener {
	// Member variables
	private String[] titles;
	private AppHandler appHandler;
	private ArrayList<FragmentNavItem> drawerNavItems;
	private FragmentNavigationDrawer mDrawerLayout;
	private ListView lvDrawer;
	private AlertDialog alert;
	private LinearLayout layoutAds;
	private AdView adView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Handler handler = new Handler();
	private ListNaviAdapter listAdapter;
	/**
	 * Mirrors of the preference keys cToolsOk and cToolsOkCheckReTry: the first suppresses the ad
	 * and short-circuits the purchase dialog, the second decides whether onCreate runs the license
	 * check.
	 */
	private boolean cBoxFloatingOk, cBoxFloatingOkReTry;
	/**
	 * Index of the selected drawer row, read by getView for highlighting; starting at 0 makes a
	 * fresh launch select the row at index 0.
	 */
	private int currentPosition = 0;

	/**
	 * Product id passed to the purchase flow and matched in the purchase and inventory callbacks.
	 */
	private static final String SKU_PRIME_UPDATE = "prime_features";

	/**
	 * Static, so it outlives a single activity object; onResume assigns it only while it is null
	 * and onPause clears it.
	 */
	private static ActivityMain instance = null;

	/**
	 * Pairs a drawer title with the fragment class to build; the class is null for action rows,
	 * whose switch cases never read it.
	 */
	private final class FragmentNavItem {
		private String title;
		private Class<? extends Fragment> fragmentClass;
		private Bundle fragmentArgs;

		public FragmentNavItem(String s, Class<? extends Fragment> c) {
			this(s, c, null);
		}

		public FragmentNavItem(String s, Class<? extends Fragment> c, Bundle b) {
			fragmentClass = c;
			fragmentArgs = b;
			title = s;
		}

		public Class<? extends Fragment> getFragmentClass() {
			return fragmentClass;
		}

		public Bundle getFragmentArgs() {
			return fragmentArgs;
		}

		public String getTitle() {
			return title;
		}
	}

	private static final class ViewHolder {
		public TextView label;
		public ImageView icon;
		public RelativeLayout lyt;
	}

	/**
	 * Binds each row by position to titles[position] and mIcons.get(position), so both lists must
	 * be the same length and in the same row order.
	 */
	private final class ListNaviAdapter extends ArrayAdapter<String> {
		private ViewHolder holder;
		private ArrayList<Integer> mIcons = new ArrayList<Integer>();
		private String[] titles;
		private int layoutId;

		private ListNaviAdapter(Context context, int textViewResourceId, String[] items) {
			super(context, textViewResourceId, items);
			this.layoutId = textViewResourceId;
			this.titles = items;
			// Added in the same order as the titles array built in onCreate, so index n in either
			// list describes the same row.
			mIcons.add(R.drawable.menu_floating);
			mIcons.add(R.drawable.menu_settings);
			mIcons.add(R.drawable.menu_prime_upgrade);
			mIcons.add(R.drawable.menu_email_me);
			mIcons.add(R.drawable.menu_rate_me);
			mIcons.add(R.drawable.menu_about);
		}

		private View newView(ViewGroup parent) {
			return (getLayoutInflater().inflate(layoutId, parent, false));
		}

		/**
		 * Inflates a row only when no recycled view is offered; the ViewHolder kept in the tag
		 * saves the three findViewById lookups on reuse.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row=null;
			try {
				if (convertView == null) {
					row = newView(parent);

					ViewHolder holder = new ViewHolder();
					holder.lyt = (RelativeLayout) row.findViewById(R.id.lyt_navi);
					holder.label = (TextView) row.findViewById(R.id.label);
					holder.icon = (ImageView) row.findViewById(R.id.icon);

					row.setTag(holder);
				} else {
					row = convertView;
				}
				this.holder = (ViewHolder) row.getTag();

				this.holder.label.setText(titles[position]);
				this.holder.icon.setImageResource(mIcons.get(position));

				// The else branch matters for recycled rows: without it a reused view would keep
				// the highlight of the position it showed before.
				if (position == currentPosition) {
					this.holder.lyt.setBackgroundColor(Color.parseColor("#88ffffff"));
				} else {
					this.holder.lyt.setBackgroundColor(Color.TRANSPARENT);
				}

			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}

			return row;
		}
	}


	/**
	 * Appends, so an item's list index is the order of the call, not the position argument, which
	 * only picks the title.
	 */
	private void addNavItem(int position, Class<? extends Fragment> clazz) {
		drawerNavItems.add(new FragmentNavItem(titles[position], clazz));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_slide);



		try {
			// Two handles on the same file: prefs for reads, editor for the writes in
			// deleteOldLogs.
			prefs = getSharedPreferences("com.quasatec.floating_info.Pref", MODE_PRIVATE);
			editor = getSharedPreferences("com.quasatec.floating_info.Pref", MODE_PRIVATE).edit();
			cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);
			cBoxFloatingOkReTry = prefs.getBoolean("cToolsOkCheckReTry", true);


			appHandler = new AppHandler(this);
			// deleteOldLogs uses prefs, editor and appHandler, so it must stay after all three are
			// assigned.
			deleteOldLogs();
			// Initializing
			titles = new String[] {getString(R.string.floating_window), getString(R.string.settings), getString(R.string.update_prime),
					getString(R.string.email), getString(R.string.rate), getString(R.string.about_app)};
			drawerNavItems = new ArrayList<FragmentNavItem>();
			listAdapter = new ListNaviAdapter(this, R.layout.list_navi, titles);
			mDrawerLayout = (FragmentNavigationDrawer) findViewById(R.id.drawer_layout);
			lvDrawer = (ListView) findViewById(R.id.left_drawer);


			// Populate the Navigation Drawer with options
			addNavItem(C.LIST_FLOATING, FragmentLaunchFloating.class);
			addNavItem(C.LIST_SETTINGS, FragmentSettings.class);
			// Null fragment classes are fine here because these rows are handled by their own
			// switch cases in selectDrawerItem.
			addNavItem(C.LIST_PRIME_UPGRADE, null);
			addNavItem(C.LIST_EMAIL_ME, null);
			addNavItem(C.LIST_RATE_ME, null);
			addNavItem(C.LIST_ABOUT_ME, FragmentAboutMe.class);


			// Check IAB
			if (cBoxFloatingOkReTry) {
				appHandler.checkLicense(this);
			}


			// AdMob
			try
			{
				// The inner try keeps an ad failure from skipping the drawer setup below it.
				if (!cBoxFloatingOk)
				{
					adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
					layoutAds = (LinearLayout) findViewById(R.id.main_settings);
					layoutAds.addView(adView);
					adView.loadAd(new AdRequest());
				}


			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}


			// Set the adapter for the list view
			lvDrawer.setAdapter(listAdapter);
			// Set the list's click listener
			lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectDrawerItem(position);
				}
			});

			// Show the initial fragment
			if (savedInstanceState == null) {
				selectDrawerItem(currentPosition);
			}

			// Every drawer call is guarded because findViewById returns null when the layout holds
			// no view with that id.
			if (mDrawerLayout != null) {
				mDrawerLayout.setupDrawerConfiguration();

				// open drawer for first time when starts
				if (savedInstanceState == null) {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}

			// Started on every creation; onDestroy starts it again as well.
			startService(new Intent(this, FloatingService.class));
		}catch(Exception e){
			appHandler.saveErrorLog(null, e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerLayout != null) {
			// Run here rather than in onCreate so the toggle reflects the drawer state after
			// restoring the instance state.
			mDrawerLayout.getDrawerToggle().syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		if (mDrawerLayout != null) {
			mDrawerLayout.getDrawerToggle().onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (mDrawerLayout != null && mDrawerLayout.getDrawerToggle().onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the position before branching, so even action rows become currentPosition and are
	 * highlighted the next time the rows rebind; a position with no case changes nothing else. Any
	 * exception, including a failed newInstance, is logged instead of thrown.
	 */
	private void selectDrawerItem(int position)	{
		try {
			currentPosition = position;
			switch (currentPosition) {

				case C.LIST_FLOATING:
				case C.LIST_SETTINGS:
				case C.LIST_ABOUT_ME:
					FragmentNavItem navItem = drawerNavItems.get(position);

					Fragment newFragment = navItem.getFragmentClass().newInstance();
					Bundle args = navItem.getFragmentArgs();
					if (args != null) {
						newFragment.setArguments(args);
					}
					FragmentManager fragmentManager = getSupportFragmentManager();
					// The tag is the fragment's simple class name, which is how onKeyDown finds
					// FragmentLaunchFloating.
					fragmentManager.beginTransaction()
							.replace(R.id.content_frame, newFragment, newFragment.getClass().getSimpleName())
							.commit();

					// Highlight the selected item: the rows are bound again, so that getView paints it
					lvDrawer.setItemChecked(position, true);
					listAdapter.notifyDataSetChanged();
					// Set action bar title
					if (mDrawerLayout != null) {
						setTitle(navItem.getTitle());
						mDrawerLayout.closeDrawer(lvDrawer);
					}
					break;

				// Action rows leave the shown fragment and the title unchanged.
				case C.LIST_PRIME_UPGRADE:
					dialogPrime();
					break;

				case C.LIST_EMAIL_ME:
					appHandler.sentDeviceInfo("C Floating Logs", null, true);
					break;
				case C.LIST_RATE_ME:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.quasatec.floating_info&ah=dTx4mbmLYrMc6lw9MjuDlXRLp7A")));
					break;
			}
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}

	}

	/**
	 * Back first closes an open drawer, then returns to the floating fragment if another fragment
	 * is shown, and only from that fragment falls through to the default handling; Menu toggles
	 * the drawer. Returning true marks the key as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDrawerLayout != null) {
				if (mDrawerLayout.isDrawerOpen(lvDrawer)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else if (getSupportFragmentManager().findFragmentByTag(
						"FragmentLaunchFloating") == null) {
					selectDrawerItem(C.LIST_FLOATING);
				} else
					returnValue = super.onKeyDown(keyCode, event);
			} else
				returnValue = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_MENU && mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(lvDrawer)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;

	}


	@Override
	protected void onResume() {
		super.onResume();

		if (instance == null) instance = this;

		// Covers the drawer opened on first start in onCreate: it stays visible for 800 ms and
		// then closes.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(lvDrawer)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				}
			}, 800);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		instance = null;
	}


	/**
	 * appHandler is set to null after close, which onPurchaseFinished and onQueryInventoryFinished
	 * check for callbacks that arrive later. A dialog still showing is dismissed so it is not left
	 * attached to a destroyed window.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null) {
				adView.removeAllViews();
				adView.destroy();
				layoutAds.removeView(adView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (appHandler != null) {
				appHandler.close();
				appHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ((alert != null) && alert.isShowing()) alert.dismiss();

		startService(new Intent(this, FloatingService.class));

		super.onDestroy();
	}

	/**
	 * Keeps the dialog in the alert field so onDestroy can dismiss it; each call replaces the
	 * previous reference.
	 */
	private final void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getString(android.R.string.ok), null);
		alert = bld.create();
		alert.show();
	}


	/**
	 * Runs its cleanup once per app versionName: the flag key contains the version name, so a new
	 * version finds no stored key and defaults to true. The flag is set to false only after both
	 * deletions and the log line succeed; if any step throws, it stays true and the cleanup
	 * repeats on the next launch.
	 */
	private final void deleteOldLogs()
	{
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appHandler.saveErrorLog(null, e);
		}

		boolean isNewVersion = prefs.getBoolean("isNewVersion" + version, true);

		if (isNewVersion)
		{
			try {
				File file = new File(C.EXT_STORAGE_DIR,C.FILE_MY_LOG);
				if (file.getAbsoluteFile().exists()) {
					file.getAbsoluteFile().delete();
				}

				file = new File(C.EXT_BACKUP_DIR,C.FILE_BACKUP_RECORD);
				if (file.getAbsoluteFile().exists()) {
					file.getAbsoluteFile().delete();
				}
				appHandler.writeToFile("Old files deleted");

				editor.putBoolean("isNewVersion" + version, false);
				editor.commit();
			} catch (Exception e) {
				appHandler.saveErrorLog(null, e);
			}
		}
	}


	/**
	 * OK either re-saves the prime flags when they already say prime, or starts the purchase flow;
	 * its result comes back through onActivityResult, which hands it to
	 * appHandler.handleActivityResult and so on to onPurchaseFinished.
	 */
	private final void dialogPrime()
	{

		String message = getString(R.string.update_prime_desc2)+"\n"
				+ getString(R.string.update_prime_desc3)+"\n"
				+ getString(R.string.update_prime_desc4)+"\n";

		try {
			ScrollView scrollview = new ScrollView(this);
			LinearLayout layout = new LinearLayout(this);
			ImageView imgview = new ImageView(this);
			TextView text = new TextView(this);

			int tenDp = new C().dpToPx(this, 10);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, new C().dpToPx(this, 300));
			imgview.setLayoutParams(param);
			imgview.setImageResource(R.drawable.menu_prime_desc);
			imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);

			text.setText(message);
			text.setPadding(tenDp, 0, 0, 0);

			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(tenDp, tenDp, tenDp, tenDp);
			layout.addView(text);
			layout.addView(imgview);
			scrollview.addView(layout);

			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(getString(R.string.update_prime));
			bld.setMessage(getString(R.string.update_prime_desc1));
			bld.setView(scrollview);
			bld.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Canceled.
				}
			});
			bld.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (cBoxFloatingOk) {
						appHandler.writeToFile("ActivityMain>dialogPrime: SKU_PRIME_UPDATE");

						alert(getString(R.string.item_already_owned));
						enablePrimeUpgrade(true);
					} else {
						appHandler.launchPurchaseFlow(ActivityMain.this, SKU_PRIME_UPDATE, "inapp", 10001, ActivityMain.this, "Prime Purchase");
					}
				}
			});
			alert = bld.create();
			alert.show();

		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
		// in onActivityResult() - appHandler.handleActivityResult(requestCode, resultCode, data)
	}


	/**
	 * Commits synchronously so the flags are on disk before any later read. The ad is only added
	 * or skipped in onCreate, so enabling prime here does not remove an ad already on screen.
	 */
	private final void enablePrimeUpgrade(boolean enable) {
		if (enable) {
			cBoxFloatingOk = true;
			cBoxFloatingOkReTry = false;
		} else {
			cBoxFloatingOk = false;
			cBoxFloatingOkReTry = true;
		}

		SharedPreferences prefs = getSharedPreferences("com.quasatec.floating_info.Pref", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("cToolsOk", cBoxFloatingOk);
		editor.putBoolean("cToolsOkCheckReTry", cBoxFloatingOkReTry);
		editor.commit();
	}

	/**
	 * True only between onResume and onPause of an instance.
	 */
	public static boolean isMainActivityRunning() {
		return instance != null;
	}



	/**
	 * The drawer's own click callback takes the same path as a list-row click; groupId is not
	 * used.
	 */
	@Override
	public void listOnClick(int id, int groupId) {
		selectDrawerItem(id);
	}


	/**
	 * Results that handleActivityResult does not claim fall through to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		appHandler.writeToFile("ActivityMain>onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (appHandler != null) {
			// Pass on the activity result to the helper for handling
			if (!appHandler.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
			else appHandler.writeToFile("ActivityMain>onActivityResult handled by IABUtil.");
		}
	}


	/**
	 * Code 3 only reports the error, 199 clears the prime flag and reports, and 99 sets the prime
	 * flag; any other code continues with an inventory query, whose result arrives in
	 * onQueryInventoryFinished.
	 */
	@Override
	public void onLicenseCheckFinished(int numError, String msg) {
		if (numError == 3) {
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + numError + "/" + msg);

			alert("In-App Purchase checking error: " + msg);
		} else if (numError == 199) {
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: " + numError + "/" + msg);

			enablePrimeUpgrade(false);
			alert("In-App Purchase checking error: " + msg);
		} else if (numError == 99) {
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: PRIME_USER");

			alert(getString(R.string.prime_purchase_verified) + "，" + getString(R.string.all_feature_unlocked));

			enablePrimeUpgrade(true);
		} else {
			appHandler.writeToFile("ActivityMain>onLicenseCheckFinished: Setup successful");

			appHandler.queryInventoryAsync(true, null, this);
		}
	}


	/**
	 * Result 7 is handled like a success; any other non-zero result is shown with its code, and a
	 * zero result unlocks prime only when the purchase's SKU matches SKU_PRIME_UPDATE.
	 */
	@Override
	public void onPurchaseFinished(int result, Purchase purchase) {
		appHandler.writeToFile("ActivityMain>onPurchaseFinished: " + result + ", purchase: " + purchase);
		if (appHandler == null) return;
		// 7: item already owned
		if (result == 7) {
			appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");

			alert(getString(R.string.purchase_successful_msg));
			enablePrimeUpgrade(true);
		} else if (result != 0)
		{
			appHandler.writeToFile("ActivityMain>onPurchaseFinished: Error purchasing: " + result);

			alert(getString(R.string.purchase_cancel) +": "+ result);
		} else
		{
			appHandler.writeToFile("ActivityMain>onPurchaseFinished: Purchase successful.");

			// SKU_PRIME_UPDATE
			if (purchase.getSku().equals(SKU_PRIME_UPDATE)) {
				appHandler.writeToFile("ActivityMain>onPurchaseFinished: SKU_PRIME_UPDATE");

				alert(getString(R.string.purchase_successful_msg) + ", "+ getString(R.string.all_feature_unlocked));

				enablePrimeUpgrade(true);
			}
		}
	}


	/**
	 * If the handler is already gone or the query fails, the prime flag is cleared; a successful
	 * query without the purchase leaves both flags as they were.
	 */
	@Override
	public void onQueryInventoryFinished(int result, Inventory inv) {
		if (appHandler == null) {
			enablePrimeUpgrade(false);
		} else {
			if (result == 0) {
				// Do we have the premium upgrade?
				Purchase p = inv != null ? inv.getPurchase(SKU_PRIME_UPDATE) : null;
				if (p != null) {
					appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: SKU_PRIME_UPDATE found");
					alert(getString(R.string.prime_purchase_verified) + "，" + getString(R.string.all_feature_unlocked));

					enablePrimeUpgrade(true);
				} else {
					appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Query inventory was successful");
				}
			} else {
				appHandler.writeToFile("ActivityMain>onQueryInventoryFinished: Failed to query inventory: " + result);

				enablePrimeUpgrade(false);
			}
		}
	}

}
