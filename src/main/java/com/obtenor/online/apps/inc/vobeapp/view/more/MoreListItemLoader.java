/*
 * Builds, off the main thread, the list of menu rows a user may act on for one poll, following the
 * usual AsyncTaskLoader pattern. The poll and the click listener are fixed at construction, so
 * another poll needs a new loader. The finished list is cached in data. Starting again redelivers
 * that cache and reloads only when content changed or nothing is cached. Stopping cancels a
 * running load, and reset drops the cache.
 */
package com.obtenor.online.apps.inc.vobeapp.view.more;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreListItemLoader extends AsyncTaskLoader<List<MoreListItem>> {
    private static final Logger LOGGER = Logger.getLogger(MoreListItemLoader.class);

    private PollRecord poll;
    private MoreListItem.Listener listener;
    private List<MoreListItem> data;

    public MoreListItemLoader(final Context context, final PollRecord poll, final MoreListItem.Listener listener) {
        super(context);
        this.poll = poll;
        this.listener = listener;
    }

    @Override
    public List<MoreListItem> loadInBackground() {
        final List<MoreListItem> moreListItems;

        // A null poll yields an immutable empty list, so the menu shows no rows.
        if (poll == null) {
            moreListItems = Collections.emptyList();
        } else {
            moreListItems = new ArrayList<>();

            final boolean isPollCreator = PollUtils.isCurrentUserPollCreator(poll);

            // Every user gets the participant list and invite rows first. The rest are added only
            // for the creator, in this order: terminate or resume, decide or redecide, deadline,
            // color, background and change. For example, a creator of a running, decide-able,
            // undecided poll with no deadline, with both features on, gets 8 rows; anyone else
            // gets 2.
            final MoreListItem openParticipantListItem = new MoreListItem(MoreListItem.ItemAction.OPEN_PARTICIPANT_LIST, false, false, listener);
            moreListItems.add(openParticipantListItem);

            final boolean inviteLocked = PollUtils.isInviteLocked(poll);
            final MoreListItem inviteItem = new MoreListItem(MoreListItem.ItemAction.INVITE_FRIENDS, inviteLocked, false, listener);
            moreListItems.add(inviteItem);

            if (isPollCreator) {
                if(FeatureConfig.vobeTerminate()) {
                    if (!poll.isTerminated()) {
                        MoreListItem terminateItem = new MoreListItem(MoreListItem.ItemAction.TERMINATE_NOW, false, false, listener);
                        moreListItems.add(terminateItem);
                    } else {
                        MoreListItem resumeItem = new MoreListItem(MoreListItem.ItemAction.RESUME, false, false, listener);
                        moreListItems.add(resumeItem);
                    }

                    if (PollUtils.isDecideAble(poll)) {
                        // Both variants are locked while voting is locked. Only the first decision
                        // can be badged, and only while the terminated poll waits on its creator.
                        if (poll.isDecided()) {
                            final MoreListItem redecideItem = new MoreListItem(MoreListItem.ItemAction.REDECIDE, poll.isVoteLocked(), false, listener);
                            moreListItems.add(redecideItem);
                        } else {
                            final MoreListItem decideItem = new MoreListItem(MoreListItem.ItemAction.DECIDE, poll.isVoteLocked(), poll.isTerminatedAndWaitingForCreator(), listener);
                            moreListItems.add(decideItem);
                        }
                    }
                }

                // A terminated poll gets no deadline row at all. Otherwise a missing deadline
                // offers setting one, and an existing deadline offers changing it.
                if(FeatureConfig.vobeDeadline() && !poll.isTerminated()) {
                    final MoreListItem deadlineItem;
                    if (poll.getDeadline() == null) {
                        deadlineItem = new MoreListItem(MoreListItem.ItemAction.SET_DEADLINE, false, false, listener);
                    } else {
                        deadlineItem = new MoreListItem(MoreListItem.ItemAction.CHANGE_DEADLINE, false, false, listener);
                    }
                    moreListItems.add(deadlineItem);
                }

                final MoreListItem colorItem = new MoreListItem(MoreListItem.ItemAction.CHANGE_COLOR, false, false, listener);
                moreListItems.add(colorItem);

                final MoreListItem backgroundItem = new MoreListItem(MoreListItem.ItemAction.CHANGE_BACKGROUND, false, false, listener);
                moreListItems.add(backgroundItem);

                final MoreListItem changeItem = new MoreListItem(MoreListItem.ItemAction.CHANGE, false, false, listener);
                moreListItems.add(changeItem);
            }
        }

        return moreListItems;
    }

    @Override
    public void deliverResult(final List<MoreListItem> data) {
        // Cached even while stopped, so onStartLoading can hand it over later without reloading.
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // takeContentChanged also clears the pending flag, so a change reported while stopped
        // triggers a single reload.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        if (data != null) {
            data = null;
        }
    }
}
