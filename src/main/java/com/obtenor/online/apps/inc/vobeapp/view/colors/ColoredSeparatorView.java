/*
 * Draws a plain view whose whole area is filled with one colour, kept in a single Paint that
 * setColor writes and onDraw reads.
 */
package com.obtenor.online.apps.inc.vobeapp.view.colors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A separator line filled with the colour given by setColor.
 */
public class ColoredSeparatorView extends View {
    private final Paint paint = new Paint();

    public ColoredSeparatorView(Context context) {
        super(context);
    }

    public ColoredSeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callers invalidate afterwards.
     */
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the full bounds; until setColor is called, the new Paint's default opaque black is
        // used.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
