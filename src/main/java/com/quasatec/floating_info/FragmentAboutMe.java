/*
 * Fragment for the about screen. onCreateView inflates the layout and keeps the activity as
 * context; onActivityCreated then finds four rows, shows this app's version name and wires each
 * row to open a web page through ACTION_VIEW. Any exception during that setup is logged through
 * AppHandler instead of being thrown.
 */
package com.quasatec.floating_info;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasatec.floating_info.utils.AppHandler;

public class FragmentAboutMe extends Fragment {
	private View viewMain, lytGooglePlusBeta, lytXDAThread, lytTranslation, lytPermissions;
	private Context context;
	/**
	 * Stays empty when the package lookup fails, so the label then shows only its prefix.
	 */
	private String version = "";
	
	/**
	 * Must run after the rows are looked up; a row missing from the layout would be null, and the
	 * resulting exception is caught and logged by onActivityCreated.
	 */
	private void onClick() {
		lytGooglePlusBeta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/beta")));
			}
		});
		
		lytXDAThread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.example/thread")));
			}
		});
		
		lytTranslation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/translations")));
			}
		});
		
		lytPermissions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/permissions.pdf")));
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Catching every exception keeps a failed lookup from crashing the screen.
		try{
			lytGooglePlusBeta = viewMain.findViewById(R.id.lytGooglePlusBeta);
			lytXDAThread = viewMain.findViewById(R.id.lytXDAThread);
			lytTranslation = viewMain.findViewById(R.id.lytTranslation);
			lytPermissions = viewMain.findViewById(R.id.lytPermissions);
			
			try {
				// Reads this app's own package info for its version name.
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "";
				new AppHandler(context).saveErrorLog(null, e);
			}
			
			final TextView txtVersion = (TextView) viewMain.findViewById(R.id.txtAppVersion);
			txtVersion.setText("应用版本: " + version);
			
			onClick();
		}catch(Exception e){
			new AppHandler(context).saveErrorLog(null, e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured here because onActivityCreated runs after onCreateView and relies on it.
		this.context = getActivity();
		viewMain = inflater.inflate(R.layout.fragment_about_me, container, false);
		return viewMain;
	}
}
