/*
 * Lets the user drag the pin note button out of the chat header onto the chat, animating its scale
 * and position while the finger moves. Touches inside the hit rectangle of header_row_2 are
 * intercepted and fed to a GestureDetector. A press there while pinned notes are hidden starts a
 * drag, scrolling moves the target position, and lifting the finger asks PinDragListener to drop
 * the pin. A self-reposting AnimationRunnable on contentView eases the button toward its target
 * about every 16 ms until the mode is NO_DRAG again. initPinDragging must run before any touch
 * reaches this layout, because every handler uses the views, listener and detector it sets.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

public class PinDragLayout extends RelativeLayout {

    private static final Logger LOGGER = Logger.getLogger(PinDragLayout.class);

    private ViewGroup contentView;
    private View pinNoteButton;
    private View pinNoteClickArea;
    private Rect rect = new Rect();
    private AnimationRunnable animationRunnable = new AnimationRunnable();
    private Vec2 pinButtonHome = new Vec2();
    private Vec2 tipPosition = new Vec2();

    private ChatFragment chatFragment;
    private GestureDetector detector;

    private PinDragListener pinDragListener;
    private long lastAnimationTime;
    /**
     * Drag state: NO_DRAG becomes START_DRAG on a press, then DRAG when the first animation frame
     * runs 100 ms later. On release it goes back to NO_DRAG, either because the drop was accepted
     * or because the release came before DRAG. Otherwise it goes to STOP_DRAG, which animates the
     * button home and then ends in NO_DRAG.
     */
    private Mode mode = Mode.NO_DRAG;

    /**
     * Offset from pinButtonHome as currently drawn, eased each frame toward targetTranslation and
     * applied as the button's view translation.
     */
    private Vec2 currentTranslation = new Vec2();
    private Vec2 targetTranslation = new Vec2();
    private Vec2 tmp = new Vec2();

    /**
     * Scale currently drawn; targetSize is 1.33 while dragging and 1 while returning.
     */
    private float currentSize = 1.0f;
    private float targetSize = 1.0f;

    private enum Mode {
        NO_DRAG,
        START_DRAG,
        DRAG,
        STOP_DRAG
    }

    private class AnimationRunnable implements Runnable {
        @Override
        public void run() {
            // Returning without reposting is the only way the frame chain stops, so entering
            // NO_DRAG or leaving the fragment ends the animation.
            if (!chatFragment.isRunning() || mode == Mode.NO_DRAG) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // The first frame only promotes START_DRAG to DRAG, so a release within the first 100
            // ms never lifts the pin.
            if (mode == Mode.START_DRAG) {
                setMode(Mode.DRAG);
            } else {
                // Seconds since the previous frame, e.g. 16 ms gives 0.016.
                float timeDelta = 0.001f * (currentTime - lastAnimationTime);
                doAnimation(timeDelta);
            }
            lastAnimationTime = currentTime;

            contentView.postDelayed(this, 16);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            LOGGER.i("onSingleTapUp");

            int moveX = (int) ev.getX();
            int moveY = (int) ev.getY();

            // A tap on the header toggles the notes list, and endDrag then ends whatever drag the
            // press began.
            if (isWithinPinNoteClickArea(moveX, moveY)) {
                pinDragListener.togglePinnedNotes();
                endDrag();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            LOGGER.i("onDown");

            int moveX = (int) ev.getX();
            int moveY = (int) ev.getY();

            // Presses start a drag only while the pinned notes are hidden; returning true keeps
            // the detector receiving the rest of the gesture.
            if (!pinDragListener.isShowingPinnedNotes() && isWithinPinNoteClickArea(moveX, moveY)) {
                beginDrag(ev);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Movement is ignored in NO_DRAG and STOP_DRAG, so the return animation cannot be
            // redirected.
            if (mode == Mode.START_DRAG || mode == Mode.DRAG) {
                updateTargetTranslation(e2);
            }
            return true;
        }
    }

    public interface PinDragListener {
        boolean isShowingPinnedNotes();

        void togglePinnedNotes();

        void beginDragPin();

        void dragPinLocation(float x, float y);

        boolean dropPin(float x, float y);
    }

    public PinDragLayout(Context context) {
        super(context);
    }

    public PinDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initPinDragging(ViewGroup contentView, ChatFragment chatFragment, PinDragListener pinDragListener) {
        this.chatFragment = chatFragment;
        this.pinDragListener = pinDragListener;
        this.contentView = contentView;

        this.pinNoteClickArea = ViewUtils.findViewById(contentView, R.id.header_row_2);
        pinNoteClickArea.setClickable(true);
        this.pinNoteButton = ViewUtils.findViewById(contentView, R.id.pin_note_button);
        detector = new GestureDetector(chatFragment.getActivity(), new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While any drag state is active, including the return animation, every event is taken
        // from the children; otherwise only touches inside the click area's hit rect are taken.
        if (mode != Mode.NO_DRAG) {
            return true;
        } else {
            int moveX = (int) ev.getX();
            int moveY = (int) ev.getY();

            return isWithinPinNoteClickArea(moveX, moveY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so onSingleTapUp can toggle the notes before the release below
        // ends the drag.
        boolean result = detector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            result = onActionUp(event, result);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture pins nothing: a drop on no message only puts the pin back.
            tipPosition.set(Float.NaN, Float.NaN);
            endDrag();
        }

        return result;
    }

    private boolean onActionUp(MotionEvent event, boolean result) {
        endDrag();
        return result;
    }

    private void beginDrag(MotionEvent ev) {
        // Ignored unless idle, so a press during the STOP_DRAG return animation does not restart a
        // drag.
        if (mode == Mode.NO_DRAG) {
            // Untranslated button position, from which every later touch point is turned into an
            // offset.
            pinButtonHome.set(pinNoteButton.getX(), pinNoteButton.getY());
            updateTargetTranslation(ev);

            setMode(Mode.START_DRAG);
        }
    }

    private void updateTargetTranslation(MotionEvent ev) {
        tipPosition.set(ev.getX(), ev.getY());
        //slide up to highlight tip of pin instead of center
        tipPosition.sub(0, targetSize * pinNoteButton.getHeight());

        // 24 dp in pixels, e.g. 48 px at 320 dpi, used as extra lift above the tip.
        float averageSize = 24 * PollGeometry.getInstance().getDpi() / 160f;
        targetTranslation.set(tipPosition);
        targetTranslation.sub(0, averageSize);
        // Example: a touch at (200, 500) with button height 60, targetSize 1.33 and 320 dpi gives
        // tip (200, 420.2). With home at (180, 30), the target offset is (20, 342.2).
        targetTranslation.sub(pinButtonHome);

        // The tip is reported to the listener only after the first frame has promoted the drag.
        if (mode == Mode.DRAG) {
            pinDragListener.dragPinLocation(tipPosition.x, tipPosition.y);
        }
    }

    private void endDrag() {
        if (mode == Mode.START_DRAG) {
            setMode(Mode.NO_DRAG);
        } else if (mode == Mode.DRAG) {
            // A drop the listener accepts resets the button at once; a refused drop animates it
            // back through STOP_DRAG.
            if (pinDragListener.dropPin(tipPosition.x, tipPosition.y)) {
                setMode(Mode.NO_DRAG);
            } else {
                setMode(Mode.STOP_DRAG);
            }
        }
    }

    private void setMode(Mode newMode) {
        // Setting the current mode again does nothing, which keeps START_DRAG from posting a
        // second frame chain.
        if (mode == newMode) {
            return;
        }

        if (newMode == Mode.START_DRAG) {
            // Starts the frame chain; the 100 ms delay is the window in which a release cancels
            // the drag.
            contentView.postDelayed(animationRunnable, 100);
        } else if (newMode == Mode.DRAG) {
            // The dragged look starts from the resting state and grows toward 1.33x.
            currentSize = 1;
            currentTranslation.set(0, 0);

            targetSize = 1.33f;

            pinDragListener.beginDragPin();
        } else if (newMode == Mode.STOP_DRAG) {
            targetSize = 1;
            targetTranslation.set(0, 0);
        } else if (newMode == Mode.NO_DRAG) {
            // Snaps back without easing, and the frame chain stops on its next run because the
            // mode is now NO_DRAG.
            currentTranslation.set(0, 0);
            currentSize = 1;
            setPinSizeAndTranslation();
        }

        mode = newMode;
    }

    private void doAnimation(float timeDelta) {
        tmp.set(targetTranslation);
        tmp.sub(currentTranslation);

        float sizeDelta = targetSize - currentSize;

        // The return animation finishes once it is within 1 px and 0.01 scale of rest.
        if (mode == Mode.STOP_DRAG && tmp.length() < 1 && Math.abs(sizeDelta) < 0.01f) {
            setMode(Mode.NO_DRAG);
        } else {
            // Each frame covers 15*dt of the remaining offset and 5*dt of the remaining scale,
            // e.g. about 24% and 8% at 16 ms, giving an exponential ease.
            tmp.mul(15 * timeDelta);
            currentTranslation.add(tmp);

            currentSize += sizeDelta * timeDelta * 5;

            setPinSizeAndTranslation();
        }
    }

    private void setPinSizeAndTranslation() {
        pinNoteButton.setTranslationX(currentTranslation.x);
        pinNoteButton.setTranslationY(currentTranslation.y);
        pinNoteButton.setScaleX(currentSize);
        pinNoteButton.setScaleY(currentSize);
    }

    private boolean isWithinPinNoteClickArea(int moveX, int moveY) {
        // getHitRect fills the reused rect field in the coordinates of the click area's parent.
        pinNoteClickArea.getHitRect(rect);
        boolean result = rect.contains(moveX, moveY);
        return result;
    }

}
