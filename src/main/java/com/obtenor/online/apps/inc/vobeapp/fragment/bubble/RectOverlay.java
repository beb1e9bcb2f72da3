/*
 * Paints a dimming layer over the content with a clear, white-outlined window that is inset by the
 * view's padding. The layer is a bitmap that getOverlayBitmap builds lazily during onDraw and
 * keeps for later draws, rebuilding it only when the view width changes.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class RectOverlay extends View {

    private Bitmap overlayBitmap;
    private Paint paint;

    public RectOverlay(Context context) {
        super(context);
    }

    public RectOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The bitmap is w by w, taking the width for both sides, so the view's height and any change
     * to it are ignored; a positive width is needed because createBitmap rejects zero.
     */
    private Bitmap getOverlayBitmap() {
        int w = getWidth();
        if (overlayBitmap == null || overlayBitmap.getWidth() != w) {
            float dpi = PollGeometry.getInstance().getDpi();

            Paint darkGreyTransparentPaint = new Paint();
            darkGreyTransparentPaint.setColor(0x6A000000);
            darkGreyTransparentPaint.setStyle(Paint.Style.FILL);

            Paint hookTransPaint = new Paint();
            // CLEAR mode erases pixels instead of painting them, which punches the window out of
            // the dark fill drawn before it.
            hookTransPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            hookTransPaint.setStyle(Paint.Style.FILL);

            Paint staticRectPaint = new Paint();
            staticRectPaint.setColor(0xFFFFFFFF);
            // Two density-independent pixels: at a dpi of 320 the stroke is 2 * 320 / 160 = 4
            // pixels wide.
            staticRectPaint.setStrokeWidth(2 * dpi / 160f);
            staticRectPaint.setAntiAlias(true);
            staticRectPaint.setStyle(Paint.Style.STROKE);

            overlayBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            overlayCanvas.drawRect(0, 0, w, w, darkGreyTransparentPaint);
            overlayCanvas.drawRect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), w - getPaddingBottom(), hookTransPaint);
            // The outline is drawn after the clear step so that it stays visible along the
            // window's edge.
            overlayCanvas.drawRect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), w - getPaddingBottom(), staticRectPaint);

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
