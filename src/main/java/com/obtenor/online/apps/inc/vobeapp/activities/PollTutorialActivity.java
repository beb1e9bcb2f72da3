/*
 * Runs the onboarding tutorial on top of the poll screen as a chain of numbered tooltips. onCreate
 * creates a tutorial poll and its intent extra, and each step waits on the previous one: the
 * "poll_became_accessible" broadcast shows tooltip 0, and onClosing moves from 0 to 1 to 2 to 4 as
 * each tooltip is closed by a touch outside it. Tooltip 1's closing touch places the first bubble,
 * tooltip 2 leads to two more bubbles, the user's own participant and a coachmark arrow with
 * tooltip 3, and a finished drag of that participant onto a bubble shows tooltip 4, whose closing
 * ends the activity. All delayed steps go through one main-thread handler, and the "tap to
 * continue" text is repositioned from the layout of whichever tooltip is attached.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.CreatePollTutorial;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.TutorialBubbleCreation;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateTutorialPollWithSubObjectsTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.GestureListener;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantBallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.RippleState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipView;

import java.util.Date;

public class PollTutorialActivity extends PollActivity implements
        View.OnLayoutChangeListener,
        TooltipManager.OnTooltipAttachedStateChange,
        TooltipManager.OnTooltipClosingCallback {

    private static final Logger LOGGER = Logger.getLogger(PollTutorialActivity.class);

    /**
     * Builds the tutorial poll in onCreate and later adds the self participant once the third
     * bubble exists.
     */
    private CreatePollTutorial createPollTutorial;

    private ViewGroup pollLayout;
    /**
     * Hint text added at the top of the poll layout; onLayoutChange moves it with translationY
     * under the current tooltip.
     */
    private TextView tapToContinue;
    /**
     * Bound to the main looper, so every posted step may touch views and poll state directly.
     */
    private Handler handler;
    /**
     * Stays null until the third tutorial bubble has been created; the coachmark fade methods
     * animate its alpha.
     */
    private ImageView coachmarkArrow;
    /**
     * Fades the coachmark back in and re-creates tooltip 3 with the same anchor used the first
     * time, after a drop that missed every bubble; one instance is kept so removeCallbacks can
     * cancel it.
     */
    private Runnable helperRunnable;

    public CreatePollTutorial getCreatePollTutorial() {
        return createPollTutorial;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMode(Mode.TUTORIAL);
        // Registering here makes onTooltipAttached hook every tooltip's layout changes, which is
        // how the hint text follows the tooltips.
        TooltipManager.getInstance(this).addOnTooltipAttachedStateChange(this);
        handler = new Handler(getMainLooper());
        helperRunnable = new Runnable() {
            @Override
            public void run() {
                LOGGER.i("fading in coachmark");
                ObjectAnimator oa = ObjectAnimator.ofFloat(coachmarkArrow, "alpha", 1);
                oa.setDuration(getResources().getInteger(
                        android.R.integer.config_shortAnimTime));
                oa.start();

                // getBenchPositionWithCollapsing fills this vector with the position of bench slot
                // 0.
                Vec2 benchPos = new Vec2(0.0f, 0.0f);
                final float participantRadius = StateInitializer.getParticipantRadius(false);
                getAccessiblePoll(true).getState().getBenchState()
                        .getBenchPositionWithCollapsing(0, benchPos);
                TooltipManager.getInstance(PollTutorialActivity.this)
                        .create(3)
                        .title(getString(R.string.tutorial_first_tap_other_participants_title))
                        .text(getString(R.string.tutorial_first_tap_other_participants_text))
                        .anchor(new Point(
                                (int) (benchPos.x + 1.1f * participantRadius),
                                (int) benchPos.y),
                                TooltipManager.Gravity.RIGHT)
                        .closePolicy(
                                TooltipManager.ClosePolicy.TouchOutside,
                                0)
                        .withCallback(PollTutorialActivity.this)
                        .show();
            }
        };

        pollLayout =
                (ViewGroup) ViewUtils
                        .findViewById(findViewById(android.R.id.content), R.id.poll_layout);
        // Inflated with no parent, so the layout's own root parameters are dropped and the
        // RelativeLayout rules below must be set by hand.
        tapToContinue = (TextView) LayoutInflater.from(this).inflate(
                R.layout.view_text_poll_tutorial_tap_to_continue, null);
        tapToContinue.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        tapToContinue.setLayoutParams(layoutParams);
        pollLayout.addView(tapToContinue);

        createPollTutorial = new CreatePollTutorial();
        // The tutorial poll is created before any broadcast, and its id is written into this
        // activity's own intent under "pid".
        String pid = createPollTutorial.createPoll(getString(R.string.tutorial_topic));
        getIntent().putExtra("pid", pid);
        // Hint flag 1 is set while the tutorial runs and cleared when tooltip 4 closes.
        Settings.getInstance().setTutorialHintFlag(1L, true);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        super.onLocalBroadcastReceived(context, action, intent);
        switch (action) {
            case "poll_became_accessible":
                LOGGER.i("MESSAGE_POLL_BECAME_ACCESSIBLE");
                // Waits 750 ms after the poll becomes accessible before the first tooltip,
                // anchored under the poll title layout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TooltipManager.getInstance(PollTutorialActivity.this)
                                .create(0)
                                .title(getString(R.string.tutorial_tap_to_continue_title))
                                .text(getString(R.string.tutorial_tap_to_continue_text))
                                .anchor(overlayFragment.getPollTitleLayout(), TooltipManager.Gravity.BOTTOM)
                                .closePolicy(
                                        TooltipManager.ClosePolicy.TouchOutside,
                                        0)
                                .withCallback(PollTutorialActivity.this)
                                .show();
                        fadeInTapToContinue(0);
                    }
                }, 750);

                break;
        }
    }

    /**
     * Back is swallowed without calling super; in this class finish is reached only after tooltip
     * 4 closes.
     */
    @Override
    public void onBackPressed() {
        // no-op
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LOGGER.i("onDestroy");
        super.onDestroy();
    }

    /**
     * Swipes, poll options, drag updates, new or deleted bubbles, swipe dots and the participant
     * list icon are all turned off so only the scripted steps can happen.
     */
    @Override
    public void beginSwipe(float xPercentage, long duration) {
        // no-op
    }

    @Override
    public void beginPollOptions() {
        // no-op
    }

    @Override
    public void beginDragUser(ParticipantBallRef participant) {
        // Hides the coachmark and tooltip 3 while the user is dragging their participant.
        super.beginDragUser(participant);
        fadeOutCoachmark();
        TooltipManager.getInstance(this).hide(3);
    }

    @Override
    public void dragUser() {
        // no-op
    }

    @Override
    public void cancelDragUser(Vec2 dropPosition) {
        super.cancelDragUser(dropPosition);
        // A cancelled drag brings the coachmark and tooltip 3 back after the 5 s delay in
        // fadeInCoachmark.
        fadeInCoachmark();
    }

    @Override
    public void finishDragUser(ParticipantBallRef participant, BubbleRecord bubble, Vec2 eventPos) {
        // Drops are acted on only while still in DRAG_USER mode; otherwise the drop is ignored.
        if (getMode() == Mode.DRAG_USER) {
            // A drop outside any bubble clears the vote instead of setting it, and the vote time
            // is stamped either way.
            participant.getRecord().setVote(bubble != null ? bubble.getBid() : null);
            participant.getRecord().setVotetime(new Date());

            endDragUser(eventPos);

            // Only a drop onto a bubble advances the tutorial; a miss leaves the user free to drag
            // again.
            if (bubble != null) {
                setMode(Mode.TUTORIAL);
                fadeOutCoachmark();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division: on a 1080 by 1600 layout this anchors tooltip 4 at
                        // (540, 1200), three quarters of the way down.
                        Point anchor = new Point(pollLayout.getWidth() / 2, pollLayout.getHeight() * 3 / 4);
                        TooltipManager.getInstance(PollTutorialActivity.this)
                                .create(4)
                                .title(getString(R.string.tutorial_congratulations_title))
                                .text(getString(R.string.tutorial_congratulations_text))
                                .anchor(anchor, TooltipManager.Gravity.CENTER)
                                .closePolicy(
                                        TooltipManager.ClosePolicy.TouchOutside,
                                        0)
                                .withCallback(PollTutorialActivity.this)
                                .show();
                        // The hint text is switched to its final wording before it fades in with
                        // tooltip 4.
                        tapToContinue.setText(R.string.tutorial_continue_to_start);
                        fadeInTapToContinue(0);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public boolean beginNewBubble() {
        return false;
    }

    @Override
    public boolean deleteBubble() {
        return false;
    }

    @Override
    public boolean showSwipeDots() {
        return false;
    }

    @Override
    public boolean showParticipantListIcon() {
        return false;
    }

    /**
     * Dispatches on the id of the tooltip being closed; there is no case for 3, so closing tooltip
     * 3 changes nothing here and the tutorial waits for a drag.
     */
    @Override
    public void onClosing(int id, boolean touchedOutside, boolean containsTouch, final MotionEvent event) {
        switch (id) {
            case 0:
                // Hides the hint, then after 500 ms shows tooltip 1 at the horizontal center, one
                // third of the way down.
                AnimatorUtils.fadeOut(tapToContinue);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Point anchor = new Point(pollLayout.getWidth() / 2, pollLayout.getHeight() / 3);
                        TooltipManager.getInstance(PollTutorialActivity.this)
                                .create(1)
                                .title(getString(R.string.tutorial_new_bubble_title))
                                .text(getString(R.string.tutorial_new_bubble_text))
                                .anchor(anchor, TooltipManager.Gravity.TOP)
                                .closePolicy(
                                        TooltipManager.ClosePolicy.TouchOutside,
                                        0)
                                .withCallback(PollTutorialActivity.this)
                                .show();

                        // The ripple hints at where the user should tap; its center sits one max
                        // radius below tooltip 1's anchor.
                        PollRecord poll = getAccessiblePoll(true);
                        RippleState rippleState = new RippleState();
                        rippleState.setCurrentRadius(1.0f);
                        rippleState.getCenter().set(
                                anchor.x, anchor.y + rippleState.getMaxRadius());
                        // The placement area is built from quarters and thirds of the layout size,
                        // e.g. (270, 533, 540, 533) on a 1080 by 1600 layout.
                        rippleState.setRandomPlacementArea(new Rectangle(
                                pollLayout.getWidth() / 4,
                                pollLayout.getHeight() / 3,
                                pollLayout.getWidth() / 2,
                                pollLayout.getHeight() / 3));
                        poll.getState().setRippleState(rippleState);
                    }
                }, 500);

                break;
            case 1:
                PollRecord poll = getAccessiblePoll(true);
                final Vec2 eventPos = new Vec2();
                // The touch that closed tooltip 1 is converted into poll coordinates and becomes
                // the position of the first bubble; the vector is final because the anonymous
                // class below reads it.
                GestureListener.translateEventPosition(this, event, eventPos);
                // The ripple is removed once its target has been tapped.
                poll.getState().setRippleState(null);

                Resources resources = getResources();

                String title = resources.getString(R.string.tutorial_new_bubble_title1);

                TutorialBubbleCreation tutorialBubbleCreation = new TutorialBubbleCreation(
                        this, handler, title, eventPos, false) {

                    @Override
                    protected void afterBubbleCreated() {
                        // Chooses the side of the bubble that has more room: on a 1000 pixel tall
                        // layout a tap at y 700 is in the bottom half, so tooltip 2 is anchored
                        // one bubble radius above it with TOP gravity; a tap at y 300 anchors it
                        // one radius below with BOTTOM gravity.
                        boolean bottomHalf = eventPos.y > pollLayout.getHeight() / 2;
                        float bubbleRadius = StateInitializer
                                .getBubbleRadius(0);
                        float tooltipY = bottomHalf
                                ? eventPos.y - bubbleRadius
                                : eventPos.y + bubbleRadius;
                        TooltipManager.getInstance(PollTutorialActivity.this)
                                .create(2)
                                .title(getString(R.string.tutorial_congratulations_title2_1))
                                .text(getString(R.string.tutorial_congratulations_text2))
                                .anchor(new Point((int) eventPos.x, (int) tooltipY),
                                        bottomHalf
                                                ? TooltipManager.Gravity.TOP
                                                : TooltipManager.Gravity.BOTTOM)
                                .closePolicy(
                                        TooltipManager.ClosePolicy.TouchOutside,
                                        0)
                                .withCallback(PollTutorialActivity.this)
                                .show();

                        fadeInTapToContinue(0);
                    }
                };
                // The creation runs as a posted runnable; afterBubbleCreated is called by it once
                // the bubble exists.
                handler.post(tutorialBubbleCreation);

                break;
            case 2:
                // Closing tooltip 2 hides the hint and drops any target position on the existing
                // bubbles before the next two bubbles are added.
                AnimatorUtils.fadeOut(tapToContinue);

                for (BubbleRecord bubbleRecord : getAccessiblePoll(true).getState().getBubblesList()) {
                    if ((bubbleRecord.getState() != null)
                            && (bubbleRecord.getState().getTargetPos() != null)) {
                        bubbleRecord.getState().setTargetPos(null);
                    }
                }

                String title1 = getResources()
                        .getString(R.string.tutorial_new_bubble_title3);

                // These two creations pass no touch position; the third bubble is created only
                // from the second's afterBubbleCreated, so the two are strictly sequential.
                TutorialBubbleCreation bubble2Creation = new TutorialBubbleCreation(
                        this, handler, title1, null, true) {
                    @Override
                    protected void afterBubbleCreated() {
                        String title = getResources()
                                .getString(R.string.tutorial_new_bubble_title4);

                        TutorialBubbleCreation bubble3Creation = new TutorialBubbleCreation(
                                PollTutorialActivity.this, handler, title,
                                null, true) {
                            @Override
                            protected void afterBubbleCreated() {
                                // The self participant is created before the bench position is
                                // read, so bench slot 0 is computed with that participant present.
                                createPollTutorial.createSelfParticipant();

                                final float participantRadius = StateInitializer.getParticipantRadius(false);
                                final Vec2 benchPos = new Vec2(0.0f, 0.0f);
                                getAccessiblePoll(true).getState().getBenchState()
                                        .getBenchPositionWithCollapsing(0, benchPos);

                                // arrow above the first bench participant, faded in with the tooltip
                                coachmarkArrow = new ImageView(PollTutorialActivity.this);
                                coachmarkArrow.setAlpha(0.0f);
                                coachmarkArrow.setImageResource(R.drawable.coachmark_arrow_down);
                                // The arrow's top-left is placed so its bottom ends 1.2 radii
                                // above the ball's center: with radius 40, bench y 800 and a 60
                                // pixel drawable, translationY is 800 - 48 - 60 = 692.
                                coachmarkArrow.setTranslationX(benchPos.x - 0.3f * participantRadius);
                                coachmarkArrow.setTranslationY(benchPos.y - 1.2f * participantRadius
                                        - coachmarkArrow.getDrawable().getMinimumHeight());
                                pollLayout.addView(coachmarkArrow);

                                // Leaves TUTORIAL mode so the participant can be dragged;
                                // finishDragUser restores TUTORIAL after a successful drop.
                                setMode(Mode.DEFAULT);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tooltip 3 and the arrow's fade-in appear together 500 ms
                                        // after the arrow is added at zero alpha.
                                        TooltipManager.getInstance(PollTutorialActivity.this)
                                                .create(3)
                                                .title(getString(R.string.tutorial_first_tap_other_participants_title))
                                                .text(getString(R.string.tutorial_first_tap_other_participants_text))
                                                .anchor(new Point(
                                                        (int) (benchPos.x + participantRadius * 1.1f),
                                                        (int) benchPos.y),
                                                        TooltipManager.Gravity.RIGHT)
                                                .closePolicy(
                                                        TooltipManager.ClosePolicy.TouchOutside,
                                                        0)
                                                .withCallback(PollTutorialActivity.this)
                                                .show();

                                        ObjectAnimator oa = ObjectAnimator.ofFloat(coachmarkArrow, "alpha", 1);
                                        oa.setDuration(getResources().getInteger(
                                                android.R.integer.config_shortAnimTime));
                                        oa.start();
                                    }
                                }, 500);

                            }
                        };
                        handler.post(bubble3Creation);
                    }
                };
                handler.post(bubble2Creation);

                break;
            case 4:
                // Finishing the tutorial clears hint flag 1 and sets hint flag 2.
                Settings settings = Settings.getInstance();
                settings.setTutorialHintFlag(1L, false);
                settings.setTutorialHintFlag(2L, true);
                // Started from the vobe list, not for the onboarding's result: no onboarding step
                // follows to upload the vobe of the registered user, so it is queued here.
                if (settings.isRegConfirmed() && getCallingActivity() == null) {
                    TaskQueueManager.getInstance().addToQueue(new CreateTutorialPollWithSubObjectsTask(this,
                            settings.getValue(Settings.SettingName.POLL_TUTORIAL_PID)));
                }
                // The result is RESULT_CANCELED on every path, including the queued upload.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Every caller passes 0, so the fade-in starts at once; a positive delay would post it on the
     * main handler instead.
     */
    private void fadeInTapToContinue(int delay) {
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimatorUtils.fadeIn(tapToContinue);
                }
            }, delay);

        } else {
            AnimatorUtils.fadeIn(tapToContinue);
        }
    }

    private void fadeInCoachmark() {
        // Removing first keeps at most one pending coachmark fade-in, so repeated cancelled drags
        // restart the 5 s wait rather than stacking.
        handler.removeCallbacks(helperRunnable);
        handler.postDelayed(helperRunnable, 5000);

    }

    private void fadeOutCoachmark() {
        // Cancels any pending fade-in so a later-running helperRunnable cannot show the arrow and
        // tooltip 3 again during a drag.
        handler.removeCallbacks(helperRunnable);
        ObjectAnimator oa = ObjectAnimator.ofFloat(coachmarkArrow, "alpha", 0);
        oa.setDuration(getResources().getInteger(
                android.R.integer.config_shortAnimTime));

        oa.start();
    }

    /**
     * Left empty so the parent's background runnable is not started for the tutorial poll.
     */
    @Override
    protected void startBackgroundRunnable() {
    }

    @Override
    public void onTooltipAttached(int id) {
        // The manager may return no view for the id, in which case no listener is added or
        // removed.
        View view = TooltipManager.getInstance(this).get(id);
        if (view != null) {
            view.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onTooltipDetached(int id) {
        View view = TooltipManager.getInstance(this).get(id);
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only tooltip views are handled; the hint text is moved each time a tooltip lays out.
        if (v instanceof TooltipView) {
            TooltipView tv = (TooltipView) v;

            // place the "tap to continue" text below the tooltip, or at the bottom if the tooltip points up
            boolean cantLayoutBelowTooltip = tv.getGravity() == TooltipManager.Gravity.TOP;
            int ty;
            if (cantLayoutBelowTooltip) {
                ty = pollLayout.getHeight() - tapToContinue.getHeight();
            } else {
                Rect tvDrawRect = tv.getDrawRect();
                Rect pollLayoutRect = new Rect();
                pollLayout.getGlobalVisibleRect(pollLayoutRect);
                // The tooltip's draw rect is in screen coordinates, so subtracting the layout's
                // global top converts it: a bottom of 900 with the layout starting at 200 gives a
                // translationY of 700 from the layout's top.
                ty = tvDrawRect.bottom - pollLayoutRect.top;
            }
            tapToContinue.setTranslationY(ty);
        }
    }
}
