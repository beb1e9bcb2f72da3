/*
 * Builds two ordered lists of participant rows for one poll, off the main thread, from cached
 * records: one by name and one grouped by the bubble each participant voted for. loadInBackground
 * turns each ParticipantRecord into a ParticipantListUserItem and fills in its display name,
 * contact name, inviter and votes. It then sorts the items by name and derives both lists from
 * that order. The loader keeps the last Result in data and hands it back on start. It also
 * registers a local broadcast receiver that triggers a reload when a "participant_updated" message
 * for the same pid arrives. onReset unregisters that receiver and drops the kept result.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.ContactManager;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFormatter;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParticipantListItemLoader extends AsyncTaskLoader<ParticipantListItemLoader.Result> {

    private static final Logger LOGGER = Logger.getLogger(ParticipantListItemLoader.class);

    /**
     * Shared immutable empty list that findVotes returns for a single-select participant with no
     * resolvable vote, so callers must only read the votes list and never add to it.
     */
    public static final List<BubbleRecord> EMPTY_BUBBLE_RECORD_LIST = Collections.emptyList();

    public static enum Mode {
        A_TO_Z, BUBBLE, DISTRIBUTION
    }

    public static class Result {
        /**
         * Each participant appears here exactly once, in name order, with letter headers only when
         * showParticipantListHeaderSection is set.
         */
        final List<ParticipantListItem> alphabetically;
        /**
         * Sections in this order: undecided, then voters of bubbles that are not cached, then each
         * cached bubble, then participants who left. A participant with several votes appears once
         * per voted bubble.
         */
        final List<ParticipantListItem> byDistribution;

        public Result(List<ParticipantListItem> alphabetically, List<ParticipantListItem> byDistribution) {
            this.alphabetically = alphabetically;
            this.byDistribution = byDistribution;
        }
    }

    private BroadcastReceiver localBroadcastReceiver;

    /**
     * The last result passed to deliverResult, kept even while the loader is stopped, so
     * onStartLoading can show it again without waiting for a new load; onReset clears it.
     */
    private Result data;

    private String pid;

    /**
     * While false, sortAlphabetically inserts no letter header rows and returns a plain copy of
     * the sorted items.
     */
    private boolean showParticipantListHeaderSection = false;

    private ParticipantListUserItem.Listener listener;

    private EventFormatter eventFormatter;

    public ParticipantListItemLoader(Context context, String pid, ParticipantListUserItem.Listener listener) {
        super(context);
        this.pid = pid;
        this.listener = listener;
        this.eventFormatter = new EventFormatter(context);
    }

    /**
     * Finds the participant whose aid equals this record's inviter aid. If that is the current
     * user, the name comes from Settings; otherwise it comes from the cached UserRecord. Returns
     * null when there is no inviter aid, no matching participant, or the matching user is not
     * cached. In that last case the loop keeps scanning the remaining participants.
     */
    private Participant findInviter(ParticipantRecord participantRecord, List<ParticipantRecord> participantsOfPoll) {
        String inviterAid = participantRecord.getInviteraid();
        if (inviterAid != null) {
            for (ParticipantRecord possibleInviterParticipantRecord : participantsOfPoll) {
                if (inviterAid.equals(possibleInviterParticipantRecord.getAid())) {
                    if (Settings.getInstance().getUid().equals(possibleInviterParticipantRecord.getUid())) {
                        return new Participant(possibleInviterParticipantRecord.getUid(), Settings.getInstance().getName());
                    } else {
                        UserRecord inviterUserRecord = Cache.getInstance().getUser(possibleInviterParticipantRecord.getUid());
                        if (inviterUserRecord != null) {
                            return new Participant(inviterUserRecord.getUid(), inviterUserRecord.getName());
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Result loadInBackground() {
        Cache cache = Cache.getInstance();

        PollRecord poll = cache.getPoll(pid);

        // A poll missing from the cache yields two empty immutable lists rather than null, so the
        // UI simply shows nothing.
        if (poll == null) {
            return new Result(Collections.<ParticipantListItem>emptyList(), Collections.<ParticipantListItem>emptyList());
        }

        List<ParticipantRecord> participants = cache.getParticipantsOfPoll(pid);

        List<ParticipantListItem> participantListItems = new ArrayList<ParticipantListItem>(participants.size());

        ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);

        ContactManager contactManager = ContactManager.getInstance();

        String ownUid = Settings.getInstance().getUid();

        for (ParticipantRecord participantRecord : participants) {
            UserRecord userRecord;
            Participant participant;
            String contactDisplayName = null;
            // For other users, the cached UserRecord's name is preferred over the name on the
            // participant record. A contact display name is only looked up when that cached user
            // has a matched contact id, so it stays null otherwise.
            if (!ownUid.equals(participantRecord.getUid())) {
                userRecord = cache.getUser(participantRecord.getUid());
                if (userRecord != null) {
                    if (userRecord.getMatchedContactId() != null) {
                        contactDisplayName = contactManager.getDisplayName(userRecord.getMatchedContactId(), getContext());
                    }
                    participant = new Participant(userRecord.getUid(), userRecord.getName());
                } else {
                    participant = new Participant(participantRecord.getUid(), participantRecord.getName());
                }
            } else {
                // just you
                participant = new Participant(ownUid, Settings.getInstance().getName());
            }

            // findInviter scans every participant for each item, so this loop does quadratic work
            // in the participant count.
            ParticipantListItem item =
                new ParticipantListUserItem(
                    participantRecord,
                    participant,
                    contactDisplayName,
                    colorSchema,
                    findInviter(participantRecord, participants),
                    findVotes(poll, participantRecord, cache),
                    eventFormatter,
                    listener);
            participantListItems.add(item);
        }

        // sort items A to Z
        Collections.sort(
                participantListItems,
                new Comparator<ParticipantListItem>() {
                    @Override
                    public int compare(ParticipantListItem lhs, ParticipantListItem rhs) {
                        // The casts hold because the loop above only adds ParticipantListUserItem
                        // instances; adding another item type to participantListItems would break
                        // this comparator.
                        return VobeTextUtils.compare(
                                ((ParticipantListUserItem) lhs).getName(),
                                ((ParticipantListUserItem) rhs).getName());
                    }
                });

        // Both derived lists start from the name-sorted items, so the rows inside each
        // distribution section also stay in name order.
        Result result = new Result(
                sortAlphabetically(participantListItems, colorSchema),
                sortByDistribution(cache, participantListItems, colorSchema));
        return result;
    }

    /**
     * Groups the items by a map key: each voted bubble id, or one of two fixed keys for undecided
     * participants and participants who left. It then emits each group after a section header.
     * Example: Ann voted X and Y, Bob has no vote, and Cy left. The result is [undecided header,
     * Bob, X header, Ann, Y header, Ann, left header, Cy].
     */
    private List<ParticipantListItem> sortByDistribution(Cache cache, List<ParticipantListItem> participantListItems, ColorSchema colorSchema) {
        // group items into sections: undecided, per bubble, deleted
        Map<String, List<ParticipantListItem>> map = new HashMap<String, List<ParticipantListItem>>();

        List<ParticipantListItem> list = new ArrayList<ParticipantListItem>(participantListItems);

        for (ParticipantListItem item : list) {
            ParticipantListUserItem userItem = (ParticipantListUserItem) item;
            ParticipantRecord participantRecord = userItem.getParticipantRecord();
            // Leaving wins over voting: a participant who left goes only into the left group,
            // whatever their votes.
            if (participantRecord.hasLeft()) {
                getOrCreateList("____DELETED____", map).add(userItem);
            } else {
                if (!userItem.getVotes().isEmpty()) {
                    for (BubbleRecord vote : userItem.getVotes()) {
                        // Each copy carries only this one bubble as its vote. The copy constructor
                        // also drops the EventFormatter, so these rows render without a
                        // description line.
                        getOrCreateList(vote.getBid(), map).add(new ParticipantListUserItem(userItem, vote));
                    }
                } else {
                    getOrCreateList("____UNDECIDED____", map).add(userItem);
                }
            }
        }

        // The list is reused as the output; the grouped items are now held in the map.
        list.clear();

        final Resources resources = getContext().getResources();

        List<ParticipantListItem> undecidedList = map.remove("____UNDECIDED____");
        if (undecidedList != null) {
            list.add(new ParticipantListSectionItem(
                    null,
                    resources.getString(R.string.next_to_x_undecided, undecidedList.size()),
                    undecidedList.size(),
                    colorSchema));
            list.addAll(undecidedList);
        }

        // Both fixed keys are removed before the map is iterated, so the loop below only sees
        // bubble ids.
        List<ParticipantListItem> deletedList = map.remove("____DELETED____");

        List<BubbleRecord> knownBubbles = new ArrayList<>();
        // HashMap iteration order is unspecified. Voters of bubbles that are missing from the
        // cache are therefore appended, without any header, right after the undecided section, in
        // no defined group order.
        for (String bid : map.keySet()) {
            BubbleRecord bubble = cache.getBubble(pid, bid);
            if (bubble != null) {
                knownBubbles.add(bubble);
            } else {
                list.addAll(map.get(bid));
            }
        }

        // A null title sorts as "", so untitled bubbles come before titled ones. Equal titles keep
        // the map's iteration order, since the sort is stable.
        Collections.sort(
                knownBubbles,
                new Comparator<BubbleRecord>() {
                    @Override
                    public int compare(BubbleRecord lhs, BubbleRecord rhs) {
                        return getTitle(lhs).compareTo(getTitle(rhs));
                    }

                    private String getTitle(BubbleRecord bubble) {
                        return bubble.getTitle() != null ? bubble.getTitle() : "";
                    }
                });

        for (BubbleRecord bubble : knownBubbles) {
            List<ParticipantListItem> votersOfBubble = map.get(bubble.getBid());
            // An untitled bubble's header text shows the voter count instead of a title. The count
            // is passed in both cases so the header also shows it separately.
            list.add(new ParticipantListSectionItem(
                        bubble.getBid(),
                        TextUtils.isEmpty(bubble.getTitle())
                            ? resources.getString(R.string.next_to_x_untitled_vobe, votersOfBubble.size())
                            : resources.getString(R.string.next_to_x_vobe, bubble.getTitle()),
                        votersOfBubble.size(),
                        colorSchema));
            list.addAll(votersOfBubble);
        }

        if (deletedList != null) {
            list.add(new ParticipantListSectionItem(
                    null,
                    resources.getString(R.string.next_to_x_deleted, deletedList.size()),
                    deletedList.size(),
                    colorSchema));
            list.addAll(deletedList);
        }
        return list;
    }

    /**
     * Copies the name-sorted items and, when header sections are enabled, inserts a one-letter
     * header before each run of names sharing an upper-cased first character. Example: Anna, alex,
     * Ben gives [A, Anna, alex, B, Ben].
     */
    private List<ParticipantListItem> sortAlphabetically(List<ParticipantListItem> participantListItems, ColorSchema colorSchema) {
        List<ParticipantListItem> list = new ArrayList<ParticipantListItem>(participantListItems);

        ParticipantListUserItem lastParticipantListUserItem = null;

        int listIndex = 0;
        while (listIndex < list.size()) {
            ParticipantListUserItem item = (ParticipantListUserItem) list.get(listIndex);
            // A null name is treated as a blank first character, so such items group under a " "
            // header.
            char firstCharUpper = item.getName() != null ? Character.toUpperCase(item.getName().charAt(0)) : ' ';
            if (showParticipantListHeaderSection &&
                (lastParticipantListUserItem == null || Character.toUpperCase(lastParticipantListUserItem.getName().charAt(0)) != firstCharUpper)) {
                list.add(
                        listIndex,
                        new ParticipantListSectionItem(null, new String(new char[]{firstCharUpper}), null, colorSchema));
                // The header takes the current index and shifts the current item one place right,
                // so the index is advanced past the header as well as past the item.
                listIndex++;
            }
            lastParticipantListUserItem = item;
            listIndex++;
        }
        return list;
    }

    /**
     * Returns the list stored under key, creating and storing an empty one first if absent, so
     * callers can add to the result directly.
     */
    private List<ParticipantListItem> getOrCreateList(String key, Map<String, List<ParticipantListItem>> map) {
        List<ParticipantListItem> list = map.get(key);
        if (list == null) {
            list = new ArrayList<ParticipantListItem>();
            map.put(key, list);
        }
        return list;
    }

    /**
     * Multi-select polls take every undeleted vote record for this participant's aid.
     * Single-select polls use the one bubble id on the participant record. In both cases only
     * bubbles found in the cache are kept, so the result may be empty but is never null.
     */
    private List<BubbleRecord> findVotes(PollRecord poll, ParticipantRecord participantRecord, Cache cache) {
        List<BubbleRecord> votes;
        if (poll.isMultiSelect()) {
            // The poll's vote records are fetched again for every participant this is called for.
            List<VoteRecord> votesOfPoll = Cache.getInstance().getVotesOfPoll(poll.getPid());
            votes = new ArrayList<BubbleRecord>();
            for (VoteRecord vote : VoteRecord.findUndeletedByAid(votesOfPoll, participantRecord.getAid())) {
                BubbleRecord bubble = cache.getBubble(poll.getPid(), vote.getBid());
                if (bubble != null) {
                    votes.add(bubble);
                }
            }
        } else {
            BubbleRecord bubble = participantRecord.getVote() != null ? cache.getBubble(pid, participantRecord.getVote()) : null;
            votes = bubble != null ? Collections.singletonList(bubble) : EMPTY_BUBBLE_RECORD_LIST;
        }
        return votes;
    }

    @Override
    public void deliverResult(Result data) {
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached result at once, so the UI is not empty while a reload runs.
        if (this.data != null) {
            deliverResult(this.data);
        }

        // Registered only once per loader until onReset, which unregisters the receiver and nulls
        // it so the next start registers again.
        if (localBroadcastReceiver == null) {
            localBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive after reset are ignored, so a reset loader does not
                    // start loading.
                    if (!isReset()) {
                        String message = intent.getStringExtra("message");
                        switch (message) {
                            case "participant_updated":
                                String pid = intent.getStringExtra("pid");
                                if (ParticipantListItemLoader.this.pid.equals(pid)) {
                                    // Per the Loader contract, this force-loads when started;
                                    // otherwise it flags the change, which takeContentChanged
                                    // below picks up on the next start.
                                    onContentChanged();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(
                            localBroadcastReceiver,
                            new IntentFilter("localBroadcast"));
        }

        // Reloads when a change was flagged while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || this.data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (data != null) {
            data = null;
        }

        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }
    }
}
