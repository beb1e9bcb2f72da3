package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.opengl.TextureManager;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.SavepointManager;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollRecordComparator;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state related to a current poll swiping.
 */
public class SwipeState {
    private static final Logger LOGGER = Logger.getLogger(SwipeState.class);
    /**
     * The single shared instance is created eagerly when the class loads, and the private
     * constructor prevents any other instance from being created.
     */
    private static final SwipeState INSTANCE = new SwipeState();
    private static final PollRecordComparator POLL_COMPARATOR = new PollRecordComparator(false);
    /**
     * List of pids of polls that will be swiped.
     * Ordered in "swipe order" -- the first swipe chain element is the first poll to be swiped in.
     */
    private List<String> swipeChain;
    /**
     * Index of the first visible poll in the swipe chain.
     * If there is no poll visible now, we store null.
     */
    private Integer firstVisiblePollIndex;
    /**
     * Horizontal offset of the leftmost visible poll. Negative value means we swipe to the left, so we see the
     * beginning of the next poll. It is 0 if we do not swipe the leftmost poll, but view it fully fit in the window.
     */
    private float firstVisiblePollXOffset;
    /**
     * For measuring elapsed time
     */
    private long lastTimestamp;
    /**
     * Current swipe speed in pixels/s
     */
    private float swipeSpeed;
    /**
     * If we are in the middle of an animation sequence where the user has lifted his finger
     * and we are animating the poll swiping to some X coordinate.
     */
    private boolean animateSwipeFinalization;
    /**
     * swipe animation direction: true means animating towards X offset 0, false means animating
     * towards the next poll.
     */
    boolean animationDirection;
    /**
     * The X offset the finishing animation moves to
     */
    private float targetXOffset;
    /**
     * running time for animation
     */
    private float animationRunningTime;
    /**
     * While this is true, the caller needs to call initPollSwipeOrder() before doing useful stuff.
     */
    private boolean swipeOrderInvalidated = true;
    /**
     * To synchronize access to animateSwipeFinalization variable
     */
    private ReentrantLock animateSwipeFinalizationLock = new ReentrantLock();

    public static SwipeState getInstance() {
        return INSTANCE;
    }

    private SwipeState() {
        swipeChain = new ArrayList<String>();
    }

    public int getSwipeChainLength() {
        return swipeChain.size();
    }

    public void setSwipeOrderInvalidated(boolean swipeOrderInvalidated) {
        this.swipeOrderInvalidated = swipeOrderInvalidated;
    }

    public void initPollSwipeOrder() {
        if (swipeOrderInvalidated) {
            // The chain is rebuilt only while it is invalidated, so repeated calls are cheap
            // no-ops. It is rebuilt from all cached polls, sorted with POLL_COMPARATOR, and
            // replaces the previous chain completely.
            final List<PollRecord> allPolls = Cache.getInstance().getAllPolls(true, true, true);
            Collections.sort(allPolls, POLL_COMPARATOR);
            swipeChain.clear();
            for (PollRecord poll : allPolls) {
                swipeChain.add(poll.getPid());
            }
            swipeOrderInvalidated = false;
        }
    }

    public void deletePolls(Collection<String> deletedPolls) {
        for (String pid : deletedPolls) {
            // Look up the index before removing the pid, because removal shifts every later index
            // down by one.
            final Integer index = findPidInSwipeChain(pid);
            if (firstVisiblePollIndex != null && firstVisiblePollIndex.equals(index)) {
                firstVisiblePollIndex = null;
            } else if (firstVisiblePollIndex != null && index != null && index < firstVisiblePollIndex) {
                firstVisiblePollIndex--;
            }
            swipeChain.remove(pid);
        }
        // Removals can leave the index past the end. For example, with a chain of 3, index 2 and
        // one pid removed, the size is 2 and 2 >= 2, so no poll counts as visible any more.
        if (firstVisiblePollIndex != null && firstVisiblePollIndex >= swipeChain.size()) {
            firstVisiblePollIndex = null;
        }
    }

    public float getFirstVisiblePollXOffset() {
        return firstVisiblePollXOffset;
    }

    public Integer getFirstVisiblePollIndex() {
        return firstVisiblePollIndex;
    }

    public boolean isAnyPollVisible() {
        return firstVisiblePollIndex != null;
    }

    public Integer getLastVisiblePollIndex() {
        if (firstVisiblePollIndex != null) {
            // A second poll is visible only while the first is dragged left and a next poll
            // exists. For example, index 4, offset -120 and size 6 give 5, while size 5 gives 4.
            return (firstVisiblePollXOffset < 0 && firstVisiblePollIndex + 1 < swipeChain.size())
                    ? firstVisiblePollIndex + 1 : firstVisiblePollIndex;
        }
        return null;
    }

    /**
     * Populates the pids argument with visible polls ids
     * @return number of visible polls
     */
    public int getVisiblePolls(String[] pids) {
        int nvp = 0;
        if (firstVisiblePollIndex != null) {
            int lastVisiblePollIndex = getLastVisiblePollIndex();
            // Yields 0, 1 or 2 entries, so a non-null pids needs room for at least two. Pass null
            // to get only the count.
            for (int i = firstVisiblePollIndex; i <= lastVisiblePollIndex && i < swipeChain.size(); i++, nvp++) {
                if (pids != null) {
                    pids[nvp] = swipeChain.get(i);
                }
            }
        }
        return nvp;
    }

    public String getAccessiblePoll() {
        // A poll is accessible only when it fills the window exactly, with an offset of 0 and no
        // neighbour partly shown.
        if (firstVisiblePollIndex != null && firstVisiblePollIndex >= 0 && firstVisiblePollIndex < swipeChain.size()
                && firstVisiblePollXOffset == 0) {
            return swipeChain.get(firstVisiblePollIndex);
        }
        return null;
    }

    /**
     * @return index of pid if is in swipeChain, null otherwise
     */
    private Integer findPidInSwipeChain(String pid) {
        int i = 0;
        for (String visiblePid : swipeChain) {
            if (visiblePid.equals(pid)) {
                return i;
            }
            i++;
        }
        return null;
    }

    /**
     * If the argument poll still not exists in the swipechain, it will be inserted at the end.
     * Then it is made the first visible poll, then the followings:
     * Make sure that the previous and next polls are getting loaded
     * Update the required background images
     * Inform the online status manager about the new visible poll
     * @param pid The poll to be made visible
     */
    public void makePollVisible(Context context, String pid) {
        Integer index = findPidInSwipeChain(pid);
        if (index == null) {
            // An unknown pid is appended only if the cache does not report it deleted. Otherwise
            // the visible state is left as it was, but the loading, background and online status
            // steps below still run.
            if (!Cache.getInstance().getPoll(pid).isDeleted()) {
                swipeChain.add(pid);
                index = swipeChain.size() - 1;
            }
        }
        if (index != null) {
            firstVisiblePollIndex = index;
            firstVisiblePollXOffset = 0;
            // Cancels any running release animation under the same lock that
            // animateSwipeFinalization() and isAnimationRunning() use.
            animateSwipeFinalizationLock.lock();
            try {
                animateSwipeFinalization = false;
            } finally {
                animateSwipeFinalizationLock.unlock();
            }
        }
        makeSureNeighboursGetLoaded(context);
        updateRequiredBgImages(context);
        OnlineStatusManager.getInstance().setCurrentPid(pid);
    }

    /**
     * Make sure that the previous and next polls are loaded
     */
    private void makeSureNeighboursGetLoaded(Context context) {
        if (firstVisiblePollIndex != null) {
            final int lastVisiblePollIndex = getLastVisiblePollIndex();
            if (firstVisiblePollIndex > 0) {
                GlobalState.getInstance().triggerPollLoading(context, swipeChain.get(firstVisiblePollIndex - 1), GlobalState.NO_ACTION);
            }
            if (lastVisiblePollIndex + 1 < swipeChain.size()) {
                GlobalState.getInstance().triggerPollLoading(context, swipeChain.get(lastVisiblePollIndex + 1), GlobalState.NO_ACTION);
            }
        }
    }

    /**
     * Update the required background images that needs to be drawn in the atlas
     */
    public void updateRequiredBgImages(Context context) {
        if (firstVisiblePollIndex != null) {
            final int lastVisiblePollIndex = getLastVisiblePollIndex();
            final StringBuilder sb = new StringBuilder();
            final Set<String> requiredBgImages = new HashSet<>();
            int fromPollIndex;
            int toPollIndex;
            // While dragged left, only the two visible polls need backgrounds. At rest, the
            // previous and next polls are included as well, so index 3 covers 2..4. The set merges
            // polls that share an image.
            if (firstVisiblePollXOffset < 0) {
                fromPollIndex = firstVisiblePollIndex;
                toPollIndex = lastVisiblePollIndex;
            } else {
                fromPollIndex = firstVisiblePollIndex > 0 ? firstVisiblePollIndex - 1 : firstVisiblePollIndex;
                toPollIndex = (firstVisiblePollIndex + 1 < swipeChain.size()) ? firstVisiblePollIndex + 1 : firstVisiblePollIndex;
            }
            for (int i = fromPollIndex; i <= toPollIndex; i++) {
                // Out-of-range indices are logged with a stack trace and skipped instead of
                // throwing.
                if (i < 0 || i >= swipeChain.size()) {
                    LOGGER.e("invalid index " + i + " swipe chain size is " + swipeChain.size(), new Throwable());
                    continue;
                }
                final String pid = swipeChain.get(i);
                PollRecord poll = Cache.getInstance().getPoll(pid);
                if (poll != null) {
                    final String bgImage = BackgroundManager.getInstance().getBgimageWithFallback(poll);
                    requiredBgImages.add(bgImage);
                    sb.append(bgImage).append(" ");
                }
            }
            LOGGER.i("required background images: " + sb);
            TextureManager.getInstance().updateRequiredBgImages(context, requiredBgImages);
        }
    }

    public void beginSwipe(long timestamp) {
        lastTimestamp = timestamp;
        swipeSpeed = 0;
        animateSwipeFinalizationLock.lock();
        try {
            animateSwipeFinalization = false;
        } finally {
            animateSwipeFinalizationLock.unlock();
        }
    }

    public void onSwipe(Context context, float deltaX, long timestamp) {
        if (timestamp > lastTimestamp) {
            // Pixels per second from a delta in milliseconds: 30 px over 20 ms gives 1500 px/s.
            // Equal or earlier timestamps leave the speed unchanged, which avoids division by
            // zero.
            swipeSpeed = (deltaX / ((timestamp - lastTimestamp) * 0.001f));
            lastTimestamp = timestamp;
        }
        final float xOffsetTo = firstVisiblePollXOffset + deltaX;
        performSwipe(context, xOffsetTo);
    }

    /**
     * Performs a swipe to a new X position. Also takes care of triggering any
     * poll loading or image loading.
     */
    private void performSwipe(Context context, float xOffsetTo) {
        final float xOffsetFrom = firstVisiblePollXOffset;
        final float screenWidth = PollGeometry.getInstance().getWidth();
        // Unboxing requires a visible poll. Swiping while firstVisiblePollIndex is null throws
        // NullPointerException.
        final int oldFirstVisiblePollIndex = firstVisiblePollIndex;
        final int oldLastVisiblePollIndex = getLastVisiblePollIndex();
        // Crossing offset 0 from the left means the poll on the right has been swiped out, so it
        // is savepointed.
        if (xOffsetFrom <= 0 && xOffsetTo >= 0) {
            // we reached the leftmost element of the current poll
            if (firstVisiblePollIndex + 1 < swipeChain.size()) {
                final String swipedOut = swipeChain.get(firstVisiblePollIndex + 1);
                SavepointManager.getInstance().makeSavepoint(context, swipedOut);
            }
            if (xOffsetTo > 0) {
                // we reached the leftmost savepoint
                if (firstVisiblePollIndex == 0) {
                    // no more elements at the left
                    xOffsetTo = 0;
                } else {
                    final String previousPid = swipeChain.get(firstVisiblePollIndex - 1);
                    if (!GlobalState.getInstance().isPollLoaded(previousPid)) {
                        // no more elements at the left
                        xOffsetTo = 0;
                    } else {
                        // still has elements at the left
                        firstVisiblePollIndex--;
                        // Shift the offset into the previous poll's frame. With a width of 1000,
                        // an offset of 40 becomes -960 on index - 1. If there is no loaded
                        // previous poll, the offset is clamped to 0 instead.
                        xOffsetTo -= screenWidth;
                    }
                }
            }
        } else {
            // Crossing -screenWidth means the current poll has left the window, so it is
            // savepointed and the next one becomes first. With a width of 1000, -1030 becomes -30.
            if (xOffsetFrom >= -screenWidth && xOffsetTo <= -screenWidth) {
                // we reached the savepoint at the right of the current poll
                final String swipedOut = swipeChain.get(firstVisiblePollIndex);
                SavepointManager.getInstance().makeSavepoint(context, swipedOut);
                firstVisiblePollIndex++;
                xOffsetTo += screenWidth;
            }
            // Dragging left is stopped at 0 when there is no next poll or it is not loaded yet.
            if (xOffsetTo < 0) {
                // we see the beginning of the next poll
                if (firstVisiblePollIndex + 1 >= swipeChain.size()) {
                    // there is no next element at the X axis
                    xOffsetTo = 0;
                } else {
                    final String nextPid = swipeChain.get(firstVisiblePollIndex + 1);
                    if (!GlobalState.getInstance().isPollLoaded(nextPid)) {
                        // there is no next element at the X axis
                        xOffsetTo = 0;
                    }
                }
            }
        }
        firstVisiblePollXOffset = xOffsetTo;
        boolean firstVisiblePollIndexChanged = firstVisiblePollIndex != oldFirstVisiblePollIndex;
        // Neighbours are reloaded only when the first index moves, but backgrounds are updated
        // when either end of the visible range changes.
        boolean lastVisiblePollIndexChanged = getLastVisiblePollIndex() != oldLastVisiblePollIndex;
        if (firstVisiblePollIndexChanged) {
            makeSureNeighboursGetLoaded(context);
        }
        if (firstVisiblePollIndexChanged || lastVisiblePollIndexChanged) {
            updateRequiredBgImages(context);
        }
    }

    /**
     * Called when the user released the finger, so automatic animation begins to finalize the swiping to the
     * current poll, or a complete poll swipe
     */
    public void finishSwipe() {
        final float screenWidth = PollGeometry.getInstance().getWidth();
        // The threshold is half the screen dpi in px/s: at 320 dpi, 160 px/s. A fast flick follows
        // its direction. A slow release snaps to the nearer end, so an offset of -400 on a width
        // of 1000 returns to 0.
        final float swipeSpeedLimit = PollGeometry.getInstance().getDpi() * 0.5f;
        if (Math.abs(swipeSpeed) >= swipeSpeedLimit) {
            animationDirection = swipeSpeed > 0;
            LOGGER.i("above speed limit, animationDirection = " + animationDirection);
        } else {
            animationDirection = firstVisiblePollXOffset > -0.5f * screenWidth;
            LOGGER.i("below speed limit, animationDirection = " + animationDirection);
        }
        animateSwipeFinalizationLock.lock();
        try {
            if (animationDirection) {
                targetXOffset = 0;
            } else {
                targetXOffset = -screenWidth;
            }
            // No animation is started when the offset already equals the target.
            animateSwipeFinalization = targetXOffset != firstVisiblePollXOffset;
            animationRunningTime = 0;
        } finally {
            animateSwipeFinalizationLock.unlock();
        }
    }

    /**
     * Animates the final swipe after the user released the finger
     *
     * @param deltaSec elapsed time in seconds
     */
    public void animateSwipeFinalization(Context context, float deltaSec) {
        // Note: deltaSec may have any value, so it is important to bound the new X offset to the target
        animateSwipeFinalizationLock.lock();
        try {
            if (animateSwipeFinalization) {
                float deltaX;
                // The target speed is five screen widths per second. During the first 0.1 s the
                // speed blends linearly from the release speed to it. With a width of 1000 and a
                // release speed of -2000 heading to -5000, the speed at 0.05 s is -3500 px/s.
                final float accel = PollGeometry.getInstance().getWidth() * 5;
                final float targetSpeed = animationDirection ? accel : -accel;
                animationRunningTime += deltaSec;
                if (animationRunningTime < 0.1f) {
                    final float speedMultiplier = animationRunningTime / 0.1f;
                    deltaX = swipeSpeed + speedMultiplier * (targetSpeed - swipeSpeed);
                } else {
                    deltaX = targetSpeed;
                }

                // check for reaching the target offset
                float xOffsetTo = firstVisiblePollXOffset + deltaX * deltaSec;
                if ((animationDirection && xOffsetTo >= targetXOffset) || (!animationDirection && xOffsetTo <= targetXOffset)) {
                    xOffsetTo = targetXOffset;
                    // The flag is cleared before performSwipe so that the broadcast below fires
                    // only on the frame the animation ends.
                    animateSwipeFinalization = false;
                    LOGGER.i("animationRunningTime=" + animationRunningTime);
                }

                // Runs while the lock is held, so anything performSwipe triggers executes under it
                // too.
                performSwipe(context, xOffsetTo);
                if (animateSwipeFinalization && xOffsetTo < 0 && firstVisiblePollXOffset == 0) {
                    // the offset was clamped to 0, so the target cannot be reached
                    animateSwipeFinalization = false;
                }

                if (!animateSwipeFinalization) {
                    LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(Task.createLocalBroadcast("poll_became_accessible"));
                }
            }
        } finally {
            animateSwipeFinalizationLock.unlock();
        }
    }

    public boolean isAnimationRunning() {
        animateSwipeFinalizationLock.lock();
        try {
            return animateSwipeFinalization;
        } finally {
            animateSwipeFinalizationLock.unlock();
        }
    }
}
