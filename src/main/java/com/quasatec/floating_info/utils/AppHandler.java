package com.quasatec.floating_info.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes the log files named in C, mails the device info, and talks to the in-app billing service
 * (version 3). Creating one is cheap: the billing connection is opened only by checkLicense and
 * closed by close().
 */
public class AppHandler {

	public interface OnLicenseCheckFinishedListener {
		void onLicenseCheckFinished(int numError, String msg);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(int result, Purchase purchase);
	}

	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(int result, Inventory inv);
	}

	/* Billing response codes */
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/* License check codes: 3 reports an error, 199 an error that clears prime */
	private static final int LICENSE_CHECK_ERROR = 3;
	private static final int LICENSE_CHECK_FAILED = 199;

	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	private int purchaseRequestCode;
	private String purchaseItemType;
	private OnPurchaseFinishedListener purchaseListener;

	public AppHandler(Context context) {
		this.context = context;
	}

	/* ==============================================================================================
			LOGS
	============================================================================================== */

	/** Appends a dated line to the app's log file. */
	public void writeToFile(String msg) {
		append(new File(C.EXT_STORAGE_DIR + C.FILE_MY_LOG), msg);
	}

	/** Appends a dated line to the record fileName (such as C.FILE_BACKUP_RECORD) in the backup folder. */
	public void writeToFile(String fileName, String msg) {
		append(new File(C.EXT_BACKUP_DIR + fileName), msg);
	}

	/** Logs the tag and the stack trace of e, and appends both to the app's log file. */
	public void saveErrorLog(String tag, Exception e) {
		StringWriter trace = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(trace));
		}
		String msg = (tag == null ? "" : tag + ": ") + trace;
		Log.e(C.LOG, msg);
		writeToFile("ERROR " + msg);
	}

	private void append(File file, String msg) {
		try {
			file.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(file, true);
			try {
				writer.write(new SimpleDateFormat(C.DATE_FORMAT_LOG, Locale.US).format(new Date()) + msg + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w(C.LOG, "log not written: " + msg, e);
		}
	}

	/**
	 * Opens the mail chooser with the device model, Android version and app version in the text,
	 * followed by message when there is one, and with the log file attached when attachLog is set.
	 */
	public void sentDeviceInfo(String subject, String message, boolean attachLog) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			saveErrorLog(null, e);
		}
		String text = "Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
				+ "\nApp version: " + version + "\n" + (message == null ? "" : "\n" + message);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		File log = new File(C.EXT_STORAGE_DIR + C.FILE_MY_LOG);
		if (attachLog && log.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(log));
		}
		Intent chooser = Intent.createChooser(intent, subject);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/* ==============================================================================================
			IN-APP BILLING
	============================================================================================== */

	/**
	 * Connects to the billing service and reports 0 when in-app billing can be used, 3 when the
	 * service is missing or does not support it, and 199 when the service fails during the check.
	 */
	public void checkLicense(final OnLicenseCheckFinishedListener listener) {
		if (billingConnection != null) {
			return;
		}
		billingConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				billingService = IInAppBillingService.Stub.asInterface(binder);
				if (billingService == null) {
					listener.onLicenseCheckFinished(LICENSE_CHECK_ERROR, "Billing service unavailable on device.");
					return;
				}
				try {
					int response = billingService.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onLicenseCheckFinished(LICENSE_CHECK_ERROR, "In-app billing not supported: " + response);
					} else {
						listener.onLicenseCheckFinished(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					listener.onLicenseCheckFinished(LICENSE_CHECK_FAILED, "Billing service failed: " + e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			bound = context.bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			saveErrorLog(null, e);
		}
		if (!bound) {
			billingConnection = null;
			listener.onLicenseCheckFinished(LICENSE_CHECK_ERROR, "Billing service unavailable on device.");
		}
	}

	/**
	 * Reads the owned in-app items and reports them on the main thread, with the service's
	 * response code (3 when the service is not connected).
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final OnQueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				int result = queryPurchases(inv);
				listener.onQueryInventoryFinished(result, result == BILLING_RESPONSE_RESULT_OK ? inv : null);
			}
		});
	}

	private int queryPurchases(Inventory inv) {
		if (billingService == null) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		String continuationToken = null;
		try {
			do {
				Bundle owned = billingService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return response;
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; data != null && i < data.size(); i++) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && continuationToken.length() > 0);
		} catch (RemoteException | JSONException e) {
			saveErrorLog("queryPurchases", e);
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the store's purchase screen for sku. Its result comes back through the activity's
	 * onActivityResult, which hands it to handleActivityResult. When the flow cannot start, the
	 * listener gets the response code at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnPurchaseFinishedListener listener, String extraData) {
		if (billingService == null) {
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
			return;
		}
		try {
			Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onPurchaseFinished(response, null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			purchaseRequestCode = requestCode;
			purchaseItemType = itemType;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			saveErrorLog("launchPurchaseFlow", e);
			purchaseListener = null;
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null);
		}
	}

	/**
	 * Hands the result of the purchase screen to the purchase listener. Returns false for a
	 * request code that no purchase flow of this handler started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onPurchaseFinished(response, null);
		} else if (purchaseData == null) {
			listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null);
		} else {
			try {
				listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_OK,
						new Purchase(purchaseItemType, purchaseData));
			} catch (JSONException e) {
				saveErrorLog("handleActivityResult", e);
				listener.onPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, null);
			}
		}
		return true;
	}

	/** Closes the billing connection, if checkLicense opened one. */
	public void close() {
		if (billingConnection != null) {
			try {
				context.unbindService(billingConnection);
			} catch (IllegalArgumentException e) {
				saveErrorLog(null, e);
			}
			billingConnection = null;
		}
		billingService = null;
		purchaseListener = null;
	}
}
