package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A filled circle in one colour, given by its centre and its width (the diameter). With the centre
 * on the bottom edge of the bounds, only its upper half shows, as a dome.
 */
public class BubbleZoomDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int centerX;
    private final int centerY;
    private final int width;

    public BubbleZoomDrawable(int color, int centerX, int centerY, int width) {
        paint.setColor(color);
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, width / 2f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
