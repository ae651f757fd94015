/*
 * After boot completes, reads every entry of the floating-windows preferences file and starts
 * FloatingService only when at least one entry exists. Each log line goes through a fresh
 * AppHandler, and any exception is written to the error log instead of escaping the receiver.
 */
package com.quasatec.floating_info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.AppHandler;

import java.util.Map;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

				SharedPreferences windows =
						context.getSharedPreferences(C.PREF_FLOATING_WINDOWS,
						Context.MODE_PRIVATE);

				Map<String, ?> map = windows.getAll();

				new AppHandler(context).writeToFile("BootReceiver>windows: " + map);

				// An empty or missing map leaves the service stopped until the app itself starts
				// it.
				if (map != null && map.size() > 0 ) {
					new AppHandler(context).writeToFile("BootReceiver>ACTION_BOOT_STARTED");

					context.startService(new Intent(context, FloatingService.class));

					new AppHandler(context).writeToFile("BootReceiver>ACTION_BOOT_COMPLETED");
				}
			}
		}catch(Exception e){
			new AppHandler(context).saveErrorLog(null, e);
		}
	}
}
