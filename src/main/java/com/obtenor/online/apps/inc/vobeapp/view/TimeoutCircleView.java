/*
 * Draws a clockwise arc that starts at the top and sweeps timeout times 360 degrees, with an
 * optional tick marking the zero point. The geometry is computed in onLayout from the view's width
 * alone. setTimeout and setCircleColor redraw at once.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class TimeoutCircleView extends View {
	private float centerX;
	private float centerY;
	private Paint circlePaint;
	private float circleRadius;
	private RectF circleRect = new RectF();
	private float lineWidth;
	/**
	 * Fraction drawn until setTimeout is called.
	 */
	private double timeout = 0.5314;
	/**
	 * When true, onDraw adds a short vertical tick across the top of the circle.
	 */
	private boolean zeroIndicator = false;
	
	public TimeoutCircleView(Context context) {
		super(context);
		init();
	}
	
	public TimeoutCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TimeoutCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		circlePaint = new Paint();
		circlePaint.setColor(Color.WHITE);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.STROKE);
	}
	
	public double getTimeout() {
		return timeout;
	}
	
	/**
	 * 
	 * @param timeout Value from 0 to 1 with zero being 0 degrees and 1 being 360 degrees.
	 */
	public void setTimeout(double timeout) {
		this.timeout = timeout;
		
		invalidate();
	}
	
	public void setCircleColor(int color) {
		circlePaint.setColor(color);
		
		invalidate();
	}
	
	/**
	 * Read in onDraw, so the change shows on the next redraw.
	 */
	public void setZeroIndicator(boolean zeroIndicator) {
		this.zeroIndicator = zeroIndicator;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	    
	    if (changed) {
		    DisplayMetrics metrics = getResources().getDisplayMetrics();
		    float dpi = metrics.densityDpi;
	
		    // 2dp converted to pixels through densityDpi/160; at 320 dpi this is 4px.
		    lineWidth = 2.0f * dpi / 160.0f;
		    
		    centerX = getWidth() / 2;
		    // Center and size come from the width only, so in a view taller than wide the circle
		    // sits at the top. Width 100px at 320 dpi gives center 50, radius 48 and bounds 2 to
		    // 98, keeping the 4px stroke inside the view.
		    centerY = centerX;
		    circleRadius = Math.min(centerX - lineWidth * 0.5f, centerY - lineWidth * 0.5f);
		    circleRect.set(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius, centerY + circleRadius);
	
		    invalidate();
	    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (zeroIndicator) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float dpi = metrics.densityDpi;
	
			float indicatorLineWidth = 1.5f * dpi / 160.0f;
			circlePaint.setStrokeWidth(indicatorLineWidth);
			float indicatorMaxLength = (8.0f * dpi / 160.0f);
			// The tick is 1.5dp wide and reaches 8dp above and below the circle's top point.
			canvas.drawLine(centerX, centerY - circleRadius - indicatorMaxLength, centerX, centerY - circleRadius + indicatorMaxLength, circlePaint);
		}
		
		// Reset because the tick changed the stroke width of the shared paint.
		circlePaint.setStrokeWidth(lineWidth);
		// 270 degrees is 12 o'clock and a positive sweep runs clockwise, so timeout 0.25 draws a
		// quarter from 12 to 3 o'clock.
		canvas.drawArc(circleRect, 270, (float)(timeout * 360), false, circlePaint);
	}
}
