/*
 * Slides a single view along one axis under the finger, fading it as it goes, and on release
 * either animates it out and reports it to the callback or animates it back. A gesture runs DOWN,
 * then MOVE, then UP or CANCEL. DOWN records the start point and opens a VelocityTracker. MOVE
 * decides once whether the gesture is a swipe. UP uses the travel and the tracked velocity to
 * choose the outcome. The down point, the swiping flag and the tracker are shared across those
 * calls and are cleared by reset at the end of each gesture.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

/**
 * Lets the user swipe a view away, sideways or, with setDismissVertically(true), up or down. A
 * swipe past half the view's size, or a fling in the swipe's direction, slides the view out and then
 * calls the callback; anything shorter slides it back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface OnDismissCallback {
        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final OnDismissCallback callback;
    /**
     * The slop, fling velocity and animation length are read once from the view's context and
     * resources, so they are already scaled for the device's density.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    private final long animationTime;
    private boolean dismissVertically;

    private float downX, downY;
    /**
     * Set at most once per gesture, on the first MOVE that qualifies; the view is only moved, and
     * UP only acts, when it is true.
     */
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
        this.view = view;
        this.token = token;
        this.callback = callback;
        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setDismissVertically(boolean dismissVertically) {
        this.dismissVertically = dismissVertically;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates, because the view itself moves under the finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                // The tracker lives from DOWN until reset, and a null tracker marks moves that
                // belong to no gesture.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                // A MOVE or UP with no DOWN before it, such as one arriving after a cancel, is
                // ignored.
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float delta = delta(event);
                float across = dismissVertically ? event.getRawX() - downX : event.getRawY() - downY;
                // A swipe starts once travel along the swipe axis passes the slop and beats travel
                // across it. For a sideways swipe with a slop of 8, a move of dx 20, dy 5 starts
                // one, while dx 20, dy 25 does not.
                if (!swiping && Math.abs(delta) > touchSlop && Math.abs(delta) > Math.abs(across)) {
                    swiping = true;
                    if (view.getParent() != null) {
                        // Stops an enclosing parent, such as a scrolling list, from taking the
                        // rest of this gesture.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    setOffset(delta);
                    // Alpha falls linearly with distance: 150 px on a 300 px wide view gives 0.5,
                    // and 300 px or more gives 0.
                    view.setAlpha(Math.max(0f, 1f - Math.abs(delta) / size()));
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // Units of 1000 give pixels per second, the same units as the scaled minimum fling
                // velocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = dismissVertically ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                float delta = delta(event);
                // On a 300 px view, a release at 160 px dismisses. A release at 100 px dismisses
                // only if the release velocity is above the minimum and points the same way as the
                // drag. Anything else snaps back.
                boolean dismiss = swiping && (Math.abs(delta) > size() / 2
                        || (Math.abs(velocity) > minFlingVelocity && (velocity > 0) == (delta > 0)));
                if (dismiss) {
                    // The view leaves by a full width or height in the direction it was dragged.
                    float target = delta > 0 ? size() : -size();
                    animate(target, 0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The callback runs only after the slide-out has finished, with the
                            // view at zero alpha and off its place.
                            callback.onDismiss(view, token);
                        }
                    });
                } else if (swiping) {
                    animate(0f, 1f);
                }
                // Runs while the animation is still going; it recycles only the tracker, so the
                // animation plays on.
                reset();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    animate(0f, 1f);
                }
                reset();
                return false;
        }
        return false;
    }

    private float delta(MotionEvent event) {
        return dismissVertically ? event.getRawY() - downY : event.getRawX() - downX;
    }

    private float size() {
        // The floor of 1 keeps the alpha and threshold arithmetic from dividing by zero before the
        // view is laid out.
        return Math.max(1, dismissVertically ? view.getHeight() : view.getWidth());
    }

    private void setOffset(float offset) {
        if (dismissVertically) {
            view.setTranslationY(offset);
        } else {
            view.setTranslationX(offset);
        }
    }

    private ViewPropertyAnimator animate(float offset, float alpha) {
        // view.animate() hands back the same animator for the view each time, so clearing the
        // listener stops a snap-back from firing an earlier dismiss listener.
        ViewPropertyAnimator animator = view.animate().alpha(alpha).setDuration(animationTime).setListener(null);
        return dismissVertically ? animator.translationY(offset) : animator.translationX(offset);
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }
}
