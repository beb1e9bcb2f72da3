/*
 * A RelativeLayout that keeps named BadgeView overlays and pins each one to the upper-right of a
 * chosen view. registerBadge adds a badge view as a child of this layout and stores it in a
 * name-keyed map. updateBadge changes the count and fades the badge in or out. onLayout runs after
 * the normal layout pass and moves each badge to the point on its target view's circle at 45
 * degrees up and to the right. setColorSchema and getBadgeViews act on every registered badge.
 */
package com.obtenor.online.apps.inc.vobeapp.view.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelativeLayoutWithBadges extends RelativeLayout {

    private static final Logger LOGGER = Logger.getLogger(RelativeLayoutWithBadges.class);

    /**
     * Links a badge to the view it decorates and keeps the count that relative updates build on.
     */
    private static class BadgeInfo {
        View childView;
        BadgeView badgeView;
        int number;
    }

    private static final float SQRT_0_5 = (float) Math.sqrt(0.5);

    private Map<String, BadgeInfo> badgeInfos = new HashMap<>();

    public RelativeLayoutWithBadges(Context context) {
        super(context);
        init();
    }

    public RelativeLayoutWithBadges(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    public void registerBadge(String name, View childView, int number) {
        registerBadge(name, childView, number, null);
    }

    /**
     * Any existing badge with the same name is removed first, so re-registering replaces it
     * instead of leaving an orphan view. The badge gets square layout params of its computed size.
     * It is added visible whatever the number, and BadgeView simply draws nothing for zero.
     */
    public void registerBadge(String name, View childView, int number, Float textSizeDp) {
        BadgeInfo badgeInfo = new BadgeInfo();
        badgeInfo.childView = childView;
        badgeInfo.badgeView = new BadgeView(getContext(), textSizeDp);
        badgeInfo.number = number;
        badgeInfo.badgeView.setNumber(number);
        unregisterBadge(name);
        badgeInfos.put(name, badgeInfo);
        int badgeSize = badgeInfo.badgeView.getBadgeSize();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        badgeInfo.badgeView.setLayoutParams(layoutParams);
        addView(badgeInfo.badgeView);
    }

    public void unregisterBadge(String name) {
        BadgeInfo badgeInfo = badgeInfos.remove(name);
        if (badgeInfo != null)
            removeView(badgeInfo.badgeView);
    }

    public void updateBadge(String name, int number) {
        updateBadge(name, number, true);
    }

    /**
     * With absolute false the number is added to the stored count, e.g. 3 then updateBadge(name,
     * -1, false) gives 2. Positive counts fade a hidden badge in or just redraw a visible one.
     * Counts of zero or less fade it out unless it is already GONE.
     */
    public void updateBadge(String name, int number, boolean absolute) {
        BadgeInfo badgeInfo = badgeInfos.get(name);
        if (badgeInfo != null) {
            if (absolute)
                badgeInfo.number = number;
            else
                badgeInfo.number = badgeInfo.number + number;
            badgeInfo.badgeView.setNumber(badgeInfo.number);
            if (badgeInfo.number > 0) {
                if (badgeInfo.badgeView.getVisibility() != VISIBLE) {
                    AnimatorUtils.fadeIn(badgeInfo.badgeView);
                } else {
                    badgeInfo.badgeView.invalidate();
                }
            } else {
                if (badgeInfo.badgeView.getVisibility() != GONE) {
                    AnimatorUtils.fadeOut(badgeInfo.badgeView);
                }
            }
        } else {
            LOGGER.e("didn't find a badge named " + name);
        }
    }

    /**
     * Invalidates each badge because BadgeView.setColorSchema only changes paint colours.
     */
    public void setColorSchema(ColorSchema schema, BadgeView.UIContext uiContext) {
        for (BadgeInfo bi : badgeInfos.values()) {
            bi.badgeView.setColorSchema(schema, uiContext);
            bi.badgeView.invalidate();
        }
    }

    public List<BadgeView> getBadgeViews() {
        List<BadgeView> views = new ArrayList<>(badgeInfos.size());
        for (BadgeInfo bi : badgeInfos.values())
            views.add(bi.badgeView);
        return views;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Iterator<String> i = badgeInfos.keySet().iterator();
        while (i.hasNext()) {
            BadgeInfo badgeInfo = badgeInfos.get(i.next());
            View childView = badgeInfo.childView;
            View badgeView = badgeInfo.badgeView;

            // getX and getY are relative to the child's own parent, so the placement is correct
            // when childView is a direct child of this layout.
            float cx = childView.getX();
            float cy = childView.getY();
            // The radius comes from the content width only, and the vertical centre is taken as
            // paddingTop + radius. Example: a child at (100, 50), width 80, padding 10: radius 30,
            // x = 100+10+30+21.2 → 161, y = 50+10+30−21.2 → 68.
            float radius = (childView.getWidth() - childView.getPaddingLeft() - childView.getPaddingRight()) * 0.5f;

            // badge centre sits on the child's circle at the upper-right 45 degree point
            int x = (int) (cx + childView.getPaddingLeft() + radius + SQRT_0_5 * radius);
            int y = (int) (cy + childView.getPaddingTop() + radius - SQRT_0_5 * radius);

            // The measured size comes from the square layout params set in registerBadge, so the
            // badge is centred on (x, y).
            int width = badgeView.getMeasuredWidth();
            int height = badgeView.getMeasuredHeight();

            int left = x - width / 2;
            int right = left + width;
            int top = y - height / 2;
            int bottom = top + height;

            badgeView.layout(left, top, right, bottom);
        }
    }
}
