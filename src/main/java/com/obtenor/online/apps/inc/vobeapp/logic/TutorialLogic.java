/*
 * Decides whether the first-vote tutorial should run, and drives it as a click-by-click showcase
 * over the poll screen. The two show checks read and maintain settings hint flag 2L against the
 * user's polls and votes. startFirstVobeShowcase sets the flag, builds a touch-blocking
 * ShowcaseView and routes its button to a listener. Each button click advances that listener
 * through its steps: a centre target with a wobbling hand and a repeating bubble-creation demo,
 * then the first bench slot with a dragging hand, then the second bench slot, then teardown. Click
 * code and delayed runnables on the main looper share the hand view, its animator and the demo
 * runnable.
 */
package com.obtenor.online.apps.inc.vobeapp.logic;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.TutorialBubbleCreation;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;
import com.obtenor.online.apps.inc.vobeapp.view.poll.StateInitializer;

public class TutorialLogic {

  /**
   * Serves as both the button-click handler and the showcase event listener; every step runs on
   * the main thread.
   */
  private static class FirstVobeShowcaseViewListener
      implements View.OnClickListener, OnShowcaseEventListener {

    /**
     * Index of the next step to run. It is incremented after each handled click, except when step
     * 1 returns early.
     */
    int counter = 0;

    final ShowcaseView showcaseView;
    final PollRecord pollRecord;
    final PollActivity pollActivity;
    /**
     * Bound to the main looper, so delayed steps and the bubble demo may touch views and poll
     * state.
     */
    private Handler handler;

    private FirstVobeShowcaseViewListener(ShowcaseView showcaseView, PollRecord pollRecord,
        PollActivity pollActivity) {
      this.showcaseView = showcaseView;
      this.pollRecord = pollRecord;
      this.pollActivity = pollActivity;
      handler = new Handler(pollActivity.getMainLooper());
    }

    /**
     * The poll as shown now: the cached record that pollRecord was read from is replaced when the backend's copy
     * arrives, and the demo bubble lives in the state of the record shown.
     */
    private PollRecord poll() {
      return pollActivity.getAccessiblePoll(true);
    }

    /**
     * The looping bubble-creation demo. It is kept so the final click can remove it from the
     * handler queue.
     */
    private TutorialBubbleCreation tutorialBubbleCreation;

    @Override
    public void onClick(View view) {

      // Steps are chosen by counter: 0 intro target, 1 drag hint, 2 finish step, and any later
      // click closes the tutorial.
      switch (counter) {
        case 0: {
          Context context = view.getContext();
          showcaseView.setContentTitle(context.getString(R.string.showcase_step1_title));
          showcaseView.setContentText(context.getString(R.string.showcase_step1_text));

          PollGeometry pollGeometry = PollGeometry.getInstance();
          float width = pollGeometry.getWidth();
          float height = pollGeometry.getHeight();
          // With width 1080 and height 1920, x = 540 and y = 960 + 96 = 1056, a little below the
          // centre. The width is cast to int before halving.
          final int x = (int) width / 2;
          final int y = (int) (height / 2f + height / 20f);

          PointTarget pointTarget = new PointTarget(x, y);
          showcaseView.setShowcase(pointTarget, true);
          // The hand and bubble demo start one second later, so the showcase has time to move to
          // the new target first.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              showBubbleCreation(context, x, y);
            }
          }, 1000);
          break;
        }
        case 1: {
          final Context context = view.getContext();
          Vec2 targetPosition = new Vec2();
          poll().getState().getBenchState().getBenchPositionWithCollapsing(0, targetPosition);
          float participantRadius = StateInitializer.getParticipantRadius(false);
          final int x = (int) targetPosition.x;
          // Points one participant radius below bench slot 0; showDragging subtracts the radius
          // again to start the hand at the slot centre.
          final int y = (int) targetPosition.y + (int) participantRadius;

          // The hand is created one second after the first click; until then this click is ignored.
          if (hand == null) {
            return;
          }
          // Stops the wobble loop and hides the hand, because showDragging reuses the same view.
          handAnim.end();
          hand.setAlpha(0);

          showcaseView.setContentTitle(context.getString(R.string.showcase_step2_title));
          showcaseView.setContentText(context.getString(R.string.showcase_step2_text));
          PointTarget pointTarget = new PointTarget(x, y);
          showcaseView.setShowcase(pointTarget, true);

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              AnimatorUtils.fadeIn(hand);
              showDragging(x, y);
            }
          }, 1000);
          break;
        }
        // Ends the drag loop and detaches the hand, so no hand is shown in the last step.
        case 2: {
          final Context context = view.getContext();
          handAnim.end();
          showcaseView.removeView(hand);
          Vec2 targetPosition = new Vec2();
          poll().getState().getBenchState().getBenchPositionWithCollapsing(1, targetPosition);
          float participantRadius = StateInitializer.getParticipantRadius(false);
          final int x = (int) targetPosition.x;
          final int y = (int) targetPosition.y + (int) participantRadius;

          showcaseView.setContentTitle(context.getString(R.string.showcase_step3_title));
          showcaseView.setContentText(context.getString(R.string.showcase_step3_text));
          showcaseView.setButtonText(context.getString(R.string.showcase_button_finish));
          PointTarget pointTarget = new PointTarget(x, y);
          showcaseView.setShowcase(pointTarget, true);
          break;
        }
        default: {
          // Drops a still-pending demo post and clears the demo bubble before hiding, so the
          // bubble is not left on the poll.
          handler.removeCallbacks(tutorialBubbleCreation);
          poll().getState().setNewBubble(null);
          showcaseView.hide();
        }
      }
      counter++;
    }

    /**
     * Hand view and its current animator. showBubbleCreation creates both, and showDragging
     * replaces the animator.
     */
    private AnimatorSet handAnim;
    private View hand;

    private void showDragging(int x, int y) {
      hand.setTranslationX(x);
      hand.setTranslationY(y - StateInitializer.getParticipantRadius(false));
      PollGeometry pollGeometry = PollGeometry.getInstance();
      float width = pollGeometry.getWidth();
      float height = pollGeometry.getHeight();
      // Requires the poll state to hold a new bubble. Without a target position, the hand aims at
      // the centre x and 60% of the height, e.g. 960 + 192 = 1152 for height 1920.
      Vec2 targetPos = poll().getState().getNewBubble().getTargetPos();
      int targetX, targetY;
      if (targetPos != null) {
        targetX = (int) targetPos.x;
      } else {
        targetX = (int) width / 2;
      }
      if (targetPos != null) {
        targetY = (int) targetPos.y;
      } else {
        targetY = (int) (height / 2f + height / 10f);
      }
      ObjectAnimator objAnim1 = ObjectAnimator.ofFloat(hand, "translationX", x, targetX);
      ObjectAnimator objAnim2 = ObjectAnimator
          .ofFloat(hand, "translationY", y - StateInitializer.getParticipantRadius(false),
              targetY);
      // RESTART makes the hand jump back to the slot and repeat the drag every 1500 ms until end()
      // is called.
      objAnim1.setRepeatCount(Animation.INFINITE);
      objAnim1.setRepeatMode(Animation.RESTART);
      objAnim2.setRepeatCount(Animation.INFINITE);
      objAnim2.setRepeatMode(Animation.RESTART);

      handAnim = new AnimatorSet();
      handAnim.playTogether(objAnim1, objAnim2);
      handAnim.setDuration(1500);
      handAnim.setInterpolator(new AccelerateDecelerateInterpolator());
      handAnim.start();
    }

    private void showBubbleCreation(Context context, final int x, final int y) {
      // Inflated with the showcase as parent but not attached, so it gets matching layout params.
      // It is added at index 0 further down.
      hand = LayoutInflater.from(context)
          .inflate(com.github.amlcurran.showcaseview.R.layout.handy, showcaseView, false);
      hand.setTranslationX(x);
      hand.setTranslationY(y);
      // Both axes wobble forward and back by 10 dp, forever, using REVERSE, while a single alpha
      // animator brings the hand to full opacity.
      ObjectAnimator objAnim1 = ObjectAnimator
          .ofFloat(hand, "translationX", x,
              x + ViewUtils.convertDpToPixels(10, context));
      ObjectAnimator objAnim2 = ObjectAnimator
          .ofFloat(hand, "translationY", y,
              y + ViewUtils.convertDpToPixels(10, context));
      ObjectAnimator objAnim3 = ObjectAnimator.ofFloat(hand, "alpha", 1.0f);
      objAnim1.setRepeatCount(Animation.INFINITE);
      objAnim1.setRepeatMode(Animation.REVERSE);
      objAnim2.setRepeatCount(Animation.INFINITE);
      objAnim2.setRepeatMode(Animation.REVERSE);
      handAnim = new AnimatorSet();
      handAnim.playTogether(objAnim1, objAnim2, objAnim3);
      handAnim.setDuration(
          context.getResources().getInteger(android.R.integer.config_longAnimTime));
      handAnim.setInterpolator(new AccelerateDecelerateInterpolator());
      handAnim.start();
      showcaseView.addView(hand, 0);
      AnimatorUtils.fadeIn(hand);

      // The demo bubble starts half a bubble radius above the hand position.
      tutorialBubbleCreation = new TutorialBubbleCreation(pollActivity, handler,
          context.getString(R.string.showcase_bubble_title),
          new Vec2(x, y - StateInitializer.getBubbleRadius(0) / 2f), true) {
        @Override
        protected void afterBubbleCreated() {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Keeps restarting the demo one second after each bubble while counter is at most 1.
              // The loop stops once the drag step has been clicked through.
              if (counter <= 1) {
                poll().getState().setNewBubble(null);
                handler.post(tutorialBubbleCreation);
              }
            }
          }, 1000);
        }
      };
      handler.post(tutorialBubbleCreation);

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }
  }

  /**
   * Returns true only while flag 2L is unset and no cached poll was created or voted on by this
   * user; an empty cache gives true. Finding such a poll sets the flag for good, so later calls
   * return false.
   */
  public static boolean showStartTutorialVobe() {
    boolean show = false;
    Settings settings = Settings.getInstance();
    if (!settings.tutorialHintSeen(2L)) {
      String uid = Settings.getInstance().getUid();
      boolean hintSeen = false;
      for (PollRecord pollRecord : Cache.getInstance().getAllPolls(true, true, false)) {
        if (pollRecord.getCreatoruid().equals(uid) || PollUtils
            .countVotesOfParticipant(pollRecord, uid) != 0) {
          settings.setTutorialHintFlag(2L, true);
          hintSeen = true;
          break;
        }
      }
      if (!hintSeen) {
        show = true;
      }
    }

    return show;
  }

  /**
   * Unlike showStartTutorialVobe, this check never sets the flag. It is true only for the user's
   * own poll with zero votes from them.
   */
  public static boolean showFirstVobeShowcase(PollRecord pollRecord) {
    boolean show = false;
    if (!Settings.getInstance().tutorialHintSeen(2L)) {
      String uid = Settings.getInstance().getUid();
      boolean myPollAndNotVoted =
          pollRecord.getCreatoruid().equals(uid) && PollUtils.countVotesOfParticipant(pollRecord, uid) == 0;
      if (myPollAndNotVoted) {
        show = true;
      }
    }
    return show;
  }

  public static ShowcaseView startFirstVobeShowcase(PollRecord pollRecord, View bottomSpotTarget,
      PollActivity pollActivity) {
    // Set before the showcase is built, so both show checks return false afterwards, even if the
    // tutorial is left unfinished.
    Settings.getInstance().setTutorialHintFlag(2L, true);
    ShowcaseView showcaseView = new ShowcaseView.Builder(pollActivity).withNewStyleShowcase()
        .setStyle(R.style.ShowcaseTheme)
        .setTarget(new ViewTarget(bottomSpotTarget))
        .blockAllTouches()
        .setContentTitle(R.string.showcase_intro_title)
        .setContentText(R.string.showcase_intro_text)
        .build();
    FirstVobeShowcaseViewListener viewListener =
        new FirstVobeShowcaseViewListener(showcaseView, pollRecord, pollActivity);
    // Sends the showcase button to the listener, so each press advances one step instead of hiding
    // the view.
    showcaseView.overrideButtonClick(viewListener);
    showcaseView.setOnShowcaseEventListener(viewListener);
    showcaseView.setButtonText(pollActivity.getString(R.string.showcase_button_next));
    return showcaseView;
  }
}
