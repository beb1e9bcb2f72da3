/*
 * Holds process-wide UI state, including the number of polls with unread counters, a coachmark
 * flag, and bookkeeping so that each poll gets only one LoadPollTask. triggerPollLoading records a
 * pending action per pid and queues the load. When onPollLoaded is later called for that pid, it
 * marks the poll loaded and runs the pending action. Loaded pids are never removed here, so later
 * triggers for them act immediately.
 */
package com.obtenor.online.apps.inc.vobeapp;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.LoadPollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SetFirstVisitTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class GlobalState {

   private static final Logger LOGGER = Logger.getLogger(GlobalState.class);
   private static final GlobalState INSTANCE = new GlobalState();

   public static GlobalState getInstance() {
      return INSTANCE;
   }

   private GlobalState() {
   }

   /**
    * Only changes when updateCountOfPollsWithNews is called, and is not guarded by any lock.
    */
   private int countOfPollsWithNews;
   private boolean inviteFriendsCoachmarkShown;

   public int getCountOfPollsWithNews() {
      return countOfPollsWithNews;
   }

   /**
    * Counts distinct poll ids that have a positive counter. For example, counters (p1,2), (p1,1)
    * and (p2,0) give 1.
    */
   public void updateCountOfPollsWithNews() {
      Set<String> pidsWithCounter = new HashSet<>();
      for (CounterRecord r : Cache.getInstance().getAllCounters()) {
         if (r.getCount() > 0) {
            pidsWithCounter.add(r.getPid());
         }
      }
      this.countOfPollsWithNews = pidsWithCounter.size();
   }


   /**
    * Guards both the loaded set and the pending map together, so checking for a pid and
    * registering it is atomic and two callers cannot queue the same load.
    */
   private ReentrantLock pollLoadingLock = new ReentrantLock();
   private Set<String> loadedPollPids = new HashSet<String>();
   /**
    * Maps each pid with a load in flight to the single action to run when the load finishes.
    */
   private Map<String, ActionWhenPollLoaded> pidsCurrentlyLoading = new HashMap<>();

   /**
    * The constructor is private, so the three constants below are the only instances and the code
    * compares them with ==.
    */
   public static class ActionWhenPollLoaded {
      private String name;

      private ActionWhenPollLoaded(String name) {
         this.name = name;
      }


      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         ActionWhenPollLoaded that = (ActionWhenPollLoaded) o;

         return name.equals(that.name);

      }

      @Override
      public int hashCode() {
         return name.hashCode();
      }

      @Override
      public String toString() {
         return name;
      }
   }

   public static final ActionWhenPollLoaded NO_ACTION = new ActionWhenPollLoaded("NO_ACTION");
   public static final ActionWhenPollLoaded SHOW_POLL = new ActionWhenPollLoaded("SHOW_POLL");
   public static final ActionWhenPollLoaded SEND_POLL_LOADED_BROADCAST = new ActionWhenPollLoaded("SEND_POLL_LOADED_BROADCAST");

   /**
    * Starts loading the poll unless it is loaded or loading already, and
    * performs the given action once the poll is available.
    */
   public void triggerPollLoading(Context context, String pid, ActionWhenPollLoaded action) {
      if (action==null) {
         action = NO_ACTION;
      }
      LOGGER.i("request to trigger poll loading, pid="+pid+", action="+action.toString());
      pollLoadingLock.lock();
      try {
         // For an already-loaded poll, the action runs synchronously on the caller's thread while
         // the lock is still held.
         if (loadedPollPids.contains(pid)) {
            performActionWhenPollReady(context, pid, action);
         } else if (pidsCurrentlyLoading.containsKey(pid)) {
            // A new request replaces the pending action unless it is NO_ACTION. For example,
            // pending SHOW_POLL followed by NO_ACTION keeps SHOW_POLL, while a later
            // SEND_POLL_LOADED_BROADCAST replaces it so only the broadcast fires.
            if (action != NO_ACTION && !action.equals(pidsCurrentlyLoading.get(pid))) {
               pidsCurrentlyLoading.put(pid, action);
            }
         } else {
            // The pid is registered before the task is queued, so a concurrent trigger sees the
            // load as in flight.
            pidsCurrentlyLoading.put(pid, action);
            LoadPollTask task = new LoadPollTask(context, pid);
            TaskQueueManager.getInstance().addToQueue(task);
         }
      } finally {
         pollLoadingLock.unlock();
      }
   }


   public void onPollLoaded(Context context, String pid) {
      ActionWhenPollLoaded action;
      pollLoadingLock.lock();
      try {
         loadedPollPids.add(pid);
         action = pidsCurrentlyLoading.remove(pid);
         // A missing entry means onPollLoaded came without a prior trigger for this pid, or came
         // twice for it.
         if (action==null) {
            throw new IllegalStateException("pid "+pid+" was not in pidsCurrentlyLoading");
         }
         LOGGER.i("poll "+pid+" was loaded, action="+action.toString());
      } finally {
         pollLoadingLock.unlock();
      }
      // The action runs after the lock is released, so queued tasks and broadcasts are not issued
      // under the lock.
      performActionWhenPollReady(context, pid, action);
   }


   public boolean isPollLoaded(String pid) {
      pollLoadingLock.lock();
      try {
         return loadedPollPids.contains(pid);
      } finally {
         pollLoadingLock.unlock();
      }
   }


   /**
    * For SHOW_POLL, queues a first-visit timestamp if needed, makes the poll visible in SwipeState
    * and broadcasts "poll_became_accessible". For SEND_POLL_LOADED_BROADCAST, broadcasts
    * "poll_loaded" with the pid as an extra. NO_ACTION does nothing.
    */
   private void performActionWhenPollReady(Context context, String pid, ActionWhenPollLoaded action) {
      if (action == SHOW_POLL) {
         PollRecord sugarPoll = Cache.getInstance().getPoll(pid);
         ParticipantRecord currentParticipant = PollUtils.findCurrentUser(sugarPoll);
         // The first visit is recorded only once per participant, and is skipped when the current
         // user is not found among the poll's participants.
         if (currentParticipant != null && currentParticipant.getFirstvisit() == null) {
            LOGGER.i("setting firstvisit for pid " + pid);
            SetFirstVisitTask task = new SetFirstVisitTask(context, pid, currentParticipant.getAid(), new Date());
            TaskQueueManager.getInstance().addToQueue(task);
         }
         SwipeState.getInstance().makePollVisible(context, pid);
         LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(
             Task.createLocalBroadcast("poll_became_accessible"));
      } else if (action==SEND_POLL_LOADED_BROADCAST) {
         LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(
             Task.createLocalBroadcast("poll_loaded").putExtra("pid", pid));
      }
   }


   /**
    * An in-memory flag only, which resets when the process restarts.
    */
   public boolean inviteFriendsCoachmarkShown() {
      return inviteFriendsCoachmarkShown;
   }

   public void setInviteFriendsCoachmarkShown(boolean b) {
      this.inviteFriendsCoachmarkShown = b;
   }
}
