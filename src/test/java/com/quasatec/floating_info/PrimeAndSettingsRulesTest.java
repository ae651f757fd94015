/*
 * Checks the rules behind the settings fields and the prime flag, reusing MainScreenTest's static
 * helpers and its store binding. Typing a number above a field's maximum empties the field and
 * toasts the limit. Licence and inventory callbacks, called directly on ActivityMain, set or keep
 * cToolsOk and cToolsOkCheckReTry by their result code. Purchase results fed back under request
 * 10001 decide the message shown and the flag.
 */
package com.quasatec.floating_info;

import static com.quasatec.floating_info.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under settings and the prime upgrade: settings limits, licence, inventory and purchase results. */
@RunWith(RobolectricTestRunner.class)
public class PrimeAndSettingsRulesTest {
	private InAppBillingStandIn store;

	@Before
	public void setUp() {
		// A new store for each test, so an owned mark made in one test does not carry into the
		// next.
		store = handStoreToBindService();
	}

	@Test
	public void numbersOverTheirMaximumAreClearedWithAToast() {
		ActivityMain activity = row(start(), 1);
		// Suffix of the toast for the time fields; the recent-apps count field's toast ends with a
		// bare space instead.
		String s = " " + activity.getString(R.string.time_seconds);
		Object[][] fields = {{R.id.eTextShortcutInactiveTime, 30, s}, {R.id.eTextRecentInactiveTime, 30, s},
				{R.id.eTextWidgetInactiveTime, 30, s}, {R.id.eTextRecentMaxNumber, 10, " "},
				{R.id.eTextBttyChartTime, 99, s}, {R.id.eTextCpuChartTime, 99, s},
				{R.id.eTextNetChartTime, 99, s}, {R.id.eTextRamChartTime, 99, s}};
		for (Object[] field : fields) {
			EditText text = (EditText) activity.findViewById((Integer) field[0]);
			int max = (Integer) field[1];
			// For eTextRecentMaxNumber, "11" is cleared with the toast "<maximum> 10 ", while "10"
			// is kept as typed.
			text.setText("" + (max + 1));
			assertEquals("", text.getText().toString());
			assertEquals(activity.getString(R.string.maximum) + " " + max + field[2], ShadowToast.getTextOfLatestToast());
			text.setText("" + max);
			assertEquals("" + max, text.getText().toString());
		}
	}

	@Test
	public void licenceAndInventoryResultsSetTheFlags() {
		// An odd stored state, so that "left as it was" shows: prime on, and the check still due.
		prefs().edit().putBoolean("cToolsOk", true).putBoolean("cToolsOkCheckReTry", true).commit();
		ActivityMain activity = start();
		// On start, licence code 0 with an unpaid inventory leaves the seeded flags unchanged.
		assertTrue("licence 0, unpaid inventory: flags as they were", prefs().getBoolean("cToolsOk", false));

		// Code 3 shows an error dialog with the given text but keeps cToolsOk.
		activity.onLicenseCheckFinished(3, "no billing");
		assertEquals("In-App Purchase checking error: no billing", message());
		assertTrue(prefs().getBoolean("cToolsOk", false));
		// Code 199 clears prime and leaves the retry flag due.
		activity.onLicenseCheckFinished(199, "failed");
		assertFalse(prefs().getBoolean("cToolsOk", true));
		assertTrue(prefs().getBoolean("cToolsOkCheckReTry", false));
		// Code 99 counts as verified: prime is set and the retry flag is cleared.
		activity.onLicenseCheckFinished(99, "");
		assertTrue(message().startsWith(activity.getString(R.string.prime_purchase_verified)));
		assertTrue(prefs().getBoolean("cToolsOk", false));
		assertFalse(prefs().getBoolean("cToolsOkCheckReTry", true));
		activity.onQueryInventoryFinished(6, null);
		assertFalse("a failed query clears prime", prefs().getBoolean("cToolsOk", true));

		store.markOwned("prime_features");
		// Code 0 starts an inventory query; idling lets it run and find the owned product.
		activity.onLicenseCheckFinished(0, "Setup successful.");
		idle();
		assertTrue("owned in the inventory", prefs().getBoolean("cToolsOk", false));
	}

	@Test
	public void purchaseResultsFromTheStoreScreen() {
		ActivityMain activity = start();
		row(activity, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		// RESULT_OK with a RESPONSE_CODE of 6 is still reported as a cancel, with ": 6" appended.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(activity.getString(R.string.purchase_cancel) + ": 6", message());
		assertFalse(prefs().getBoolean("cToolsOk", false));

		row(activity, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		// Response 0 with purchase data naming prime_features in purchaseState 0 counts as a
		// success.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"prime_features\",\"purchaseState\":0}"));
		assertTrue(message().startsWith(activity.getString(R.string.purchase_successful_msg)));
		assertTrue(prefs().getBoolean("cToolsOk", false));
	}
}
