/*
 * Feeds every touch on a view to a GestureDetector and also checks the finger's own travel on
 * ACTION_UP. A per-gesture swiped flag, cleared on each down, lets at most one swipe hook fire per
 * gesture, and onSnapBack fires only when none did.
 */
package com.obtenor.online.apps.inc.vobeapp.view.swipe;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a view into hooks: onScroll while dragging, onSwipeLeft/onSwipeRight on a
 * horizontal fling or a drag past half the view's width, onSnapBack when the touch ends without a
 * swipe. Subclasses override the hooks they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private final int minFlingVelocity;
    private boolean swiped;
    private float downX;

    public OnSwipeTouchListener(Context context) {
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return OnSwipeTouchListener.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when it is more horizontal than vertical and faster than the
                // system minimum. Its direction comes from the raw travel since the down, not from
                // the sign of the velocity. e1 is checked because the detector may have no down
                // event.
                if (e1 != null && Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > minFlingVelocity) {
                    swipe(e2.getRawX() - e1.getRawX());
                }
                return swiped;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Cleared per gesture so that a swipe in an earlier gesture does not hold back this
            // gesture's hooks.
            swiped = false;
            downX = event.getRawX();
        }
        // The detector runs before the UP check, so a fling detected on this UP has already set
        // swiped, and the distance fallback is skipped.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Fallback for a slow drag: on a 400 px wide view, lifting 250 px to the right of the
            // down point calls onSwipeRight. A cancel never swipes.
            if (!swiped && action == MotionEvent.ACTION_UP && Math.abs(event.getRawX() - downX) > v.getWidth() / 2) {
                swipe(event.getRawX() - downX);
            }
            if (!swiped) {
                onSnapBack();
            }
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void swipe(float dx) {
        // Zero travel picks no direction and leaves swiped false, so the gesture ends in
        // onSnapBack.
        if (dx == 0) {
            return;
        }
        swiped = true;
        if (dx > 0) {
            onSwipeRight();
        } else {
            onSwipeLeft();
        }
    }

    /**
     * The default does nothing; the result is passed back to the detector and does not change what
     * onTouch returns.
     */
    public boolean onScroll(MotionEvent downTouchEvent, MotionEvent currentTouchEvent, float distanceX, float distanceY) {
        return false;
    }

    public void onSnapBack() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
