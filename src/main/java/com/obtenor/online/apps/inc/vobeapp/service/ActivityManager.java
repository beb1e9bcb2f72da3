/*
 * Tracks which activities are started and which are stopped, keyed by their concrete class. Each
 * map therefore holds at most one instance per class, the latest one reported. Activities report
 * their lifecycle through activityStarted, activityStopped and activityDestroyed. The visibility
 * checks read only the started map to decide whether a given poll or chat is on screen. Both maps
 * are concurrent because callbacks and queries may come from different threads.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton to check if an activity of certain type is currently started and visible.
 */
public class ActivityManager {
    private static final Logger LOGGER = Logger.getLogger(ActivityManager.class);

    private static final ActivityManager INSTANCE = new ActivityManager();

    /**
     * Holds instances between start and stop. Its size is what countStartedActivities reports.
     */
    private final ConcurrentHashMap<Class<? extends BaseActivity>, BaseActivity> startedActivities = new ConcurrentHashMap<Class<? extends BaseActivity>, BaseActivity>();

    /**
     * Holds instances between stop and the next start or destroy of the same class.
     */
    private final ConcurrentHashMap<Class<? extends BaseActivity>, BaseActivity> stoppedActivities = new ConcurrentHashMap<Class<? extends BaseActivity>, BaseActivity>();

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    private ActivityManager() {}

    public int countStartedActivities() {
        return startedActivities.size();
    }

    /**
     * A second start of the same class replaces the earlier instance after logging an error.
     * Leaving that instance in place would make lookups return a stale activity.
     */
    public void activityStarted(BaseActivity activity) {
        Class<? extends BaseActivity> activityClass = activity.getClass();
        if (startedActivities.containsKey(activityClass)) {
            LOGGER.e("startedActivities already contains " + activityClass.getName());
        }
        startedActivities.put(activityClass, activity);
        // Once started, the class is no longer considered stopped.
        stoppedActivities.remove(activityClass);
    }

    /**
     * Removes the class from the started map only if it is mapped to this instance, so stopping
     * one instance leaves a newer started instance of the same class in place.
     */
    public <T extends BaseActivity> void activityStopped(T activity) {
        Class<? extends BaseActivity> activityClass = activity.getClass();
        startedActivities.remove(activityClass, activity);
        // Recorded as stopped unconditionally, replacing any older stopped instance of the class.
        stoppedActivities.put(activityClass, activity);
    }

    /**
     * Both removals check the instance, so destroying an old activity leaves a newer one of the
     * same class in either map.
     */
    public void activityDestroyed(BaseActivity activity) {
        startedActivities.remove(activity.getClass(), activity);
        stoppedActivities.remove(activity.getClass(), activity);
    }

    /**
     * The lookup uses the exact class. A subclass instance is stored under its own class and is
     * not found by its parent's key. A missing entry returns null, since cast(null) is null.
     */
    public <T extends BaseActivity> T getActivity(Class<T> clazz) {
        return clazz.cast(startedActivities.get(clazz));
    }

    /**
     * Which started activity is returned is unspecified. The catch covers the map emptying between
     * the size check and next() on another thread.
     */
    public BaseActivity getAnyStartedActivity() {
        try {
            if (startedActivities.size() > 0) {
                return startedActivities.values().iterator().next();
            }
        } catch (NoSuchElementException e) {
            LOGGER.e("error iterating", e);
        }
        return null;
    }

    /**
     * Only a started PollActivity counts. pid must not be null, because it is the receiver of
     * equals.
     */
    public boolean isPollVisible(String pid) {
        PollActivity pollActivity = getActivity(PollActivity.class);
        if (pollActivity != null) {
            PollRecord poll = pollActivity.getAccessiblePoll(true);
            if (poll != null) {
                return pid.equals(poll.getPid());
            }
        }
        return false;
    }

    public boolean isGroupChatVisible(String pid) {
        ChatActivity chatActivity = getActivity(ChatActivity.class);
        // && binds tighter than ?:, so the pid is compared only when a started chat activity
        // exists and is a group chat. Otherwise the result is false.
        return chatActivity != null && chatActivity.isGroupChat() ? pid.equals(chatActivity.getPid()) : false;
    }

    public boolean isOneOnOneChatVisible(String uid) {
        ChatActivity chatActivity = getActivity(ChatActivity.class);
        // Same shape as the group check, but for a non-group chat and comparing the chat partner
        // uid.
        return chatActivity != null && !chatActivity.isGroupChat() ? uid.equals(chatActivity.getChatPartner()) : false;
    }
}
