/*
 * Draws a QR-scanner overlay: a full-screen tinted mask with a circular hole and a thin white ring
 * centred on the frame rectangle supplied by setFraming. Until setFraming is called, onDraw draws
 * nothing. While no result bitmap is set, onDraw schedules another redraw every 100 ms. Once
 * drawResultBitmap supplies a bitmap, the mask switches to the result colour and the bitmap is
 * drawn into the frame, which ends that redraw loop. getCircleRect exposes the circle's bounding
 * box, computed on the first draw after a frame exists.
 */
package com.obtenor.online.apps.inc.vobeapp.view.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.obtenor.online.apps.inc.vobeapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫码自定义View
 */
public class ScannerView extends View {

    private final int maskColor;
    private final int resultColor;
    private final Paint ringPaint;
    private final Map<ResultPoint, Long> dots = new HashMap<>(16);
    private final Paint maskPaint;
    private final Paint dotPaint;
    /**
     * Uses CLEAR transfer mode, so filling a shape with it erases the mask pixels already drawn
     * and leaves a see-through hole.
     */
    private final Paint transparentPaint;
    /**
     * Non-null switches onDraw from the scanning state to the result state.
     */
    private Bitmap resultBitmap;
    private float radius;
    /**
     * Must be set through setFraming before onDraw draws anything.
     */
    private Rect frame;
    private Rect framePreview;
    private Rect circleRect;


    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        maskColor = res.getColor(R.color.zxing_viewfinder_mask);
        resultColor = res.getColor(R.color.zxing_result_view);
        int dotColor = res.getColor(R.color.zxing_possible_result_points);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);

        dotPaint = new Paint();
        dotPaint.setColor(dotColor);
        dotPaint.setAlpha(160);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(8f);
        dotPaint.setAntiAlias(true);

        transparentPaint = new Paint();
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        transparentPaint.setAntiAlias(true);
        transparentPaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(2);
    }

    public void setFraming(Rect frame, Rect framePreview) {
        this.frame = frame;
        this.framePreview = framePreview;

        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void addDot(ResultPoint dot) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = this.frame;
        if (frame == null) {
            return;
        }
        long time = System.currentTimeMillis();

        int width = canvas.getWidth();//获取画布宽度
        int height = canvas.getHeight();//获取画布高度

        maskPaint.setStyle(Paint.Style.FILL);
        if (resultBitmap != null) {
            // 绘制背景
            maskPaint.setColor(resultColor);
        } else {
            // 绘制背景
            maskPaint.setColor(maskColor);
        }
        // 整个画布的背景
        canvas.drawRect(0, 0, width, height, maskPaint);
        // Radius is 1.1 times half the canvas width, so the hole is wider than the view. For
        // example, width 1080 gives radius 594.
        radius = (float) ((width / 2) * 1.1);

        // Erases the circular area of the mask, then draws the 2 px ring 2 px inside the cleared
        // edge.
        canvas.drawCircle(frame.centerX(), frame.centerY(), radius, transparentPaint);
        canvas.drawCircle(frame.centerX(), frame.centerY(), radius - 2, ringPaint);

        // Built only once, from the canvas centre rather than the frame centre. Later size changes
        // do not update it. For example, 1080x1920 with radius 594 gives (-54, 366, 1134, 1554).
        if (circleRect == null) {
            int left = (int) (width / 2 - radius);
            int top = (int) (height / 2 - radius);
            circleRect = new Rect(left, top, (int) (2 * radius) + left, (int) (2 * radius) + top);
        }

        if (resultBitmap != null) {
            // 绘制结果位图
            canvas.drawBitmap(resultBitmap, null, this.frame, maskPaint);

        } else {
            // Keeps redrawing about ten times a second for as long as no result bitmap is set.
            postInvalidateDelayed(100L);

        }
    }

    public Rect getCircleRect() {
        return circleRect;
    }
}
