/*
 * Draws a translucent dark square with a transparent circular hole outlined by a thin white ring.
 * The square bitmap is built lazily in getOverlayBitmap and cached until the view's width changes,
 * so onDraw only copies it. Both sides of the bitmap equal the view's width, and the view's height
 * is never read. Horizontal padding narrows the circle, and top padding moves it down from the
 * vertical center.
 */
package com.obtenor.online.apps.inc.vobeapp.view.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class CircularOverlay extends View {
	private Bitmap overlayBitmap;
	private Paint paint;

	public CircularOverlay(Context context) {
		super(context);
	}

	public CircularOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Bitmap getOverlayBitmap() {
		int width = getWidth();
		// Rebuilds only on the first draw or after a width change; a height change alone keeps the
		// cached bitmap.
		if (overlayBitmap == null || overlayBitmap.getWidth() != width) {

            final float dpi = PollGeometry.getInstance().getDpi(); 
			// Black at alpha 0x6a, about 42% opaque.
			int color = 0x6a000000;
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(color);
			backgroundPaint.setStyle(Paint.Style.FILL);

			Paint eraserPaint = new Paint();
			// CLEAR sets every covered pixel to fully transparent, which cuts the hole through the
			// dark fill.
			eraserPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			eraserPaint.setStyle(Paint.Style.FILL);

			Paint circlePaint = new Paint();
			circlePaint.setColor(Color.WHITE);
			// A width of 2 density-independent pixels, for example 4 px at 320 dpi.
			circlePaint.setStrokeWidth(2.0f * dpi / 160.0f);
			circlePaint.setAntiAlias(true);
			circlePaint.setStyle(Paint.Style.STROKE);

			overlayBitmap = Bitmap.createBitmap(width, width,
					Bitmap.Config.ARGB_8888);

			Canvas mCanvas = new Canvas(overlayBitmap);

			mCanvas.drawRect(0, 0, width, width, backgroundPaint);
			int centerX = width / 2;
			int centerY = width / 2;
			// The circle's diameter is the width minus horizontal padding. For example, width 1000
			// with 50 px padding on each side gives a diameter of 900.
			int widthCircle = width - (this.getPaddingLeft() + this.getPaddingRight());
			int radius;
			// With top padding, the center moves to paddingTop plus the radius so the circle's top
			// edge sits at paddingTop. Otherwise it stays at the square's middle.
			if (this.getPaddingTop() != 0) {
				radius = widthCircle / 2;
				centerY = this.getPaddingTop() + radius;
			}
			// punch a transparent hole and draw a ring around it
			mCanvas.drawCircle(centerX, centerY, widthCircle / 2, eraserPaint);
			mCanvas.drawCircle(centerX, centerY, widthCircle / 2, circlePaint);

			paint = new Paint();

		}
		return overlayBitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(getOverlayBitmap(), 0, 0, paint);
	}
}
