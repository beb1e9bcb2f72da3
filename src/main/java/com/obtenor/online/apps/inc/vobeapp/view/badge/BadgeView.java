/*
 * A circular counter badge view that draws a filled circle with an outline and a centred number
 * when the number is positive. Its radius is fixed once, at construction, from the text bounds of
 * "99". Values above 99 are therefore drawn as 99 so the text always fits. Colours come from a
 * colour schema in the list context and default to white fill with black text otherwise.
 */
package com.obtenor.online.apps.inc.vobeapp.view.badge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.PaintUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class BadgeView extends View {

    private Rect bounds = new Rect();
    private int number;
    private Paint textPaint;
    private Paint badgePaint;
    private Paint strokePaint;
    private int badgeRadius;
    private float strokeWidth;

    public BadgeView(Context context) {
        super(context);
        init(context, null, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public BadgeView(Context context, Float textSizeDp) {
        super(context);
        init(context, null, textSizeDp);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * The paints must exist before setColorSchema(null, null) sets their default colours. bounds
     * is measured for "99" here and then reused as scratch space in drawBadge.
     */
    private void init(Context context, AttributeSet attrs, Float textSizeDp) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeView);
            number = a.getInteger(R.styleable.BadgeView_number, 0);
            a.recycle();
        }
        if (textSizeDp == null) {
            textPaint = PaintUtils.createTextPaint(PaintUtils.TextSize.SMALL);
        } else {
            textPaint = PaintUtils.createTextPaint(textSizeDp);
        }
        String s = Integer.toString(99);
        textPaint.getTextBounds(s, 0, s.length(), bounds);

        badgePaint = new Paint();
        badgePaint.setStyle(Paint.Style.FILL);

        float dpi = PollGeometry.getInstance().getDpi();
        // Converts 1.5 dp to pixels, e.g. 3.0 px at 320 dpi.
        strokeWidth = 1.5f * dpi / 160;
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);

        setColorSchema(null, null);

        int badgeRadiusSquared = bounds.width() * bounds.width() + bounds.height() * bounds.height();
        // Radius is 1.3 × half the diagonal of the "99" text box. For a 20×14 box, sqrt(596) ≈
        // 24.4, × 0.65 ≈ 15.9, giving 15.
        badgeRadius = (int) (Math.sqrt(badgeRadiusSquared) * 1.3 * 0.5);
    }

    /**
     * Diameter plus the rounded stroke width. With radius 15 and a 3.0 px stroke this gives 33.
     */
    public int getBadgeSize() {
        return 2 * badgeRadius + (int) (strokeWidth + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Zero or negative numbers draw nothing, but the view itself stays in place.
        if (number > 0)
            drawBadge(canvas);
    }

    private void drawBadge(Canvas canvas) {
        int n = number;
        if (n > 99)
            n = 99;
        int cx = (int) (getWidth() * 0.5f);
        int cy = (int) (getHeight() * 0.5f);
        String s = Integer.toString(n);
        textPaint.getTextBounds(s, 0, s.length(), bounds);
        int textWidth = bounds.width();
        int textHeight = bounds.height();
        // getTextBounds is relative to the baseline origin, so top is negative. Shifting by -left
        // and -top centres the actual glyph box on (cx, cy) instead of the baseline.
        int deltaX = -bounds.left;
        int deltaY = -bounds.top;

        canvas.drawCircle(cx, cy, badgeRadius - 1, badgePaint);
        canvas.drawCircle(cx, cy, badgeRadius - 1, strokePaint);
        int x = cx - textWidth / 2 + deltaX;
        int y = cy - textHeight / 2 + deltaY;
        canvas.drawText(s, x, y, textPaint);
    }

    public enum UIContext {
        LIST, POLL
    }

    /**
     * Only LIST with a non-null schema uses schema colours. Every other combination resets to the
     * white and black defaults. Callers must invalidate to see the change.
     */
    public void setColorSchema(ColorSchema schema, UIContext uiContext) {
        if (uiContext == UIContext.LIST && schema != null) {
            badgePaint.setColor(schema.getNewPollBackgroundColor());
            textPaint.setColor(schema.getBubblesColor());
            strokePaint.setColor(schema.getBubblesColor());
        } else {
            badgePaint.setColor(0xFFFFFFFF);
            textPaint.setColor(0xFF000000);
            strokePaint.setColor(0xFFFFFFFF);
        }
    }
}
