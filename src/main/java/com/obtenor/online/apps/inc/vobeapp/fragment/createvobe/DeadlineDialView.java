/*
 * Draws a circular dial with a draggable handle bubble and reports how many of its 60 snap
 * positions the handle has crossed. Touches go through a GestureDetector: a down on the handle
 * starts a drag, and scrolls set a target angle from the finger's direction relative to the
 * center. An up the detector did not handle snaps the target to the nearest 6-degree step. The
 * drawn handle follows the target through a runnable posted every 16 ms that eases currentAngle
 * toward targetAngle the shorter way round. Angles are radians in [0, 2π), measured from the
 * positive x axis with y pointing down, so they grow clockwise on screen.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.concurrent.locks.ReentrantLock;

public class DeadlineDialView extends View {

    private class AnimationRunnable implements Runnable {

        /**
         * Time of the previous frame. startAnimation sets it on a fresh post, so the first step
         * covers about 16 ms.
         */
        private long lastRunTimestamp;

        @Override
        public void run() {

            long now = System.currentTimeMillis();
            // Converts the elapsed milliseconds to seconds for the easing step.
            double timeDelta = .001f * (now - lastRunTimestamp);
            lastRunTimestamp = now;

            // run holds the lock while startAnimation takes it again, which ReentrantLock allows.
            // The repost flag lets the running task post itself again even though
            // animationRunnablePosted is still true.
            boolean handleAnimationFinished = animateHandle(timeDelta);

            animationRunnableLock.lock();
            try {

                if (handleAnimationFinished) {
                    animationRunnablePosted = false;
                } else {
                    // rerun from this animation task
                    startAnimation(true);
                }

            } finally {
                animationRunnableLock.unlock();
            }
        }

        private boolean animateHandle(double timeDelta) {

            if (targetAngle == currentAngle) {
                return true; // animation finished
            }

            double ccwAngle = getAngleDelta(currentAngle, targetAngle, false);
            double cwAngle = getAngleDelta(currentAngle, targetAngle, true);
            // Takes the shorter direction, where a positive value means increasing angle. Example:
            // from 0.1 to 6.2 the increasing way is 6.1 rad and the decreasing way about 0.18, so
            // wayToGo is about -0.18.
            double wayToGo = ccwAngle > cwAngle ? cwAngle : -ccwAngle;

            if (Math.abs(wayToGo) < .01) {
                setCurrentAngle(targetAngle); // snap to target position
                return true; // animation finished
            } else {
                // Each frame moves 12 × elapsed seconds of the remaining way, about 19% at 16 ms,
                // so the handle slows as it nears the target; setCurrentAngle wraps the result.
                setCurrentAngle(currentAngle + wayToGo * timeDelta * 12);
                return false;
            }
        }
    }

    public class GestureListener implements GestureDetector.OnGestureListener {

        /**
         * triggered on touch down - check if handle was touched or not
         */
        @Override
        public boolean onDown(MotionEvent e) {
            boolean handleEvent = isTouchOnHandle(e.getX(), e.getY());
            if (handleEvent) {
                if (listener != null) {
                    listener.onHandleTouched();
                }
                // On touch down the target jumps straight to the finger's angle and the animation
                // starts toward it.
                double angle = getTargetAngleByTouchPosition(e.getX(), e.getY());
                setTargetAngle(angle);
            }
            return handleEvent; // consume the event only if the handle was touched
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // not used
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // not used
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // the coordinates are relative to the view, even if the
            // handle was dragged outside of it
            double angle = getTargetAngleByTouchPosition(e2.getX(), e2.getY());
            // The angle may be negative here; setTargetAngle normalises it and reports any snap
            // positions crossed.
            setTargetAngle(angle);
            return true; // consumed
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // not used
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // not used
            return false;
        }

        /**
         * Called on ACTION_UP or ACTION_CANCEL with the detector's result. onSingleTapUp and onFling return false,
         * so an up event is normally unhandled, and the handle snaps to the nearest position.
         */
        public boolean onActionUp(boolean handledByDetector) {
            // release the handle at the current snap-in position
            // if the detector did not handle the event
            boolean result;
            if (!handledByDetector) {
                double angle = getSnapInTargetAngle();
                setTargetAngle(angle);
                if (listener != null) {
                    listener.onHandleReleased();
                }
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    public static interface Listener {
        public void onHandleTouched();
        public void onHandleUpdated(int delta);
        public void onHandleReleased();
    }

    private ColorSchema colorSchema;

    private Paint paint;

    private float circleRadius;

    private float handleRadius;

    private float centerX;

    private float centerY;

    private float strokeWidth;

    /**
     * 60 steps make a full turn, which is why the indices below wrap at 60 and deltas are folded
     * into -30..30.
     */
    private double snapPositionOffset = Math.PI / 30f; // 6 deg snapping in radians

    private float handleX;

    private float handleY;

    private double targetAngle = 0;

    private double currentAngle = targetAngle;

    private Listener listener;

    private AnimationRunnable animationRunnable;

    private ReentrantLock animationRunnableLock = new ReentrantLock();

    private boolean animationRunnablePosted;

    private GestureListener gestureListener;

    /**
     * Declared after snapPositionOffset, so that field is already set when this initializer runs;
     * with targetAngle 0 the index starts at 2.
     */
    private int index = getSnapInColorIndexByAngle(targetAngle);

    public DeadlineDialView(Context context) {
        super(context);
        init(context);
    }

    public DeadlineDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeadlineDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Kept in a field because the touch listener also calls its onActionUp directly.
        gestureListener = new GestureListener();
        final GestureDetectorCompat detector = new GestureDetectorCompat(getContext(), gestureListener);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                boolean detectorResult = detector.onTouchEvent(event);

                // Up and cancel events also go through onActionUp, and its result decides whether
                // the event is consumed.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    detectorResult = gestureListener.onActionUp(detectorResult);
                }

                return detectorResult;
            }
        });

        animationRunnable = new AnimationRunnable();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // side effect: update the positions used for drawing
        // the circle and the handle

        int width = getWidth();
        int height = getHeight();
        centerX = width / 2f;
        centerY = height / 2f;

        strokeWidth = ViewUtils.convertDpToPixels(10f, getContext());
        // Math.min(width, height) / 2 is integer division: for a 301 × 400 view the ring radius is
        // 150 px minus the stroke width.
        circleRadius = Math.min(width, height) / 2 - strokeWidth;

        handleRadius = ViewUtils.convertDpToPixels(25f, getContext());
        // Layout can move the center and change the radius while the angle stays the same, so the
        // handle position is recomputed here.
        updateHandlePositionByCurrentAngle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the main circle
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x80808080);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, circleRadius, paint);

        // draw the handle bubble
        if (colorSchema != null) {
            // Without a color schema the bubble falls back to a fixed color.
            paint.setColor(colorSchema.getBubblesColorWithAlpha());
        } else {
            paint.setColor(0xFF2C2C32);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(handleX, handleY, handleRadius, paint);
    }

    public void setColorSchema(ColorSchema colorSchema) {
        this.colorSchema = colorSchema;
        invalidate();
    }

    /**
     * Example: a target of π/2 gives index 17, and (17 - 2) × π/30 returns π/2; just below 2π the
     * index rounds to 60, wraps to 2 and yields 0.
     */
    private double getSnapInTargetAngle() {
        // resolve the index of the snap-in target position
        int i = getSnapInColorIndexByAngle(targetAngle);
        // undo the index offset of 2 and return the actual angle
        return fixAngle((i - 2) * snapPositionOffset);
    }

    private int getSnapInColorIndexByAngle(double angle) {
        // Adding 0.5 before the cast rounds to the nearest step, because targetAngle is never
        // negative; the index is then shifted by 2 and wrapped into 0..59.
        int i = (int) (angle / snapPositionOffset + 0.5);
        return fixColorIndex(i + 2);
    }

    public void setTargetAngle(double newAngle) {
        setTargetAngle(newAngle, true); // default behaviour
    }

    public void setTargetAngle(double newAngle, boolean invokeListener) {

        targetAngle = fixAngle(newAngle);
        startAnimation(false);

        if (listener != null) {
            // resolve whether the user crossed a color border and pass
            // the delta to the listener
            int i = getSnapInColorIndexByAngle(targetAngle);
            // Delta is the signed number of snap steps moved, taken the short way round: from
            // index 59 to 1 it is -58, which is folded to +2.
            int delta = i - index;
            if (delta < -30) {
                delta = 60 + delta;
            } else if (delta > 30) {
                delta = delta - 60;
            }
            // Within this branch the index advances even when invokeListener is false, so the next
            // reported delta counts only moves made after this one.
            index = i;
            if (invokeListener && listener != null) {
                listener.onHandleUpdated(delta);
            }
        }
    }

    private void setCurrentAngle(double newAngle) {
        double fixAngle = fixAngle(newAngle);
        // Only an actual change recomputes the handle position and triggers a redraw.
        if (fixAngle != currentAngle) {
            this.currentAngle = fixAngle;
            updateHandlePositionByCurrentAngle();
            invalidate();
        }
    }

    /**
     * calculates the absolute x and y of the handle
     */
    public void updateHandlePositionByCurrentAngle() {
        // The handle is inset by half the stroke width plus its own radius, so its edge touches
        // the inner side of the ring; angle 0 puts it right of the center and π/2 below it.
        float handleOffset = circleRadius - strokeWidth / 2f - handleRadius;
        handleX = centerX + (float) Math.cos(currentAngle) * handleOffset;
        handleY = centerY + (float) Math.sin(currentAngle) * handleOffset;
    }

    private void startAnimation(boolean isRepost) {

        animationRunnableLock.lock();
        try {

            // Nothing is posted when the handle already sits at the target. A fresh request posts
            // only if no runnable is pending, so repeated setTargetAngle calls during a drag share
            // one animation loop; reposts come from the running task itself.
            if (currentAngle != targetAngle) {
                if (isRepost || !animationRunnablePosted) {
                    if (!isRepost) {
                        animationRunnable.lastRunTimestamp = System.currentTimeMillis();
                    }
                    // A 16 ms delay gives roughly 60 frames per second.
                    postDelayed(animationRunnable, 16);
                    animationRunnablePosted = true;
                }
            }

        } finally {
            animationRunnableLock.unlock();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Wraps the angle into [0, 2π) by whole turns; for example, -π/2 becomes 3π/2.
     */
    private static double fixAngle(double newAngle) {
        while (newAngle < 0) {
            newAngle += 2 * Math.PI;
        }
        while (newAngle >= 2 * Math.PI) {
            newAngle -= 2 * Math.PI;
        }
        return newAngle;
    }

    private int fixColorIndex(int index) {
        while (index < 0) {
            index += 60;
        }
        while (index >= 60) {
            index -= 60;
        }
        return index;
    }

    /**
     * "Clockwise" here means increasing angle, which turns clockwise on screen because y grows
     * downward; for normalised inputs both results lie in [0, 2π).
     */
    private static double getAngleDelta(double fromAngle, double toAngle, boolean clockwise) {
        double result;
        if (clockwise) {
            if (toAngle >= fromAngle) {
                result = toAngle - fromAngle;
            } else {
                result = toAngle + 2 * Math.PI - fromAngle;
            }
        } else {
            if (toAngle <= fromAngle) {
                result = fromAngle - toAngle;
            } else {
                result = fromAngle + 2 * Math.PI - toAngle;
            }
        }
        return result;
    }

    private boolean isTouchOnHandle(float x, float y) {
        float dx = x - handleX;
        float dy = y - handleY;
        // let's not slow down the app by calculating square roots
        // so compare the squared distances instead:
        float d2 = dx * dx + dy * dy;
        // The comparison is strict, so a touch exactly on the bubble's edge misses it.
        return d2 < handleRadius * handleRadius;
    }

    private double getTargetAngleByTouchPosition(float x, float y) {

        float dx = x - centerX;
        float dy = y - centerY;

        double result;
        // atan alone covers only the right half plane, so dx of 0 is handled directly and the left
        // half adds π. Example: a touch straight above the center gives -π/2, which fixAngle later
        // turns into 3π/2.
        if (dx == 0) {
            if (dy < 0) {
                result = -Math.PI / 2;
            } else {
                result = Math.PI / 2;
            }
        } else if (dx > 0) {
            result = Math.atan(dy / dx);
        } else {
            result = Math.PI + Math.atan(dy / dx);
        }
        return result;
    }
}
