/*
 * Lists the user's polls in a RecyclerView with sticky headers and turns row actions into
 * background tasks. Records come from Cache, are sorted with POLL_COMPARATOR and handed to
 * MainRecordAdapter on resume, on pull-to-refresh and whenever a local broadcast reports a change.
 * While the fragment is resumed and the nearby feature is on, FollowMyLocation feeds fixes into
 * onLocationChanged. That method queues UpdateNearbyPollsTask and keeps a 10-second repeat going
 * through a main-thread Handler, and onPause stops it. Row actions arrive through onRecordClick
 * and become mute, delete, join or dismiss tasks on TaskQueueManager, or open PollActivity.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cocosw.bottomsheet.BottomSheet;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.receiver.NotificationEventType;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DeleteParticipantTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DismissNearbyPollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.JoinPollRequestTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MutePollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UnmutePollTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateNearbyPollsTask;
import com.obtenor.online.apps.inc.vobeapp.util.FollowMyLocation;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollRecordComparator;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.HorizontalSwipeForRecyclerView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * MainRecordAdapter is built with this fragment, so row clicks, swipes and long clicks come back
 * through onRecordClick.
 */
public class MainFragment extends BaseFragment implements RecordClickListener {
    private static final Logger LOGGER = Logger.getLogger(MainFragment.class);
    /**
     * One shared comparator for every sort, so loadAllPolls and updatePollList always order
     * records the same way.
     */
    private static final PollRecordComparator POLL_COMPARATOR = new PollRecordComparator(true);
    private View contentView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView pollList;
    private LinearLayoutManager layoutManager;
    private MainRecordAdapter adapter;
    private HorizontalSwipeForRecyclerView horizontalSwipe;
    private FollowMyLocation followMyLocation;
    private Handler handler;
    /**
     * Copy of the last fix accepted by onLocationChanged, null until the first one. The refresh
     * listener and updateOnLocationChanged read it.
     */
    private Location location;
    /**
     * Stops location tracking when run; onLocationChanged and onPause remove any pending post of
     * it from handler.
     */
    private Runnable cancelLocationUpdates = new Runnable() {
        @Override
        public void run() {
            LOGGER.i("canceling location updates");
            followMyLocation.deactivate();
        }
    };

    /**
     * Repeats the nearby refresh. With a stored fix it re-enters onLocationChanged, which queues a
     * task and posts this runnable again 10 seconds later. Example: onResume posts it for t=30s, a
     * fix at t=5s cancels that post and reposts for t=15s, then t=25s, and so on. Without a fix it
     * queues one task with no coordinates and does not repost, so the cycle waits for the next
     * fix.
     */
    private Runnable updateOnLocationChanged = new Runnable() {
        @Override
        public void run() {
            // refresh nearby vobes with the last known location, if any
            if (location != null) {
                onLocationChanged(location);
            } else {
                TaskQueueManager.getInstance().addToQueue(new UpdateNearbyPollsTask(getActivity()));
            }
        }
    };

    /**
     * Everything after removing cancelLocationUpdates happens only while followMyLocation is
     * active. A late callback after deactivate therefore neither queues a task nor restarts the
     * repeat.
     */
    private void onLocationChanged(Location location) {
        handler.removeCallbacks(cancelLocationUpdates);

        if (followMyLocation.isActive()) {
            // locationTime and now are only used in the log line below.
            Calendar locationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            locationTime.setTimeInMillis(location.getTime());
            Date now = Calendar.getInstance(TimeZone.getDefault()).getTime();
            // Only the log depends on the coordinates differing from the stored fix; a repeated
            // fix at the same spot still queues a task.
            if (this.location == null ||
                this.location.getLongitude() != location.getLongitude() ||
                this.location.getLatitude() != location.getLatitude()) {
                LOGGER.i("onLocationChanged: lon=" + location.getLongitude()
                        + ", lat=" + location.getLatitude()
                        + ", time=" + locationTime.getTime() + ", now=" + now);
            }
            // Stores a copy rather than the caller's object, so later comparisons use the values
            // as they were at this fix.
            this.location = new Location(location);

            // Sends the coordinates of this fix with 500 as the last argument, the same value the
            // pull-to-refresh path passes.
            UpdateNearbyPollsTask task = new UpdateNearbyPollsTask(getActivity(), location.getLongitude(),
                location.getLatitude(), 500);

            TaskQueueManager.getInstance().addToQueue(task);

            // Removing before posting keeps at most one pending repeat, however often fixes
            // arrive.
            handler.removeCallbacks(updateOnLocationChanged);
            handler.postDelayed(updateOnLocationChanged, 10 * 1000); // 10 seconds
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.i("onCreateView: uid=" + Settings.getInstance().getUid());
        contentView = inflater.inflate(R.layout.fragment_polls, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) ViewUtils.findViewById(contentView, R.id.swipeToRefresh);
        // Pull-to-refresh queues a nearby update only when a fix is known, then always reloads the
        // list from the cache.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (FeatureConfig.nearbyVobe()) {
                    if (location != null) {
                        UpdateNearbyPollsTask task = new UpdateNearbyPollsTask(getActivity(), location.getLongitude(),
                                location.getLatitude(), 500);
                        TaskQueueManager.getInstance().addToQueue(task);
                    }
                }
                loadAllPolls();
            }
        });

        pollList = (RecyclerView) ViewUtils.findViewById(contentView, R.id.poll_list);
        layoutManager = new LinearLayoutManager(getActivity());
        pollList.setHasFixedSize(false);
        pollList.setLayoutManager(layoutManager);

        adapter = new MainRecordAdapter(this);
        pollList.setAdapter(adapter);

        // Add the sticky headers decoration
        final StickyRecyclerHeadersDecoration headersDecoration = new MainStickyRecyclerHeadersDecoration(adapter);
        pollList.addItemDecoration(headersDecoration);

        // Add a header click listener
        StickyRecyclerHeadersTouchListener touchListener =
                new StickyRecyclerHeadersTouchListener(pollList, headersDecoration);
        touchListener.setOnHeaderClickListener(
                new StickyRecyclerHeadersTouchListener.OnHeaderClickListener() {
                    @Override
                    public void onHeaderClick(View header, int position, long headerId) {
                        LOGGER.i("onHeaderClick: headerId=" + headerId);
                        // Only the header with id 1 reacts: a click on it hides nearby polls in
                        // the adapter, and other headers ignore clicks.
                        if (headerId == 1) {
                            adapter.hideNearbyPolls();
                        }
                    }
                });
        pollList.addOnItemTouchListener(touchListener);

        // Invalidate the headers whenever the adapter data changes
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // The decoration caches header views, so every kind of data change clears that cache.
            // A missed callback would leave stale headers over changed rows.
            @Override
            public void onChanged() {
                headersDecoration.invalidateHeaders();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                headersDecoration.invalidateHeaders();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                headersDecoration.invalidateHeaders();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                headersDecoration.invalidateHeaders();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                headersDecoration.invalidateHeaders();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                headersDecoration.invalidateHeaders();
            }
        });

        // Row swiping is installed only when tabs are not swiped in the main activity. Otherwise
        // horizontalSwipe stays null, which muteVobe and deleteVobeRecord check before closing an
        // open row.
        if (!FeatureConfig.TABS_SWIPE_IN_MAIN_ACTIVITY) {
            horizontalSwipe = new HorizontalSwipeForRecyclerView(pollList);
            pollList.addOnScrollListener(horizontalSwipe);
            pollList.addOnItemTouchListener(horizontalSwipe);
        }

        // Bound to the main looper, so the posted runnables run on the UI thread and may touch the
        // fragment and its views.
        handler = new Handler(getActivity().getMainLooper());

        // Each fix is forwarded to the fragment's own onLocationChanged.
        followMyLocation = new FollowMyLocation(getActivity(), 30 * 1000, 50) {

            @Override
            public void onLocationChanged(Location location) {
                MainFragment.this.onLocationChanged(location);
            }
        };
        followMyLocation.setUseLastKnownLocation(false);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadAllPolls();

        if (FeatureConfig.nearbyVobe()) {
            // first nearby update will be after 30 seconds
            handler.postDelayed(updateOnLocationChanged, 30 * 1000);
            // Tracking starts here and onPause stops it, so it runs only while the fragment is
            // resumed.
            followMyLocation.activate();
        }

        // check if this poll has been deleted
        String vobeHasBeenDeleted = getActivity().getIntent().getStringExtra("vobe_has_been_deleted");
        // The extra is removed before the dialog is shown, so the dialog appears once rather than
        // on every later resume of the same activity.
        if (vobeHasBeenDeleted != null) {
            getActivity().getIntent().removeExtra("vobe_has_been_deleted");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.question_vobe_deleted);
            builder.setPositiveButton(R.string.text_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        SwipeState.getInstance().setSwipeOrderInvalidated(true);
    }

    /**
     * Builds the list from the cache, showing the refresh spinner and disabling pull-to-refresh
     * while it runs. If the cache returns nothing, it asks Cache to load all polls and queries
     * again. The second result is used even if it is still empty.
     */
    private void loadAllPolls() {
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
        List<PollRecord> allPolls = Cache.getInstance().getAllPolls(true, false, false);
        if (allPolls.isEmpty()) {
            Cache.getInstance().loadAllPolls();
            allPolls = Cache.getInstance().getAllPolls(true, false, false);
            LOGGER.w("allPolls :" + allPolls.size());
        }
        Collections.sort(allPolls, POLL_COMPARATOR);
        adapter.setPollRecords(allPolls);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onPause() {
        // Removes both pending runnables before deactivating, so no nearby update or cancel fires
        // while paused; onResume posts the first update again.
        handler.removeCallbacks(cancelLocationUpdates);
        handler.removeCallbacks(updateOnLocationChanged);
        followMyLocation.deactivate();
        super.onPause();
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        // Action names must match what the sender broadcasts; unknown actions are ignored.
        switch (action) {
            case "poll_updated": {
                // The whole list is rebuilt and resorted first, so a poll that moved in the sort
                // order sits in its new place before the adapter is told about its pid.
                updatePollList();
                adapter.pollUpdated(intent.getStringExtra("pid"));
                break;
            }

            case "news_counters_updated": {
                // Only the listed records are refreshed; the list is not resorted here.
                String pids[] = intent.getStringArrayExtra("pids");
                for (String pid : pids) {
                    adapter.pollUpdated(pid);
                }
                break;
            }

            case "new_polls_added": {
                String[] pids = intent.getStringArrayExtra("pids");
                // A null or empty pid array changes nothing, not even the list.
                if (pids != null && pids.length > 0) {
                    Cache cache = Cache.getInstance();
                    for (String pid : pids) {
                        PollRecord pollRecord = cache.getPoll(pid);
                        if (pollRecord != null) {
                            // The first new nearby poll found turns nearby polls on and ends the
                            // scan. Pids missing from the cache are skipped.
                            if (pollRecord.isNearbyPoll()) {
                                adapter.setShowNearbyPolls(true);
                                break;
                            }
                        }
                    }
                    updatePollList();
                    // If the user was on the first row, the list is scrolled back to position 0,
                    // so rows inserted above it come into view rather than pushing the view down.
                    int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisiblePos == 0) {
                        pollList.scrollToPosition(0);
                    }
                }
                break;
            }

            case "poll_deleted":
                // Both the poll's notifications and its row are dropped.
                String pid = intent.getStringExtra("pid");
                cancelNotifications(pid);
                adapter.removePid(pid);
                break;
        }
    }

    private void cancelNotifications(String pid) {
        if (pid != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // A poll's notifications are posted with the ids event.hashCode() + pid.hashCode(). A
            // null pid cancels nothing.
            for (NotificationEventType eventType : NotificationEventType.values()) {
                notificationManager.cancel(eventType.getType().hashCode() + pid.hashCode());
            }
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public void onRecordClick(final View itemView, final String pid, Action action) {
        // Analytics records delete, mute and opening a poll, but not join or dismiss.
        switch (action) {
            case DELETE:
                GoogleAnalytics.trackButtonPress("main_delete_vobe");
                deleteVobe(pid);
                break;
            case MUTE:
                GoogleAnalytics.trackButtonPress("main_mute_vobe");
                muteVobe(pid);
                break;
            case JOIN_NEARBY_POLL: {
                // The join request carries the user's stored name from Settings.
                TaskQueueManager.getInstance().addToQueue(new JoinPollRequestTask(getActivity(), pid,Settings.getInstance().getName()));
                break;
            }
            case DISMISS_NEARBY_POLL: {
                Task task = new DismissNearbyPollTask(getActivity(), pid);
                TaskQueueManager.getInstance().addToQueue(task);

                break;
            }
            case DISMISS_NEW_POLL: {
                // Dismissing a new poll queues the same DeleteParticipantTask that deleting a
                // non-nearby poll uses, removing the current user by uid.
                Task task = new DeleteParticipantTask(getActivity(), pid, null, Settings.getInstance().getUid());
                TaskQueueManager.getInstance().addToQueue(task);
                break;
            }
            case LONG_CLICK: {
                PollRecord poll = Cache.getInstance().getPoll(pid);
                // A poll missing from the cache shows no sheet.
                if (poll != null) {
                    String title;
                    if (TextUtils.isEmpty(poll.getTitle())) {
                        title = getString(R.string.text_unnamed_vobe);
                    } else {
                        title = poll.getTitle();
                    }

                    BottomSheet bottomSheet = new BottomSheet.Builder(getActivity())
                            .title(title)
                            .sheet(R.menu.menu_activity_main_poll_list_item)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.menu_activity_main_poll_list_item_delete_vobe:
                                            deleteVobe(pid);
                                            break;
                                        case R.id.menu_activity_main_poll_list_item_mute_vobe:
                                            muteVobe(pid);
                                            break;
                                    }
                                }
                            })
                            .build();

                    // Menu item 0 is relabelled from the poll's current state: a muted poll offers
                    // unmute, any other offers mute. Both sheet choices go through the same
                    // deleteVobe and muteVobe as the direct actions.
                    bottomSheet.getMenu().getItem(0).setIcon(poll.isMuted()
                                    ? R.mipmap.ic_menu_unmute_dark
                                    : R.mipmap.ic_menu_mute_dark
                    );
                    bottomSheet.getMenu().getItem(0).setTitle(poll.isMuted()
                                    ? R.string.text_unmute_vobe
                                    : R.string.text_mute_vobe
                    );

                    bottomSheet.show();
                }
                break;
            }
            // Any other action opens the poll. PollActivity gets the pid as an extra, and the row
            // is refreshed afterwards.
            default:
                GoogleAnalytics.trackButtonPress("main_enter_vobe");
                GoogleAnalytics.trackFirstUserAction("mainMenu_AcceptInvitation_Cell");
                Intent intent = new Intent(getActivity(), PollActivity.class);
                intent.putExtra("pid", pid);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
                adapter.pollUpdated(pid);
                break;
        }
    }

    /**
     * Toggles mute from the cached record: a muted poll queues UnmutePollTask, any other
     * MutePollTask. In both cases an open swiped row is closed and the swipe hint is turned off.
     */
    private void muteVobe(String pid) {
        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        if (pollRecord.isMuted()) {
            TaskQueueManager.getInstance().addToQueue(new UnmutePollTask(getActivity(), pid));
        } else {
            TaskQueueManager.getInstance().addToQueue(new MutePollTask(getActivity(), pid));
        }
        if (horizontalSwipe != null) {
            horizontalSwipe.dismissOpened();
        }

        disableSwipeHint();
    }

    /**
     * With tabs swiped in the main activity, the record is deleted at once. Otherwise a confirm
     * dialog runs deleteVobeRecord only on OK. The swipe hint is disabled right away in either
     * case, even before the user answers.
     */
    private void deleteVobe(final String pid) {
        if (FeatureConfig.TABS_SWIPE_IN_MAIN_ACTIVITY) {
            deleteVobeRecord(pid);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.question_delete_vobe))
                .setPositiveButton(R.string.text_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVobeRecord(pid);
                    }
                })
                .setNegativeButton(R.string.text_no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
            dialog.show();
        }

        disableSwipeHint();
    }

    /**
     * Nearby polls are dismissed; other polls are left by removing the current user as a
     * participant. A pid not in the cache queues nothing, yet an open swiped row is still closed.
     */
    private void deleteVobeRecord(String pid) {
        PollRecord poll = Cache.getInstance().getPoll(pid);
        if (poll != null) {
            if (poll.isNearbyPoll()) {
                Task task = new DismissNearbyPollTask(getActivity(), pid);
                TaskQueueManager.getInstance().addToQueue(task);
            } else {
                Task task = new DeleteParticipantTask(getActivity(), pid, null, Settings.getInstance().getUid());
                TaskQueueManager.getInstance().addToQueue(task);
            }
        }
        if (horizontalSwipe != null) {
            horizontalSwipe.dismissOpened();
        }
    }

    /**
     * Writes the setting only when it is not already on, so repeated actions skip redundant
     * writes.
     */
    private void disableSwipeHint() {
        if (!Settings.getInstance().getSwipeHintDisabled()) {
            Settings.getInstance().setSwipeHintDisabled(true);
        }
    }

    /**
     * Same rebuild as loadAllPolls, but without the spinner and without asking Cache to load when
     * empty, so an empty cache gives an empty list.
     */
    private void updatePollList() {
        List<PollRecord> allPolls = Cache.getInstance().getAllPolls(true, false, false);
        Collections.sort(allPolls, POLL_COMPARATOR);
        adapter.setPollRecords(allPolls);
    }
}
