/*
 * A Runnable that plays a tutorial animation of a bubble being typed into a poll, rescheduling
 * itself on the given Handler. The first run creates a new bubble state if none exists and waits
 * 1.5 s. Each later run adds one character of the title, waiting a random 100 to 199 ms between
 * characters and 750 ms after the last one. Once the title is complete inside a
 * PollTutorialActivity, it saves the bubble in a transaction and clears the new bubble; the
 * subclass hook afterBubbleCreated then runs. fastMotion scales every delay to about two thirds.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.os.Handler;

import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollTutorialActivity;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;

import java.util.Date;
import java.util.Random;

public abstract class TutorialBubbleCreation implements Runnable {
    private PollActivity activity;
    private Handler handler;
    private String title;
    private Vec2 targetPos;
    private boolean fastMotion;
    private Random rnd = new Random();
    private BubbleState newBubbleState;


    public TutorialBubbleCreation(final PollActivity activity, Handler handler, String title, Vec2 targetPos, boolean fastMotion) {
        this.activity = activity;
        this.handler = handler;
        this.title = title;
        this.targetPos = targetPos;
        this.fastMotion = fastMotion;
    }


    /**
     * Divides before multiplying, so 1500 gives 1000, 750 gives 500 and 199 gives 132 (199/3 is
     * 66, times 2).
     */
    private int multiply(int timeDelta) {
        if (fastMotion) {
            return (timeDelta / 3) * 2;
        } else {
            return timeDelta;
        }
    }


    @Override
    public void run() {
        PollRecord poll = activity.getAccessiblePoll(true);
        PollState pollState = poll.getState();
        newBubbleState = pollState.getNewBubble();
        if (newBubbleState == null) {
            // targetPos may be null; it is passed to prepareNewBubble either way and set
            // explicitly only when non-null.
            newBubbleState = poll.getState().getStateInitializer().prepareNewBubble(targetPos, false);
            if (targetPos != null) {
                newBubbleState.setTargetPos(targetPos);
            }
            handler.postDelayed(this, multiply(1500));
        } else {
            // Progress comes from the title currently shown, so each run resumes from that length;
            // this assumes the shown title is a prefix of title.
            int currentTitleLength = pollState.getNewBubbleTitle().length();
            int titleLength = title.length();
            if (titleLength > currentTitleLength) {
                // For example, title "Pizza" with "Pi" shown becomes "Piz" with a random delay;
                // reaching "Pizza" uses the 750 ms pause.
                String newTitle = title.substring(0, ++currentTitleLength);
                pollState.setNewBubbleTitle(newTitle);
                int delay;
                if (currentTitleLength == titleLength) {
                    delay = 750;
                } else {
                    // nextInt(100) returns 0 to 99, so the delay is 100 to 199 ms before scaling.
                    delay = 100 + rnd.nextInt(100);
                }
                handler.postDelayed(this, multiply(delay));
            } else {
                // Only a PollTutorialActivity saves the bubble and clears the new bubble state; in
                // other activities the hook still runs.
                if (activity instanceof PollTutorialActivity) {
                    DbUtils.doInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof PollTutorialActivity) {
                            Cache cache = Cache.getInstance();
                            Date now = new Date();
                            ((PollTutorialActivity) activity).getCreatePollTutorial().createBubble(cache, now, title, newBubbleState);
                        }
                    }
                });
                poll.getState().setNewBubble(null);
                }

                // Nothing is posted on this path, so the animation ends here unless the hook
                // schedules more work.
                afterBubbleCreated();
            }
        }
    }


    /**
     * Called once the full title has been typed.
     */
    protected abstract void afterBubbleCreated();
}
