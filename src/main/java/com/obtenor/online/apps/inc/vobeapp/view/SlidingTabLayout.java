/*
 * setViewPager inflates one tab per adapter page into the inner TabStrip and adds a page listener;
 * scrolling passes the page and its fraction to the strip, which redraws its bar, and scrolls this
 * view to keep the tab centred. Selection marks exactly one tab view selected. Colours and the tab
 * layout ids must be set before setViewPager builds the tabs.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager: one tab per page, titled by the adapter's getPageTitle, built from
 * the layout given to setCustomTabView. Tapping a tab shows its page. A bar under the tabs follows
 * the pager as it scrolls; thin lines separate the tabs. The selected tab view is marked selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Bar height in dp; multiplied by the screen density when drawn.
     */
    private static final int INDICATOR_DP = 3;

    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width when the tabs are narrower, which evenly weighted tabs
        // need.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Read only by setViewPager, so set these before calling it.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Colours repeat by tab index modulo their count; at least one is needed, or the modulo in
     * dispatchDraw divides by zero.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Tabs are built from the adapter's count at this call and are not rebuilt when the adapter
     * changes.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the two in view and positionOffset the fraction
                // scrolled toward the next.
                tabStrip.setPosition(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView title = (TextView) tabView.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Inflating with tabStrip as parent gives LinearLayout params; width 0 and weight
                // 1 split the strip's width equally.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
            final int page = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tabView);
        }
        // The listener reports only later changes, so the bar and selection are set to the current
        // page here.
        int current = viewPager.getCurrentItem();
        tabStrip.setPosition(current, 0f);
        selectTab(current);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // With tab left 200, width 100, offset 0.5 and view width 400: 200 + 50 - 150 = 100,
            // which puts the moving point into the view's middle; scrollTo clamps values outside
            // the scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    /**
     * The row of tab views; draws the indicator bar and the dividers over them.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final float density;
        /**
         * Package-private so the outer class can replace them; used modulo their length.
         */
        int[] indicatorColors = {Color.WHITE};
        int[] dividerColors = {Color.GRAY};
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
        }

        void setPosition(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children first, so dividers and bar are drawn over the tabs.
            super.dispatchDraw(canvas);
            int height = getHeight();
            int count = getChildCount();

            // Dividers cover the middle half of the height.
            float dividerInset = height / 4f;
            // count - 1 leaves no divider after the last tab.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                // One dp wide, centred on the tab's right edge.
                canvas.drawRect(child.getRight() - density / 2, dividerInset, child.getRight() + density / 2,
                        height - dividerInset, paint);
            }

            View selected = getChildAt(position);
            // Null when there are no tabs or position is past them.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = indicatorColors[position % indicatorColors.length];
            View next = getChildAt(position + 1);
            // Offset 0.25 from a tab at 0 to 100 toward one at 100 to 300 gives a bar from 25 to
            // 150, its colour a quarter of the way to the next.
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
                color = blend(color, indicatorColors[(position + 1) % indicatorColors.length], offset);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - INDICATOR_DP * density, right, height, paint);
        }

        /**
         * Each channel is mixed linearly; ratio 0 gives from and 1 gives to.
         */
        private static int blend(int from, int to, float ratio) {
            float inverse = 1f - ratio;
            return Color.argb(
                    (int) (Color.alpha(from) * inverse + Color.alpha(to) * ratio),
                    (int) (Color.red(from) * inverse + Color.red(to) * ratio),
                    (int) (Color.green(from) * inverse + Color.green(to) * ratio),
                    (int) (Color.blue(from) * inverse + Color.blue(to) * ratio));
        }
    }
}
