/*
 * Draws up to two line series on a light-gray text view, each scaled into a padded plot box. It
 * also draws left and bottom axes, a right axis once a second series is set, unit labels in the
 * top corners, three labels under the bottom axis and an optional centered title. The constructor
 * fixes the primary data, its maximum, its unit text and the left bottom label. addSecondaryAxis
 * adds a second series with its own maximum and color, and updateGraph swaps the primary list and
 * asks for a redraw. Each onDraw rebuilds the point lists, and in that pass convertX and convertY
 * refresh chartWidth and chartHeight from the view size before the axis and label code reads them.
 */
package com.quasatec.floating_info.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Paints, paths, rects and point lists are created inside onDraw on every frame; the annotation
 * only silences the lint warning about that.
 */
@SuppressLint("DrawAllocation")
public class LineChart extends TextView {
	/**
	 * Pixel margins around the plot box; the larger bottom margin leaves room for the labels drawn
	 * under the bottom axis.
	 */
	private static final float SIDE_PADDING = 20;
	private static final float TOP_PADDING = 15;
	private static final float BOTTOM_PADDING = 30;
	private ArrayList<Float> listDataPri;
	private ArrayList<Float> listDataSec;
	/**
	 * Pixel positions of the primary series, rebuilt from listDataPri on every draw.
	 */
	private ArrayList<Pt> linePri; 
	private ArrayList<Pt> lineSec; 
	private int lineColorPri = Color.BLUE;
	/**
	 * Stays 0 (fully transparent) until addSecondaryAxis or setLineColor sets it.
	 */
	private int lineColorSec;
	private int xColor = Color.BLACK;
	private float maxValPri = 0;
	private float maxValSec = 0;
	/**
	 * Plot box size, written by convertX and convertY; the axes and labels reuse whatever those
	 * calls last stored in this draw.
	 */
	private float chartWidth;
	private float chartHeight;
	/**
	 * When true, larger values are drawn lower, measured down from the top edge of the box.
	 */
	private boolean invertValue = false;
	private String strMaxUnitPri = ""; //e.g. KB/s, db, etc
	private String strMaxUnitSec = "";
	private String strTitle = null;
	/**
	 * Bottom labels: this one sits at the left end, stringLabelSec is centered and stringStartSec
	 * sits at the right end.
	 */
	private String stringMaxSec = "0";
	private String stringStartSec = "1";
	private String stringLabelSec = "(秒)";

	/**
	 * The int max only becomes the left bottom label text, e.g. 60 gives "60"; it plays no part in
	 * scaling.
	 */
	public LineChart(Context context, ArrayList<Float> datas, float maxVal, String unitStr, int max, boolean invertVal) {
		super(context);
		listDataPri = datas;
		maxValPri = maxVal;
		strMaxUnitPri = unitStr;
		stringMaxSec = max+"";
		invertValue = invertVal;
		setTextColor(Color.parseColor("#88000000"));
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}
	
	/**
	 * Spreads psize points evenly from the left margin to the right edge: width 440 gives
	 * chartWidth 400, and psize 5 gives a step of 400/4 = 100, so pos 2 maps to 20 + 200 = 220.
	 * psize 0 returns chartWidth itself.
	 */
	private float convertX(int psize, int pos) {
		chartWidth = getWidth()-(SIDE_PADDING*2);
		if (psize == 0)
			return chartWidth;
		else
			return SIDE_PADDING+(pos*(chartWidth/(psize-1)));
	}
	
	/**
	 * Example: height 145 gives chartHeight 100; data 25 with maxData 100 gives perY 0.25, so y is
	 * 100 - 25 + 15 = 90, or 25 + 15 = 40 when inverted. Zero data or a zero maximum always lands
	 * on the bottom axis at 115, even in inverted mode.
	 */
	private float convertY(float data, float maxData) {
		chartHeight = getHeight()-(TOP_PADDING+BOTTOM_PADDING);
		if (data == 0 || maxData == 0) {
			return chartHeight+TOP_PADDING;
		}else {
			float y;
			float perY = data/maxData;
			if (invertValue) {
				y = (perY*chartHeight)+TOP_PADDING;
			}else {
				y = (chartHeight-(perY*chartHeight))+TOP_PADDING;
			}
			return y;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//draw line
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(lineColorPri);
		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);
		
		// The path below starts at element 0, so the primary list needs at least one value before
		// a draw.
		linePri = new ArrayList<Pt>();
		for (int i = 0; i < listDataPri.size(); i++) {
			linePri.add(new Pt(convertX(listDataPri.size(), i), convertY(listDataPri.get(i), maxValPri)));
		}
		Path path = new Path();
		path.moveTo(linePri.get(0).x, linePri.get(0).y);
		for (int i = 1; i < linePri.size(); i++) {
			path.lineTo(linePri.get(i).x, linePri.get(i).y);
		}
		canvas.drawPath(path, paint);
		// The second series is scaled against maxValSec, so both series fill the same box height
		// on separate scales.
		if (listDataSec != null) {
			lineSec = new ArrayList<LineChart.Pt>();
			for (int i = 0; i < listDataSec.size(); i++) {
				lineSec.add(new Pt(convertX(listDataSec.size(), i), convertY(listDataSec.get(i), maxValSec)));
			}
			paint.setColor(lineColorSec);
			Path path2 = new Path();
			path2.moveTo(lineSec.get(0).x, lineSec.get(0).y);
			for (int i = 1; i < lineSec.size(); i++) {
				path2.lineTo(lineSec.get(i).x, lineSec.get(i).y);
			}
			canvas.drawPath(path2, paint);
		}
		
		//draw axes.
		paint.setColor(xColor); //axis color
		paint.setStrokeWidth(1);
		//Draw left axis
		Path axisX = new Path();
		axisX.moveTo(SIDE_PADDING, TOP_PADDING);
		axisX.lineTo(SIDE_PADDING, TOP_PADDING+chartHeight);
		canvas.drawPath(axisX, paint);
		//Draw bottom axis
		Path axisBottom = new Path();
		axisBottom.moveTo(SIDE_PADDING, TOP_PADDING+chartHeight);
		axisBottom.lineTo(SIDE_PADDING+chartWidth, TOP_PADDING+chartHeight);
		canvas.drawPath(axisBottom, paint);
		//Draw right axis for the secondary data
		if (listDataSec != null) {
			Path axisX2 = new Path();
			axisX2.moveTo(SIDE_PADDING+chartWidth, TOP_PADDING);
			axisX2.lineTo(SIDE_PADDING+chartWidth, TOP_PADDING+chartHeight);
			canvas.drawPath(axisX2, paint);
		}
		
		//Draw Max value
		Paint txtPaint = new Paint();
		txtPaint.setAntiAlias(true);
		// Raw pixel size on a plain Paint, separate from the 10dip text size set on the TextView.
		txtPaint.setTextSize(25);
		txtPaint.setColor(lineColorPri);
		// The baseline sits one digit-height below the top margin, so the unit text hangs just
		// inside the top-left corner.
		canvas.drawText(strMaxUnitPri, SIDE_PADDING+5, TOP_PADDING+getStringHeight(txtPaint,"1"), txtPaint);
		if (listDataSec != null) {
			txtPaint.setColor(lineColorSec);
			int maxSecTxtLength = getStringLength(txtPaint, strMaxUnitSec);
			// Right-aligned by subtracting the measured text width, with a 5 px gap before the
			// right axis.
			canvas.drawText(strMaxUnitSec, (SIDE_PADDING+chartWidth)-maxSecTxtLength-5, TOP_PADDING+getStringHeight(txtPaint,"1"), txtPaint);
		}
		//Draw Min and Mid value
		txtPaint.setColor(Color.parseColor("#88000000"));
		// The baseline sits one digit-height plus 5 px below the bottom axis.
		float yPos = (TOP_PADDING+chartHeight)+getStringHeight(txtPaint, "1")+5;
		int midStrLength = getStringLength(txtPaint, stringLabelSec);
		// Centering subtracts half the measured width; the int division drops any odd pixel.
		float xPosMiddleTxt = (SIDE_PADDING+(chartWidth/2))-(midStrLength/2);
		int startStrLength = getStringLength(txtPaint, stringStartSec);
		float xPosStartTxt = (SIDE_PADDING+chartWidth)-startStrLength;
		
		canvas.drawText(stringMaxSec, SIDE_PADDING+5, yPos, txtPaint);
		canvas.drawText(stringLabelSec, xPosMiddleTxt, yPos, txtPaint);
		canvas.drawText(stringStartSec, xPosStartTxt-5, yPos, txtPaint);
		
		//Draw title string
		if (strTitle != null) {
			int logoLength = getStringLength(txtPaint, strTitle);
			float xPosLogoTxt = (SIDE_PADDING+(chartWidth/2))-(logoLength/2);
			canvas.drawText(strTitle, xPosLogoTxt, TOP_PADDING+getStringHeight(txtPaint, "1"), txtPaint);
		}
	}
	
	/**
	 * Turns on the second line, the right axis and its unit label from the next draw; it does not
	 * itself request a redraw.
	 */
	public void addSecondaryAxis(ArrayList<Float> datas, float maxVal, String unitStr, int linecolor) {
		listDataSec = datas;
		maxValSec = maxVal;
		strMaxUnitSec = unitStr;
		lineColorSec = linecolor;
	}

	public void setChartLayoutParam(int width, int height) {
		this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}
	
	public void setLineColor(int lineColor1, int lineColor2) {
		lineColorPri = lineColor1;
		lineColorSec = lineColor2;
	}
	
	/**
	 * Changes only scaling and unit text; it does not request a redraw.
	 */
	public void setMaxVal(float maxVal1, float maxVal2, String unitPri, String unitSec) {
		this.maxValPri = maxVal1;
		this.maxValSec = maxVal2;
		this.strMaxUnitPri = unitPri;
		this.strMaxUnitSec = unitSec;
	}
	
	public void setTitle(String title) {
		this.strTitle = title;
	}
	
	public void setInvertValue(boolean invert) {
		this.invertValue = invert;
	}
	
	/**
	 * Replaces only the primary series; the secondary list and every maximum stay as they were.
	 */
	public void updateGraph(ArrayList<Float> datas) {
		listDataPri = datas;
		invalidate();
	}
	
	private class Pt {
		float x;
		float y;
		Pt(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Height of the glyph bounds, so "1" measures one digit's height rather than the full line
	 * height.
	 */
	private int getStringHeight(Paint paint, String str){
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		return rect.height(); 
	}

	private int getStringLength(Paint paint, String str) {
		Rect rect = new Rect();
		paint.getTextBounds(str, 0, str.length(), rect);
		return rect.width();
	}
	
}
