/*
 * Bundles one floating window's layout view with its widget id, its y position and a left-side
 * flag, so these can be kept and updated together. It is a plain mutable holder: the constructor
 * sets every field, and each setter replaces one field without checks.
 */
package com.quasatec.floating_info.utils;

import android.widget.RelativeLayout;

public class FloatingWindowInfo {
	
	private RelativeLayout floatingWindow;
	private int windowY;
	private boolean leftSide;
	private int widgetId;
	
	public FloatingWindowInfo(RelativeLayout floatingWindow, int widgetId, int windowY, boolean leftSide){
		this.floatingWindow = floatingWindow;
		this.windowY = windowY;
		this.widgetId = widgetId;
		this.leftSide = leftSide;
	}

	public RelativeLayout getFloatingWindow() {
		return floatingWindow;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public int getWindowY() {
		return windowY;
	}

	public boolean isLeftSide() {
		return leftSide;
	}

	public void setFloatingWindow(RelativeLayout floatingWindow) {
		this.floatingWindow = floatingWindow;
	}

	public void setLeftSide(boolean leftSide) {
		this.leftSide = leftSide;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void setWindowY(int windowY) {
		this.windowY = windowY;
	}	
}
