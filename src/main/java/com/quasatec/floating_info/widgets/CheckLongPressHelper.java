package com.quasatec.floating_info.widgets;

import android.view.View;

/**
 * Long-press state of a widget host view: whether a long press has fired since the last cancel.
 * Nothing in the app posts a long-press check through it, so it reports none.
 */
public class CheckLongPressHelper {
	private boolean hasPerformedLongPress;

	public CheckLongPressHelper(View view) {
	}

	/** Clears the fired state, so the next touch starts afresh. */
	public void cancelLongPress() {
		hasPerformedLongPress = false;
	}

	public boolean hasPerformedLongPress() {
		return hasPerformedLongPress;
	}
}
