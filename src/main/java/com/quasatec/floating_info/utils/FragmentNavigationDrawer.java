package com.quasatec.floating_info.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

import com.quasatec.floating_info.R;

/**
 * The main screen's drawer layout. setupDrawerConfiguration wires the action bar's drawer toggle
 * to it; the hosting activity must be an Activity with an action bar.
 */
public class FragmentNavigationDrawer extends DrawerLayout {

	/** Receives the drawer row (id) that a fragment asks the activity to select. */
	public interface ListOnClickListener {
		void listOnClick(int id, int groupId);
	}

	private ActionBarDrawerToggle drawerToggle;

	public FragmentNavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the drawer shadow, creates the drawer toggle and enables the action bar's home button. */
	public void setupDrawerConfiguration() {
		Activity activity = (Activity) getContext();
		setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerToggle = new ActionBarDrawerToggle(activity, this, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		addDrawerListener(drawerToggle);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}
}
