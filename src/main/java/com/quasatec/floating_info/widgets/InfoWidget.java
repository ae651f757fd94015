/*
 * A plain holder with no checks: each field is filled either by the ten-argument constructor or by
 * its setter, and the getters hand values back exactly as stored, with no unit conversion or range
 * checks.
 */
package com.quasatec.floating_info.widgets;

/**
 * One row of the widget table in DataWidgets: the bound app widget, its provider, its position,
 * its size in grid spans and pixels, and whether its floating window is active
 * (C.WIDGET_IS_ACTIVE or C.WIDGET_IS_NOT_ACTIVE).
 */
public class InfoWidget {
	private int id;
	/**
	 * The bound app widget's id, kept apart from id, which only has a setter here.
	 */
	private int widgetId;
	private String widgetPkgsName;
	private String widgetClassName;
	/**
	 * Position coordinates are stored as given; nothing here clamps them to the screen.
	 */
	private int widgetX;
	private int widgetY;
	/**
	 * Grid spans sit next to the pixel sizes in widgetMinWidth and widgetMinHeight, so a resize
	 * that changes one must update the other as well.
	 */
	private int widgetSpanWidth;
	private int widgetSpanHeight;
	private int widgetMinWidth;
	private int widgetMinHeight;
	/**
	 * The full constructor does not set this field, so it stays at Java's default 0 until
	 * setWidgetIsActive is called.
	 */
	private int widgetIsActive;

	/**
	 * Leaves every int at 0 and both names null, so each value must then be filled through the
	 * setters.
	 */
	public InfoWidget() {
	}

	/**
	 * Takes every column except widgetIsActive, in the same order as the fields.
	 */
	public InfoWidget(int id, int widgetId, String widgetPkgsName, String widgetClassName, int widgetX,
			int widgetY, int widgetSpanWidth, int widgetSpanHeight, int widgetMinWidth, int widgetMinHeight) {
		this.id = id;
		this.widgetId = widgetId;
		this.widgetPkgsName = widgetPkgsName;
		this.widgetClassName = widgetClassName;
		this.widgetX = widgetX;
		this.widgetY = widgetY;
		this.widgetSpanWidth = widgetSpanWidth;
		this.widgetSpanHeight = widgetSpanHeight;
		this.widgetMinWidth = widgetMinWidth;
		this.widgetMinHeight = widgetMinHeight;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public String getWidgetPkgsName() {
		return widgetPkgsName;
	}

	public void setWidgetPkgsName(String widgetPkgsName) {
		this.widgetPkgsName = widgetPkgsName;
	}

	public String getWidgetClassName() {
		return widgetClassName;
	}

	public void setWidgetClassName(String widgetClassName) {
		this.widgetClassName = widgetClassName;
	}

	public int getWidgetX() {
		return widgetX;
	}

	public void setWidgetX(int widgetX) {
		this.widgetX = widgetX;
	}

	public int getWidgetY() {
		return widgetY;
	}

	public void setWidgetY(int widgetY) {
		this.widgetY = widgetY;
	}

	public int getWidgetSpanWidth() {
		return widgetSpanWidth;
	}

	public void setWidgetSpanWidth(int widgetSpanWidth) {
		this.widgetSpanWidth = widgetSpanWidth;
	}

	public int getWidgetSpanHeight() {
		return widgetSpanHeight;
	}

	public void setWidgetSpanHeight(int widgetSpanHeight) {
		this.widgetSpanHeight = widgetSpanHeight;
	}

	public int getWidgetMinWidth() {
		return widgetMinWidth;
	}

	public void setWidgetMinWidth(int widgetMinWidth) {
		this.widgetMinWidth = widgetMinWidth;
	}

	public int getWidgetMinHeight() {
		return widgetMinHeight;
	}

	public void setWidgetMinHeight(int widgetMinHeight) {
		this.widgetMinHeight = widgetMinHeight;
	}

	public int getWidgetIsActive() {
		return widgetIsActive;
	}

	public void setWidgetIsActive(int widgetIsActive) {
		this.widgetIsActive = widgetIsActive;
	}
}
