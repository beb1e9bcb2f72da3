package com.obtenor.online.apps.inc.vobeapp.view.profile;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom by pinching or double-tapping and pan by dragging. Zoom 1 shows the
 * image as the scale type given (FIT_CENTER or CENTER_CROP) would; it stays between the minimum
 * zoom and MAX_ZOOM, and the image is kept covering the view where it is larger than the view.
 */
public class CropImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    // No initializer: ImageView's constructor may set it through setScaleType before ours runs.
    private ScaleType baseScaleType;
    private float minZoom = 1f;
    private float zoom = 1f;
    // The image's left and top edge in view coordinates; NaN centres the image.
    private float imageLeft = Float.NaN;
    private float imageTop = Float.NaN;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (baseScaleType == null) {
            baseScaleType = ScaleType.FIT_CENTER;
        }
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                imageLeft -= distanceX;
                imageTop -= distanceY;
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(zoom > minZoom ? minZoom : 2 * minZoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        zoom = Math.max(zoom, minZoom);
        applyMatrix();
    }

    public void resetZoom() {
        zoom = minZoom;
        imageLeft = Float.NaN;
        imageTop = Float.NaN;
        applyMatrix();
    }

    /**
     * The part of the image that is visible, in fractions 0..1 of the image's width and height.
     */
    public RectF getZoomedRect() {
        float scale = scale();
        if (scale <= 0) {
            return new RectF(0, 0, 1, 1);
        }
        float width = getDrawable().getIntrinsicWidth() * scale;
        float height = getDrawable().getIntrinsicHeight() * scale;
        return new RectF(
                fraction(-imageLeft / width),
                fraction(-imageTop / height),
                fraction((getWidth() - imageLeft) / width),
                fraction((getHeight() - imageTop) / height));
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        baseScaleType = scaleType;
        super.setScaleType(ScaleType.MATRIX);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        imageLeft = Float.NaN;
        imageTop = Float.NaN;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(minZoom, Math.min(MAX_ZOOM, newZoom));
        // The image point under the focus stays there.
        imageLeft = focusX - (focusX - imageLeft) * newZoom / zoom;
        imageTop = focusY - (focusY - imageTop) * newZoom / zoom;
        zoom = newZoom;
        applyMatrix();
    }

    /**
     * Image pixels to view pixels, or 0 while there is no image or no size.
     */
    private float scale() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0;
        }
        float scaleX = getWidth() / (float) drawable.getIntrinsicWidth();
        float scaleY = getHeight() / (float) drawable.getIntrinsicHeight();
        float fit = baseScaleType == ScaleType.CENTER_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        return fit * zoom;
    }

    private void applyMatrix() {
        float scale = scale();
        if (scale <= 0) {
            return;
        }
        imageLeft = edge(imageLeft, getDrawable().getIntrinsicWidth() * scale, getWidth());
        imageTop = edge(imageTop, getDrawable().getIntrinsicHeight() * scale, getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(imageLeft, imageTop);
        setImageMatrix(matrix);
    }

    /**
     * Centres an image no larger than the view; else keeps it covering the view.
     */
    private static float edge(float edge, float size, float viewSize) {
        if (Float.isNaN(edge) || size <= viewSize) {
            return (viewSize - size) / 2;
        }
        return Math.max(viewSize - size, Math.min(0, edge));
    }

    private static float fraction(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
