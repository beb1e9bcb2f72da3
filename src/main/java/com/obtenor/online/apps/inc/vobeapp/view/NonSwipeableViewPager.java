/*
 * Both touch callbacks return false while swipeable is off and skip the ViewPager handling, so no
 * drag can start and the touch is left to the views below.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages can be swiped only while swipeable is on; setCurrentItem works either way.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean swipeable = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && skips super when off, so the pager never intercepts and the page's own views get
        // the touches.
        return swipeable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }
}
