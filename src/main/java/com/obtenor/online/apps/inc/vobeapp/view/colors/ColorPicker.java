/*
 * Draws a circular color selector: a cached ring bitmap with one arc per ColorSchema joined by
 * short blended transitions, a white handle riding on the ring, and a filled central bubble tinted
 * with the current bubble color. Touching the ring or dragging sets a target angle and target
 * schema, and on release the target snaps to the nearest color position. A self-reposting
 * runnable, guarded by a lock and a posted flag, eases the handle angle and two RGBA vectors
 * toward their targets about every 16 ms and reports background changes to the
 * ColorChangeListener. Angles are radians in [0, 2π), growing clockwise from the right because
 * screen y grows downward, and schema i sits at (i-2) times the snap offset.
 */
package com.obtenor.online.apps.inc.vobeapp.view.colors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

import java.util.concurrent.locks.ReentrantLock;

public class ColorPicker extends View {
	private static final Logger LOGGER = Logger.getLogger(ColorPicker.class);
	/**
	 * One animation step, posted on the view with postDelayed; lastRunTimestamp holds the time of
	 * the previous step, or of the first post, so the first step measures from when it was posted.
	 */
	private class AnimationRunnable implements Runnable {
		private long lastRunTimestamp;

		@Override
		public void run() {
			long now = System.currentTimeMillis();
			// Milliseconds to seconds, e.g. a 16 ms gap gives 0.016.
			final double timeDelta = 0.001f * (now - lastRunTimestamp);

			lastRunTimestamp = now;

			boolean handleAnimationFinished = animateHandle(timeDelta);
			boolean colorAnimationFinished = animateColor((float) timeDelta);

			// Shares the lock with startAnimation so the posted flag and the repost decision
			// change together; clearing the flag lets the next setTargetAngle start a fresh chain.
			animationRunnableLock.lock();
			try {
				if (handleAnimationFinished && colorAnimationFinished) {
					animationRunnablePosted = false;
				} else {
					// Passing true keeps this step's timestamp and is not blocked by the still-set
					// posted flag.
					startAnimation(true);
				}
			} finally {
				animationRunnableLock.unlock();
			}
		}

		/**
		 * Moves the angle by a share of the remaining shorter-way distance at a rate of 12 per
		 * second, so a 16 ms step covers 0.192 of what is left; within 0.01 rad it jumps onto the
		 * target and returns true.
		 */
		private boolean animateHandle(double timeDelta) {
			boolean targetAngleReached = false;

			if (targetAngle != currentAngle) {
				double ccwAngle = getAngleDelta(currentAngle, targetAngle, false);
				double cwAngle = getAngleDelta(currentAngle, targetAngle, true);
				// Positive means clockwise (growing angle). E.g. current 6.0, target 0.2: cw = 0.2
				// + 2π - 6.0 ≈ 0.48 and ccw = 5.8, so wayToGo ≈ +0.48 and the handle crosses zero
				// instead of going back around.
				double wayToGo = 
					 ccwAngle > cwAngle  ?  cwAngle  :  -ccwAngle;

				if (Math.abs(wayToGo) < 0.01) {
					setCurrentAngle(targetAngle);
					targetAngleReached = true;
				} else {
					double deduct = wayToGo*timeDelta*12;
					setCurrentAngle(currentAngle+deduct);
				}
			} else {
				targetAngleReached = true;
			}

			return targetAngleReached;
		}

		/**
		 * The listener hears only frames where the background has not yet reached its target; the
		 * view is invalidated every step so the bubble redraws.
		 */
		private boolean animateColor(float timeDelta) {
			ColorSchema targetColor = allColors[targetColorIndex];
			boolean bubbleColorAnimationFinished = animateColor(
						timeDelta,
						targetColor.getBubblesGLColorWithAlpha(),
						currentColor
					);
			boolean backgroundAnimationFinished = animateColor(
						timeDelta,
						targetColor.getBackgroundGLColor(),
						currentBackground
					);
			if (!backgroundAnimationFinished && colorChangeListener != null) {
				colorChangeListener.onColorChange(currentColor.get(), currentBackground.get());
			}
			invalidate();
			return bubbleColorAnimationFinished && backgroundAnimationFinished;
		}

		/**
		 * Each step closes 8·timeDelta of the four-component gap (0.128 at 16 ms); a gap shorter
		 * than 0.01 is closed exactly. Returns false only after a partial step, so the caller
		 * keeps animating.
		 */
		private boolean animateColor(float timeDelta, float[] target, Vec current) {
			boolean colorTargetReached = true;
			Vec delta = new Vec(4);
			delta.set(target);
			delta.sub(current);
			float l = delta.length();
			if (l != 0) {
				if(l < 0.01f) {
					current.set(target);
				} else {
					delta.mul(8.0f * timeDelta);
					current.add(delta);
					colorTargetReached = false;
				}
			}
			return colorTargetReached;
		}
	}
	/**
	 * onActionUp is not part of OnGestureListener; the touch listener set in init calls it on
	 * every ACTION_UP.
	 */
	public class GestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			boolean result = isTouchOnCircle(e.getX(), e.getY());
			if (result) {
				double touchAngle = 
					getTargetAngleByTouchPosition(e.getX(), e.getY());
				setTargetAngle(touchAngle);
			} else if (isInsideBubble(e) && colorPreviewBubbleClickListener != null) {
				result = true;
			}
			return result;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return isInsideBubble(e) && colorPreviewBubbleClickListener != null ?
					   colorPreviewBubbleClickListener.onColorPreviewBubbleClick() :
					   false;
		}

		/**
		 * Compares squared distances from the center, so no square root is needed.
		 */
		private boolean isInsideBubble(MotionEvent e) {
			float x = e.getX() - center;
			float y = e.getY() - center;
			float d2 = x*x + y*y;
			return d2 <= bubbleRadius * bubbleRadius;
		}

		/**
		 * Any drag after an accepted down keeps steering, even once the finger leaves the ring.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			double touchAngle = 
				getTargetAngleByTouchPosition(e2.getX(), e2.getY());
			setTargetAngle(touchAngle);

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		/**
		 * Snaps only when the detector did not consume the release, moving the target to the
		 * nearest color center; getSnapInTargetAngle also records chosenColor.
		 */
		public boolean onActionUp(MotionEvent ev,
				boolean consumed) {
			boolean result = false;
			if (!consumed) {
				double snappedAngle = getSnapInTargetAngle();
				setTargetAngle(snappedAngle);
				result = true;
			}
			return result;
		}
	}
	public interface ColorChangeListener {
		void onColorChange(float[] newBubbleColor,
							float[] newBackgroundColor);
	}
	public interface ColorPreviewBubbleClickListener {
		boolean onColorPreviewBubbleClick();
	}
	
	private static final int NUM_COLOR_INTERPOLATIONS = 10; // number of transition slices drawn
							// between two neighbouring colors

	private ColorSchema[] allColors;
	// radius of the curtain circle
	private float circleRadius;
	// radius of the selector handle
	private float handleRadius;
	// stroke width of the selector handle
	private float handleStroke;
	// stroke width of the curtain circle
	private float lineWidth;
	// x position of the selector handle
	private float handleX;
	// y position of the selector handle
	private float handleY;
	
	// the size of the area in between the bubble and the circle,
	// represented by blank space
	private float spacing;
	// angle in radians between two neighbouring snap positions
	private double snapPositionOffset;

	private Paint handlePaint, 
					bubblePaint;
	// position of the center of the entire bubblepicker
	private float center,
					bubbleRadius;

	private GestureDetectorCompat detector;
	private GestureListener gestureListener;
	/**
	 * animationRunnablePosted is true from the moment the runnable is posted until a step finds
	 * both animations done; startAnimation checks it so only one chain of steps runs.
	 */
	private java.util.concurrent.locks.ReentrantLock animationRunnableLock = new ReentrantLock();
	private boolean animationRunnablePosted; 
	private AnimationRunnable animationRunnable; 
	
	/**
	 * Radians in [0, 2π) after fixAngle; targetAngle is where touch or snapping wants the handle,
	 * currentAngle is where it is drawn.
	 */
	private double targetAngle;
	private double currentAngle;
	private Bitmap colorWheelBitmap;
	/**
	 * Schema the colors ease toward; changes while dragging, whereas chosenColor changes only on
	 * snap or setChosenColor.
	 */
	private int targetColorIndex;
	private ColorChangeListener colorChangeListener;
	/**
	 * RGBA in 0..1, changed in place by the animation and handed to listeners through get().
	 */
	private Vec currentColor = new Vec(4), currentBackground = new Vec(4); 
	private ColorPreviewBubbleClickListener colorPreviewBubbleClickListener;
	private ColorSchema chosenColor;

	public ColorPicker(Context context) {
		super(context);
		init();
	}

	public ColorPicker(Context context, AttributeSet set) {
		super(context, set);
		init();
	}

	public ColorChangeListener getColorChangeListener() {
		return colorChangeListener;
	}

	public void setColorChangeListener(
			ColorChangeListener colorChangeListener) {
		this.colorChangeListener = colorChangeListener;
	}

	public ColorPreviewBubbleClickListener getColorPreviewBubbleClickListener() {
		return colorPreviewBubbleClickListener;
	}

	public void setColorPreviewBubbleClickListener(
			ColorPreviewBubbleClickListener colorPreviewBubbleClickListener) {
		this.colorPreviewBubbleClickListener = colorPreviewBubbleClickListener;
	}

	/**
	 * Checks every schema by name; an unknown name changes nothing, and with repeated names the
	 * last match wins.
	 */
	public void setChosenColor(String colorName) {
		for (int i = 0; i < allColors.length; i++) {
			ColorSchema color = allColors[i];
			if (color.getName().equals(colorName)) {
				setChosenColorInternal(i);
			}
		}
	}
	
	public String getChosenColor() {
		return chosenColor == null ? null :
				chosenColor.getName();
	}
	
	/**
	 * Returns the same vector the animation mutates, not a snapshot.
	 */
	public Vec getCurrentBackground() {
		return currentBackground;
	}

	/**
	 * Jumps without animating: both angles and both colors are set to the target, so
	 * startAnimation finds nothing to do. With six schemas the offset is π/3 and index 0 gets
	 * fixAngle(-2π/3) ≈ 4.19 rad, upper left.
	 */
	private void setChosenColorInternal(int i) {
		chosenColor = allColors[i];
		targetColorIndex = i;
		currentColor.set(chosenColor.getBubblesGLColorWithAlpha());
		currentBackground.set(chosenColor.getBackgroundGLColor());
		currentAngle = targetAngle = 
			fixAngle((i-2) * snapPositionOffset);
		// Called from init, center and circleRadius are still 0 and the handle lands at the origin
		// until getColorWheelBitmap recomputes it once the width is known.
		updateHandlePositionByCurrentAngle();
		if (colorChangeListener != null) {
			colorChangeListener.onColorChange(currentColor.get(), currentBackground.get());
		}
	}

	private void init() {
		handlePaint = new Paint();
		handlePaint.setColor(Color.WHITE);
		handlePaint.setAntiAlias(true);
		handlePaint.setStyle(Paint.Style.STROKE);
		bubblePaint = new Paint();
		bubblePaint.setAntiAlias(true);
		bubblePaint.setStyle(Paint.Style.FILL);

		ColorSchemaManager manager = ColorSchemaManager.getInstance();
		allColors = new ColorSchema[manager.getNumberOfColors()];
		int index = 0;
		for(String name : manager.getColorNames()) {
			allColors[index++] = manager.getSchema(name);
		}
		
		// index now equals the schema count; with no schemas, allColors[0] below throws.
		snapPositionOffset = 2 * Math.PI / index;
		setChosenColorInternal(0);

		gestureListener = new GestureListener();
		detector = new GestureDetectorCompat(getContext(), gestureListener);
		// The detector sees every event first; on ACTION_UP onActionUp also runs with the
		// detector's verdict, and that result is what the listener returns.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				boolean consumed = detector.onTouchEvent(ev);
				if(ev.getAction() == MotionEvent.ACTION_UP) {
					consumed = gestureListener.onActionUp(ev, consumed);
				}

				return consumed;
			}
		});
		animationRunnable = new AnimationRunnable();
	}

	/**
	 * Rebuilds layout metrics and the ring only when no bitmap exists or the width changed,
	 * otherwise returns the cache. Sizes are dp scaled by dpi/160, e.g. at 320 dpi handleRadius is
	 * 36 px.
	 */
	private Bitmap getColorWheelBitmap() {
		int w = getWidth();
		if (colorWheelBitmap == null 
				||
				colorWheelBitmap.getWidth() != w) {
			center = w / 2;

			float uniformDpi = PollGeometry.getInstance().getDpi();
			// approx 18dp
			handleRadius = 18 * uniformDpi / 160;
			// 1.5dp
			handleStroke = 1.5f * uniformDpi / 160;
			// approx 5dp
			lineWidth = 5 * uniformDpi / 160;
			// approx 34dp
			spacing = 34 * uniformDpi / 160;
			// The ring's centerline sits spacing plus half a stroke inside the edge and the bubble
			// edge the same amount further in, so isTouchOnCircle's band runs exactly from
			// bubbleRadius to center.
			circleRadius = center - lineWidth * 0.5f - spacing;
			bubbleRadius = circleRadius - lineWidth * 0.5f - spacing;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			colorWheelBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(colorWheelBitmap);
			paint.setStrokeWidth(lineWidth);
			RectF bounds = new RectF(
								center-circleRadius, 
								center-circleRadius, 
								center+circleRadius, 
								center+circleRadius
							);
			// angle covered by one color including its transition to the next one
			final float offsetAngle = 
				360f / ColorSchemaManager.getInstance().getNumberOfColors();
			// angle covered by the solid part of one color
			final float totalSlicePortion = offsetAngle - 10;
			final float sliceAngle = 1f;
			// step of the interpolation ratio from one transition slice to the next
			final float ratioIncrement = 0.09090909f;
			// Degrees, as Canvas.drawArc uses, clockwise from the right. Color i's solid part is
			// then centered on (i-2)·offsetAngle, matching the handle's snap angle for that
			// schema.
			float beginAngle = -360f / allColors.length * 2 -
							totalSlicePortion / 2;
				
			for(int i = 0; i < allColors.length; i++) {
				ColorSchema schema = allColors[i];
				int c1 = schema.getBubblesColor();
				paint.setColor(c1);

				// draw the whole section in the solid color, the transition is painted over it
				canvas.drawArc(bounds, beginAngle - 0.5f * sliceAngle, 
							offsetAngle, false, paint);

				// Blends toward the next schema, wrapping from the last to the first.
				int c2 = i+1 < allColors.length ? 
						allColors[i+1].getBubblesColor() : 
						allColors[0].getBubblesColor();
				// The last 10 degrees of each section get ten 1-degree slices with ratios 1/11 up
				// to 10/11; e.g. red 200 blending toward 100 gives 190 in the first slice.
				float t = ratioIncrement;
				float begin = totalSlicePortion;
				for (int j = 0; j < NUM_COLOR_INTERPOLATIONS; j++) {
					paint.setColor(colorTransition(c1, c2, t));
					canvas.drawArc(bounds, beginAngle + begin, sliceAngle, false, paint);
					begin += sliceAngle;
					t += ratioIncrement;
				}
			
				beginAngle += offsetAngle;
			}
			
			// The handle position depends on center and circleRadius just computed.
			updateHandlePositionByCurrentAngle();
		}
		return colorWheelBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Bitmap colorWheel = getColorWheelBitmap();
		canvas.drawBitmap(colorWheel, 0, 0, handlePaint);

		// The handle is an outer white ring of handleRadius and an inner one as wide as the color
		// stroke.
		handlePaint.setStrokeWidth(handleStroke);
		canvas.drawCircle(handleX, handleY, 
			handleRadius, handlePaint);
		canvas.drawCircle(handleX, handleY, lineWidth * 0.5f, 
			handlePaint);

		// The bubble uses the animated color including its alpha.
		setColor(currentColor, bubblePaint);
		
		canvas.drawCircle(center, center, bubbleRadius, bubblePaint);
	}

	// c1, c2 and the result are ARGB colors
	private int colorTransition(int c1, int c2, float ratio) {
		// Linear blend per channel, truncated toward zero; input alpha is ignored and the result
		// is opaque.
		int r1 = Color.red(c1);
		int g1 = Color.green(c1);
		int b1 = Color.blue(c1);
		int r2 = Color.red(c2);
		int g2 = Color.green(c2);
		int b2 = Color.blue(c2);
		int r = (int) (r1 + (r2 - r1) * ratio);
		int g = (int) (g1 + (g2 - g1) * ratio);
		int b = (int) (b1 + (b2 - b1) * ratio);
		return Color.argb(255, r, g, b);
	}

	/**
	 * True in the annulus from bubbleRadius out to center, a band wider than the drawn stroke.
	 */
	private boolean isTouchOnCircle(float x, float y) {
		x -= center;
		y -= center;
		float l2 = x*x + y*y;
		float rmin = circleRadius - (spacing + lineWidth * 0.5f);
		float rmax = circleRadius + (spacing + lineWidth * 0.5f);
		return l2 <= rmax * rmax && l2 >= rmin * rmin;
	}


	/**
	 * Works like atan2 but yields (-π/2, 3π/2); setTargetAngle normalizes it. x == 0 is split out
	 * so straight up and down map to -π/2 and π/2.
	 */
	private double getTargetAngleByTouchPosition(float x, float y) {
		x -= center;
		y -= center;

		double res;

		if (x == 0) {
			if (y < 0) {
				res = -Math.PI / 2;
			} else {
				res = Math.PI / 2;
			}
		} else if (x > 0) {
			res = Math.atan(y / x);
		} else {
			res = Math.PI + Math.atan(y / x);
		}
		return res;
	}

	/**
	 * Side effect: chosenColor becomes the snapped schema.
	 */
	private double getSnapInTargetAngle() {
		int i = getSnapInColorIndexByAngle(targetAngle);
		chosenColor = allColors[i];
		return fixAngle((i-2) * snapPositionOffset);
	}

	/**
	 * Rounds to the nearest position, then adds 2 to undo the (i-2) placement. With six schemas,
	 * angle 4.0 gives p ≈ 3.82, i = 4, and fixColorIndex(6) = 0.
	 */
	private int getSnapInColorIndexByAngle(double angle) {
		double p = angle / snapPositionOffset;
		int i = (int) (p + 0.5);
		return fixColorIndex(i+2);
	}

	/**
	 * Also picks the schema under the new angle as the color target and starts animating unless a
	 * chain is already running.
	 */
	public void setTargetAngle(double targetAngle) {
		this.targetAngle = fixAngle(targetAngle);
		targetColorIndex = getSnapInColorIndexByAngle(this.targetAngle);

		startAnimation(false);
	}

	/**
	 * Recomputes the handle and redraws only when the normalized angle actually changes.
	 */
	private void setCurrentAngle(double currentAngle) {
		currentAngle = fixAngle(currentAngle);
		if (currentAngle != this.currentAngle) {
			this.currentAngle = currentAngle;
			updateHandlePositionByCurrentAngle();
		}
	}

	public void updateHandlePositionByCurrentAngle() {
		handleX = center + circleRadius * (float) Math.cos(currentAngle);
		handleY = center + circleRadius * (float) Math.sin(currentAngle);
		invalidate();
	}

	/**
	 * Does nothing when angle and both colors already match the target. A fresh call posts only if
	 * no chain is active and resets the timestamp; a repost from run skips the flag check.
	 */
	private void startAnimation(boolean isRepost) {
		animationRunnableLock.lock();
		try {
			ColorSchema target = allColors[targetColorIndex];
			if (currentAngle != targetAngle || 
					!currentColor.isEqual(target.getBubblesGLColorWithAlpha()) ||
					!currentBackground.isEqual(target.getBackgroundGLColor())) {

				if (isRepost || !animationRunnablePosted) {
					if (!isRepost) {
						animationRunnable.lastRunTimestamp = System.currentTimeMillis();
					}
					postDelayed(animationRunnable, 16);
					animationRunnablePosted = true;
				}
			}
		} finally {
			animationRunnableLock.unlock();
		}
	}

	/**
	 * Repeated adding or subtracting of 2π; the loop runs once per turn out of range.
	 */
	private static double fixAngle(double angle) {
		while (angle < 0) {
			angle += Math.PI * 2;
		}
		while (angle >= Math.PI * 2) {
			angle -= Math.PI * 2;
		}
		return angle;
	}

	private int fixColorIndex(int i) {
		while (i < 0) {
			i += allColors.length;
		}
		while (i >= allColors.length) {
			i -= allColors.length;
		}
		return i;
	}

	/**
	 * Non-negative distance from a0 to a1 going clockwise (growing angle) or counterclockwise, in
	 * [0, 2π).
	 */
	private static double getAngleDelta(double a0, double a1, boolean cw) {
		double result;
		if (cw) {
			if (a1 >= a0) {
				result = a1 - a0;
			} else {
				result = a1 + Math.PI * 2 - a0;
			}
		} else {
			if (a1 <= a0) {
				result = a0 - a1;
			} else {
				result = a0 + Math.PI * 2 - a1;
			}
		}

		return result;
	}

	/**
	 * Vec holds RGBA in 0..1, each scaled to 0..255 and truncated, e.g. alpha 0.7 gives 178.
	 */
	private static void setColor(Vec vec4, Paint paint) {
		paint.setColor(Color.argb((int) (vec4.get(3)*255), 
				(int) (vec4.get(0)*255), 
				(int) (vec4.get(1)*255), 
				(int) (vec4.get(2)*255)));
	}
}
