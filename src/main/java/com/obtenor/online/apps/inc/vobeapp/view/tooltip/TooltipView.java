/*
 * Draws one tooltip and closes it on a touch. TooltipManager builds it around a Builder and adds
 * it full-size to the content view. onLayout then works out the box, the text layouts and the
 * arrow from the builder's anchor and texts on every layout pass, and onDraw only paints those
 * results, so nothing shows before the first layout. The first touch of a gesture goes to
 * TooltipManager.close, which removes the view and calls the builder's callback.
 */
package com.obtenor.online.apps.inc.vobeapp.view.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

/**
 * A tooltip: a dark rounded box with a white title and text and an arrow towards its anchor, drawn
 * over the whole content view so that it sees every touch. Made and closed by TooltipManager.
 */
public class TooltipView extends View {
    /**
     * Packed ARGB ints, in the form Paint.setColor takes; the box and the arrow share the
     * background colour.
     */
    private static final int BACKGROUND = 0xEE333333;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final TooltipManager manager;
    /**
     * The builder is kept rather than copied, so onLayout reads its fields on each pass and sees
     * any change made to it after show.
     */
    private final TooltipManager.Builder builder;
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bubble = new Rect();
    private final Path arrow = new Path();
    /**
     * Null when the builder has no title or text; textHeight, lineWidth and onDraw all skip a null
     * layout.
     */
    private StaticLayout titleLayout;
    private StaticLayout textLayout;

    TooltipView(Context context, TooltipManager manager, TooltipManager.Builder builder) {
        super(context);
        this.manager = manager;
        this.builder = builder;
        // scaledDensity makes the text sizes follow the user's font scale: with a scaledDensity of
        // 2, the title is 32 px and the text 28 px.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setColor(TEXT_COLOR);
        titlePaint.setTextSize(16 * scaledDensity);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(14 * scaledDensity);
        backgroundPaint.setColor(BACKGROUND);
    }

    public TooltipManager.Gravity getGravity() {
        return builder.gravity;
    }

    /**
     * The box, without the arrow, in screen coordinates.
     */
    public Rect getDrawRect() {
        // bubble is in this view's own coordinates, so adding the view's screen position moves it
        // to the screen. Before the first layout the result is an empty rect at that position.
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect rect = new Rect(bubble);
        rect.offset(location[0], location[1]);
        return rect;
    }

    int getTooltipId() {
        return builder.id;
    }

    TooltipManager.OnTooltipClosingCallback getCallback() {
        return builder.callback;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int margin = dp(8);
        int padding = dp(12);
        int arrowSize = dp(8);
        int gap = dp(builder.anchorOffsetDp);
        int width = getWidth();
        int height = getHeight();

        // The text may use at most 320 dp, less the side margins and the padding. At density 3 on
        // a 1080 px view: min(1080 - 48, 960) - 72 = 888 px. Math.max keeps the width at 1 or more
        // on a very small view, so StaticLayout always gets a positive width.
        int textWidth = Math.max(1, Math.min(width - 2 * margin, dp(320)) - 2 * padding);
        titleLayout = builder.title == null ? null : new StaticLayout(builder.title, titlePaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        textLayout = builder.text == null ? null : new StaticLayout(builder.text, textPaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // The box hugs the widest line actually laid out, not textWidth: one 200 px line at
        // density 3 gives a box 272 px wide.
        int boxWidth = 2 * padding + Math.max(lineWidth(titleLayout), lineWidth(textLayout));
        int boxHeight = 2 * padding + textHeight();

        Rect anchor = anchorRect();
        int cx = anchor.centerX();
        int cy = anchor.centerY();
        int boxLeft = cx - boxWidth / 2;
        int boxTop = cy - boxHeight / 2;
        // Each side gravity moves the box along one axis only and keeps it centred on the anchor
        // along the other. For TOP, with anchor.top 500, gap 0, an arrow of 24 and a box 150 high,
        // boxTop = 500 - 0 - 24 - 150 = 326.
        switch (builder.gravity) {
            case BOTTOM:
                boxTop = anchor.bottom + gap + arrowSize;
                break;
            case TOP:
                boxTop = anchor.top - gap - arrowSize - boxHeight;
                break;
            case LEFT:
                boxLeft = anchor.left - gap - arrowSize - boxWidth;
                break;
            case RIGHT:
                boxLeft = anchor.right + gap + arrowSize;
                break;
            default:
                break;
        }
        // clamp keeps the box inside the margins. If the box is wider or taller than the view
        // allows, max falls below min and clamp returns min, so the left or top margin wins.
        boxLeft = clamp(boxLeft, margin, width - margin - boxWidth);
        boxTop = clamp(boxTop, margin, height - margin - boxHeight);
        bubble.set(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight);

        // The arrow's base sits on the box's side facing the anchor, as near the anchor as the
        // rounded corners allow.
        arrow.reset();
        // The arrow's base is 2 * arrowSize wide, so the inset keeps it clear of the 4 dp corner
        // radius drawn in onDraw. At density 3, a box from 100 to 400 lets ax range only over 136
        // to 364.
        int inset = dp(4) + arrowSize;
        int ax = clamp(cx, bubble.left + inset, bubble.right - inset);
        int ay = clamp(cy, bubble.top + inset, bubble.bottom - inset);
        // For CENTER no triangle is added, so the path stays empty after the reset and no arrow is
        // drawn. The other cases put the base on the box edge and the tip arrowSize beyond it, in
        // the space left before the gap.
        switch (builder.gravity) {
            case BOTTOM:
                triangle(ax - arrowSize, bubble.top, ax + arrowSize, bubble.top, ax, bubble.top - arrowSize);
                break;
            case TOP:
                triangle(ax - arrowSize, bubble.bottom, ax + arrowSize, bubble.bottom, ax, bubble.bottom + arrowSize);
                break;
            case LEFT:
                triangle(bubble.right, ay - arrowSize, bubble.right, ay + arrowSize, bubble.right + arrowSize, ay);
                break;
            case RIGHT:
                triangle(bubble.left, ay - arrowSize, bubble.left, ay + arrowSize, bubble.left - arrowSize, ay);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dp(4);
        canvas.drawRoundRect(new RectF(bubble), radius, radius, backgroundPaint);
        canvas.drawPath(arrow, backgroundPaint);
        int padding = dp(12);
        canvas.save();
        // Content starts at the padding corner: the title, then a 4 dp gap, then the text. This is
        // the same stacking textHeight measures, so the text fits the box.
        canvas.translate(bubble.left + padding, bubble.top + padding);
        if (titleLayout != null) {
            titleLayout.draw(canvas);
            canvas.translate(0, titleLayout.getHeight() + dp(4));
        }
        if (textLayout != null) {
            textLayout.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Only the first touch of a gesture counts: it closes the tooltip, and is consumed if it is
     * inside the box or the policy is TouchOutsideExclusive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // The event is in this view's coordinates, the same space as bubble. The arrow is not part
        // of bubble, so a touch on the arrow counts as outside.
        boolean inside = bubble.contains((int) event.getX(), (int) event.getY());
        // If a timeout or hide has already closed this view, close finds no match and returns at
        // once, and only the return value below still counts.
        manager.close(this, true, inside, event);
        return inside || builder.closePolicy == TooltipManager.ClosePolicy.TouchOutsideExclusive;
    }

    /**
     * The anchor view's bounds, or the anchor point, in this view's coordinates.
     */
    private Rect anchorRect() {
        // An anchor point gives a zero-size rect, so the gravity offsets in onLayout are measured
        // from the point itself.
        if (builder.anchorView == null) {
            return new Rect(builder.anchorPoint.x, builder.anchorPoint.y, builder.anchorPoint.x, builder.anchorPoint.y);
        }
        int[] anchorLocation = new int[2];
        int[] ownLocation = new int[2];
        builder.anchorView.getLocationOnScreen(anchorLocation);
        getLocationOnScreen(ownLocation);
        // Both screen positions are taken at layout time and subtracted: an anchor at (300, 900)
        // on screen, with this view at (0, 72), gives left 300 and top 828.
        int left = anchorLocation[0] - ownLocation[0];
        int top = anchorLocation[1] - ownLocation[1];
        return new Rect(left, top, left + builder.anchorView.getWidth(), top + builder.anchorView.getHeight());
    }

    /**
     * This must stay in step with onDraw's stacking, or the text would spill out of the box or
     * leave space unused.
     */
    private int textHeight() {
        int height = 0;
        if (titleLayout != null) {
            height += titleLayout.getHeight();
        }
        if (titleLayout != null && textLayout != null) {
            height += dp(4);
        }
        if (textLayout != null) {
            height += textLayout.getHeight();
        }
        return height;
    }

    /**
     * Takes the widest line and rounds it up, so the last pixel of text is not cut off: lines of
     * 120.3 and 98 give 121. A null layout gives 0 because the loop does not run.
     */
    private static int lineWidth(StaticLayout layout) {
        float width = 0;
        for (int i = 0; layout != null && i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return (int) Math.ceil(width);
    }

    /**
     * Adds a closed triangle to arrow. onLayout resets arrow first, so the path never holds more
     * than one triangle.
     */
    private void triangle(float x1, float y1, float x2, float y2, float tipX, float tipY) {
        arrow.moveTo(x1, y1);
        arrow.lineTo(x2, y2);
        arrow.lineTo(tipX, tipY);
        arrow.close();
    }

    /**
     * Rounds to whole pixels, so every size and offset in onLayout is an int.
     */
    private int dp(float value) {
        return Math.round(ViewUtils.convertDpToPixels(value, getContext()));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
