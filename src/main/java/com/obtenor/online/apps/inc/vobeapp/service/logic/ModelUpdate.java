/*
 * Merges a server ApiResponse into the local store: polls with their bubbles, participants, votes,
 * notes and join requests, then feed messages and acks, then users, the new last-update time and
 * server settings. Each integrate method writes through Cache or MessageCache and appends Intents
 * to the shared broadcastList, which is sent only by sendBroadcasts at the end of a run. The
 * fields newPolls and deletedPollPids hold per-run state that integrateUpdatesFromApiResponse
 * resets. Polls must be integrated before feed items, because feed integration reads the pids that
 * poll integration marked for deletion.
 */
package com.obtenor.online.apps.inc.vobeapp.service.logic;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.Bubble;
import com.obtenor.online.apps.inc.vobeapp.service.json.FeedItem;
import com.obtenor.online.apps.inc.vobeapp.service.json.JoinPollRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.Note;
import com.obtenor.online.apps.inc.vobeapp.service.json.Participant;
import com.obtenor.online.apps.inc.vobeapp.service.json.Poll;
import com.obtenor.online.apps.inc.vobeapp.service.json.ServerSettings;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.json.Vote;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.JoinPollRequestRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.Objects;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ModelUpdate facility is used to integrate API responses
 * into the local database.
 */
public class ModelUpdate {
    private static final Logger LOGGER = Logger.getLogger(
            ModelUpdate.class);

    /**
     * Taken once when the instance is created; every poll, bubble, participant, vote and user save
     * below goes through it.
     */
    private Cache cache = Cache.getInstance();
    /**
     * Intents queued during integration. Nothing is sent until sendBroadcasts runs, which also
     * clears the list, so broadcasts go out after all transaction blocks of a run have finished.
     */
    private List<Intent> broadcastList = new ArrayList<>();
    /**
     * Poll records first seen in this run, plus nearby polls promoted to normal polls; used to
     * build the single new_polls_added broadcast.
     */
    private List<PollRecord> newPolls;
    /**
     * Pids of polls whose participant list shows the local user with a deletetime. integrate(Poll)
     * fills it, checkPollExistence uses it to drop feed items for those polls, and the polls are
     * deleted after event info is gathered.
     */
    private Set<String> deletedPollPids;


    /**
     * Order matters: polls, then feed items, then users, the last-update time and settings, then
     * event info, deletions, online status, new-poll and event broadcasts, and finally sending and
     * a cache consistency check.
     */
    public void integrateUpdatesFromApiResponse(Date previousLastUpdate, final ApiResponse apiResponse) {
        // A missing previous update time is treated as the epoch, so everything in the response
        // counts as newer than it.
        if (previousLastUpdate == null)
            previousLastUpdate = new Date(0);
        final Date lastUpdate = previousLastUpdate;

        // Reset on each call, so only polls created in this run go into new_polls_added.
        newPolls = new ArrayList<>();

        // EventUpdate gets the previous last-update time now and, further down, the lists of
        // changed polls, feed items and deleted pids.
        final EventUpdate eventUpdate = new EventUpdate(lastUpdate);

        // Must be reset before any poll is integrated, since integrate(Poll) adds to it and
        // checkPollExistence reads it while feed items are processed.
        deletedPollPids = new HashSet<>();
        final List<Poll> pollUpdates = new ArrayList<>();
        if (apiResponse.getPolls() != null && apiResponse.getPolls().size() > 0) {
            LOGGER.i("integrating updates from " + apiResponse.getPolls().size() + " polls, previousLastUpdate=" + lastUpdate.getTime());
            for (final Poll poll : apiResponse.getPolls()) {
                // Each poll gets its own transaction, whereas all feed items share one.
                DbUtils.doInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // Only polls where something was actually stored or queued are handed on
                        // to event processing.
                        if (integrate(poll)) {
                            pollUpdates.add(poll);
                        }
                    }
                });
            }
        }

        final List<FeedItem> feedItemUpdates = new ArrayList<>();
        if (apiResponse.getFeed() != null && apiResponse.getFeed().size() > 0) {
            LOGGER.i("integrating updates from " + apiResponse.getFeed().size() + " feeds, previousLastUpdate=" + lastUpdate.getTime());
            // All feed items of the response are integrated inside a single transaction.
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    for (FeedItem feedItem : apiResponse.getFeed()) {
                        if (integrate(feedItem)) {
                            feedItemUpdates.add(feedItem);
                        }
                    }
                }
            });
        }

        integrateUsers(apiResponse);
        setLastUpdate(apiResponse);
        updateSettings(apiResponse);

        // Runs before deletions, so event processing sees the deleted pids while the poll data
        // still exists in the cache.
        eventUpdate.integrateEventInfos(pollUpdates, feedItemUpdates, deletedPollPids);

        // Deleting also queues poll_deleted broadcasts on the same list, so they go out with the
        // rest in sendBroadcasts.
        if (!deletedPollPids.isEmpty()) {
            deletePolls(deletedPollPids);
            eventUpdate.integratePollDeletions(deletedPollPids);
        }

        // updateOnlineStatus returns an Intent to broadcast, or null when nothing needs to be
        // announced.
        Intent onlineStatusUpdatedBroadcast = OnlineStatusManager.getInstance().updateOnlineStatus(apiResponse.getOnline());
        if (onlineStatusUpdatedBroadcast != null)
            broadcastList.add(onlineStatusUpdatedBroadcast);

        // Example: two polls created with pids p1 and p2 give one broadcast whose pids extra is
        // the array [p1, p2].
        if (!newPolls.isEmpty()) {
            String[] newPollPids = new String[newPolls.size()];
            {
                // The extra braces keep the index variable scoped to filling the array.
                int i = 0;
                for (PollRecord poll : newPolls)
                    newPollPids[i++] = poll.getPid();
            }
            broadcastList.add(Task.createLocalBroadcast("new_polls_added").putExtra("pids", newPollPids));
        }

        // Counters are updated before the event broadcasts are collected, so the collected Intents
        // follow the counter update.
        eventUpdate.onUpdatedCounters();
        broadcastList.addAll(eventUpdate.getBroadcastList());

        // All queued Intents are sent in insertion order, then the cache is checked.
        sendBroadcasts();
        cache.verifyConsistency();
    }


    /**
     * Clears swipe state for the pids first, then, in one transaction, removes each poll with its
     * sub-objects and its messages and queues a poll_deleted broadcast. Nothing is sent here; a
     * caller outside the main flow must call sendBroadcasts. An empty set runs an empty
     * transaction.
     */
    public void deletePolls(final Set<String> pidsToDelete) {
        SwipeState.getInstance().deletePolls(pidsToDelete);

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();
                MessageCache messageCache = MessageCache.getInstance();

                for (String pid : pidsToDelete) {
                    LOGGER.i("deleting poll " + pid);

                    cache.deletePollWithSubObjects(pid);
                    messageCache.deleteMessages(pid);

                    broadcastList.add(Task.createLocalBroadcast("poll_deleted").putExtra("pid", pid));
                }
            }
        });
    }


    /**
     * Does nothing on an empty list; otherwise sends every queued Intent through the app-wide
     * LocalBroadcastManager and clears the list, so the instance can be reused without sending
     * anything twice.
     */
    public void sendBroadcasts() {
        if (!broadcastList.isEmpty()) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BubblesApp.getContext());
            for (Intent broadcast : broadcastList)
                manager.sendBroadcast(broadcast);
            broadcastList.clear();
        }
    }


    /**
     * A null or empty user list skips the transaction; otherwise every user is written inside one
     * transaction.
     */
    public void integrateUsers(final ApiResponse apiResponse) {
        if (apiResponse.getUsers() != null && apiResponse.getUsers().size() > 0) {
            LOGGER.i("integrating updates from " + apiResponse.getUsers().size() + " users");
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    for (User user : apiResponse.getUsers())
                        integrateUser(user);
                }
            });
        }
    }


    /**
     * Dispatches on the feed item type: msg and ack are handled, and any other type is ignored and
     * reported as not integrated.
     */
    private boolean integrate(FeedItem feedItem) {
        boolean integrated = false;
        switch (feedItem.getType()) {
            case "msg":
                integrated = integrateMessage(feedItem);
                break;
            case "ack":
                integrated = integrateAck(feedItem);
                break;
        }
        return integrated;
    }

    /**
     * A feed item with neither context nor pid is not tied to any poll and always passes.
     * Otherwise the context wins over the pid as the poll id, e.g. context c1 and pid p1 checks
     * c1. A poll pending deletion in this run fails even if the cache still holds it.
     */
    private boolean checkPollExistence(FeedItem feedItem) {
        boolean pollExists = false;
        if (TextUtils.isEmpty(feedItem.getContext()) && TextUtils.isEmpty(feedItem.getPid())) {
            pollExists = true;
        } else {
            String pollContext;
            if (TextUtils.isEmpty(feedItem.getContext())) pollContext = feedItem.getPid();
            else pollContext = feedItem.getContext();

            // Checked before the cache, because polls in deletedPollPids remain in the cache until
            // deletePolls runs after feed integration.
            for (String deletedPollPid : deletedPollPids) {
                if (deletedPollPid.equals(pollContext)) {
                    return pollExists;
                }
            }

            Cache cache = Cache.getInstance();
            if (cache.getPoll(pollContext) != null) {
                pollExists = true;
            }
        }
        return pollExists;
    }

    /**
     * Stores the acknowledged range from first to last for the sender and queues chat_message_ack.
     * Items for deleted or unknown polls are skipped and return false.
     */
    private boolean integrateAck(FeedItem feedItem) {
        boolean integrated = false;
        if (checkPollExistence(feedItem)) {
            MessageCache messageCache = MessageCache.getInstance();
            messageCache.integrateAck(feedItem.getFirst(), feedItem.getLast(), feedItem.getFrom(), feedItem.getPid());

            // Without a pid the broadcast carries only last and from; with a pid it also carries
            // first and pid.
            if (TextUtils.isEmpty(feedItem.getPid())) {
                broadcastList.add(Task
                        .createLocalBroadcast("chat_message_ack")
                        .putExtra("last", feedItem.getLast())
                        .putExtra("from", feedItem.getFrom()));
            } else {
                broadcastList.add(Task
                        .createLocalBroadcast("chat_message_ack")
                        .putExtra("first", feedItem.getFirst())
                        .putExtra("last", feedItem.getLast())
                        .putExtra("from", feedItem.getFrom())
                        .putExtra("pid", feedItem.getPid()));
            }
            integrated = true;
        }
        return integrated;
    }

    /**
     * Upserts one incoming chat message and queues chat_message_received. Any exception is caught
     * and logged and the item counts as not integrated, so the remaining feed items in the shared
     * transaction are still processed.
     */
    private boolean integrateMessage(FeedItem feedItem) {
        boolean integrated = false;
        if (checkPollExistence(feedItem)) {
            try {
                MessageCache messageCache = MessageCache.getInstance();
                MessageRecord messageRecord = null;
                // The pid lookup is preferred when both pid and context are present; with neither,
                // no lookup happens and a new record is created.
                if (!TextUtils.isEmpty(feedItem.getPid())) {
                    messageRecord = messageCache.findForUpdateByPidSenderSent(feedItem.getPid(), feedItem.getFrom(), feedItem.getSent());
                } else if (!TextUtils.isEmpty(feedItem.getContext())) {
                    messageRecord = messageCache.findForUpdateByContextSenderSent(feedItem.getContext(), feedItem.getFrom(), feedItem.getSent());
                }

                if (messageRecord == null) {
                    // No message record existed, create a new one
                    messageRecord = new MessageRecord();
                    // A new record gets a locally generated id; an existing record keeps its id
                    // and only its fields are overwritten.
                    messageRecord.setMid(IdUtils.generateLocalID());
                }

                // Update all fields
                messageRecord.setSent(feedItem.getSent());
                messageRecord.setFed(feedItem.getFed());
                messageRecord.setPartner(feedItem.getFrom());
                messageRecord.setContext(feedItem.getContext());
                messageRecord.setPid(feedItem.getPid());
                messageRecord.setMsg(feedItem.getMsg());
                // Feed messages are always stored as incoming, whoever the sender is.
                messageRecord.setIncoming(true);

                messageCache.saveMessage(messageRecord);

                broadcastList.add(Task
                        .createLocalBroadcast("chat_message_received")
                        .putExtra("record", messageRecord));

                // When the message has a context, the context is used as a poll pid: the sender
                // uid is mapped to a participant aid, and that participant's lastmsg is set to the
                // message's fed time.
                if (!TextUtils.isEmpty(messageRecord.getContext()) && !TextUtils.isEmpty(messageRecord.getPartner())) {
                    Cache cache = Cache.getInstance();
                    String partnerAid = null;
                    // Sub-objects are loaded first so the participant list read on the next line
                    // is populated.
                    cache.ensureSubObjectsAreLoaded(messageRecord.getContext());
                    List<ParticipantRecord> participants = Cache.getInstance().getParticipantsOfPoll(messageRecord.getContext());
                    for (ParticipantRecord participant : participants) {
                        if (messageRecord.getPartner().equals(participant.getUid())) {
                            partnerAid = participant.getAid();
                            break;
                        }
                    }
                    if (partnerAid != null) {
                        ParticipantRecord partner = Cache.getInstance().getParticipantForUpdate(messageRecord.getContext(), partnerAid);
                        if (partner != null) {
                            partner.setLastmsg(messageRecord.getFed());
                            Cache.getInstance().saveParticipant(partner);
                        }
                    }
                }

                integrated = true;
            } catch (Exception e) {
                LOGGER.e("failed to integrate message", e);
            }
        }
        return integrated;
    }

    /**
     * Returns true when any bubble or participant changed, any note or join request arrived, or
     * the poll fields were updated; vote changes do not affect the result. If the local user's
     * participant entry has a deletetime, the pid is queued for deletion and nothing else is
     * stored.
     */
    private boolean integrate(Poll poll) {
        boolean result = false;
        if (poll.getParticipants() != null) {
            for (Participant participant : poll.getParticipants()) {
                if (participant.getDeletetime() != null && Settings.getInstance().getUid().equals(participant.getUid())) {
                    deletedPollPids.add(poll.getPid());
                    return false;
                }
            }
        }
        // A poll not yet in the cache gets a new record flagged newpoll and is recorded in
        // newPolls.
        PollRecord record = cache.getPollForUpdate(poll.getPid());
        if (record == null) {
            record = new PollRecord();
            record.setPid(poll.getPid());
            newPolls.add(record);
            record.setNewpoll(true);
        }
        // A record without an id has never been saved, so there are no stored sub-objects to load.
        if (record.getId() != null)
            cache.ensureSubObjectsAreLoaded(poll.getPid());

        if (poll.getBubbles() != null) {
            List<BubbleRecord> bubbleRecordsForUpdate = cache.getBubblesOfPollForUpdate(poll.getPid());
            // The result is OR-ed over all bubbles, so one changed bubble is enough to report the
            // poll as updated.
            for (Bubble bubble : poll.getBubbles())
                result |= integrate(poll, bubble, bubbleRecordsForUpdate);
        }
        if (poll.getParticipants() != null) {
            List<ParticipantRecord> participantRecordsForUpdate = cache.getParticipantsOfPollForUpdate(poll.getPid());
            for (Participant participant : poll.getParticipants()) {
                result |= integrate(poll, participant, participantRecordsForUpdate);
            }

            // A new poll stops counting as new when the local user's participant entry already has
            // a firstvisit time.
            if (record.isNewpoll()) {
                String myUid = Settings.getInstance().getUid();
                for (Participant participant : poll.getParticipants()) {
                    if (myUid.equals(participant.getUid())) {
                        if (participant.getFirstvisit() != null) {
                            record.setNewpoll(false);
                        }
                    }
                }
            }
        }
        // Votes are stored but leave the result unchanged.
        if (poll.getVotes() != null) {
            List<VoteRecord> voteRecordsForUpdate = cache.getVotesOfPollForUpdate(poll.getPid());
            for (Vote vote : poll.getVotes()) {
                integrate(poll, vote, voteRecordsForUpdate);
            }
        }
        if (poll.getNotes() != null) {
            for (Note note : poll.getNotes()) {
                // This local variable shadows the cache field; inside the loop it refers to
                // MessageCache.
                MessageCache cache = MessageCache.getInstance();
                LOGGER.i("received note for pid=" + poll.getPid() + " and sender=" + note.getSender());
                // integrateNote returns an existing message for the note or null. With null a
                // pinned message is created, marked incoming unless the local user sent it;
                // otherwise only a chat_message_pinned broadcast is queued.
                MessageRecord messageRecord = cache.integrateNote(poll.getPid(), note);
                if (messageRecord == null) {
                    messageRecord = new MessageRecord();
                    messageRecord.setMid(IdUtils.generateLocalID());
                    messageRecord.setSent(note.getSent());
                    messageRecord.setFed(note.getSent());
                    messageRecord.setPartner(note.getSender());
                    messageRecord.setContext(null);
                    messageRecord.setPid(poll.getPid());
                    messageRecord.setMsg(note.getMsg());
                    messageRecord.setPinned(true);
                    messageRecord.setIncoming(!TextUtils.equals(note.getSender(), Settings.getInstance().getUid()));
                    cache.saveMessage(messageRecord);

                    broadcastList.add(Task
                            .createLocalBroadcast("chat_message_received")
                            .putExtra("record", messageRecord));
                } else {
                    broadcastList.add(Task
                            .createLocalBroadcast("chat_message_pinned")
                            .putExtra("mid", messageRecord.getMid()));
                }
                result = true;
            }
        }
        // Each join request is matched by pid and uid or created, its name, image and lastupdate
        // are overwritten, and the ids returned by save are collected for one
        // join_poll_requests_added broadcast.
        if (poll.getJoinPollRequests() != null && !poll.getJoinPollRequests().isEmpty()) {
            long[] ids = new long[poll.getJoinPollRequests().size()];
            int i = 0;
            for (JoinPollRequest joinPollRequest : poll.getJoinPollRequests()) {
                JoinPollRequestRecord joinPollRequestRecord = JoinPollRequestRecord.findByPidAndUid(poll.getPid(), joinPollRequest.getUid());
                if (joinPollRequestRecord == null) {
                    joinPollRequestRecord = new JoinPollRequestRecord();
                    joinPollRequestRecord.setPid(poll.getPid());
                    joinPollRequestRecord.setUid(joinPollRequest.getUid());
                }
                joinPollRequestRecord.setImage(joinPollRequest.getImage());
                joinPollRequestRecord.setName(joinPollRequest.getName());
                joinPollRequestRecord.setLastupdate(joinPollRequest.getLastupdate());
                ids[i++] = joinPollRequestRecord.save();
            }
            broadcastList.add(Task.createLocalBroadcast("join_poll_requests_added").putExtra("ids", ids));
            result = true;
        }

        // True when no update time is stored or the incoming one is strictly later. Example:
        // stored 10:00 and incoming 10:05 updates; equal times or a stored 10:10 skip the poll
        // fields.
        boolean recordIsNewer = record.getLastupdate() == null ||
                (!record.getLastupdate().equals(poll.getLastupdate()) &&
                !record.getLastupdate().after(poll.getLastupdate()));

        if (recordIsNewer) {
            record.setServerAcknowledged(true);
            record.setLastupdate(poll.getLastupdate());
            record.setTitle(poll.getTitle());
            record.setCreatoruid(poll.getCreatoruid());
            record.setCreated(poll.getCreated());
            record.setDeadline(poll.getDeadline());
            record.setBgimage(poll.getBgimage());
            record.setColor(poll.getColor());

            // This is true only when the stored published value is set and the incoming one is null.
            // In that case all join requests for the poll are removed.
            if (!Objects.equals(record.getPublished(), poll.getPublished()) && poll.getPublished() == null) {
                JoinPollRequestRecord.deleteAllByPid(record.getPid());
            }
            record.setPublished(poll.getPublished());
            record.setMuted(poll.isMuted());

            // A nearby poll that the server now returns becomes a normal poll: its flags are
            // cleared, a Joined event for the local user becomes the last event, and it is added
            // to newPolls so it is announced as new.
            if (record.isNearbyPoll()) {
                record.setNearbyPoll(false);
                record.setNewpoll(false);
                record.setWaitingForConfirmation(false);
                record.setLastevent(poll.getLastupdate());
                record.setLasteventdesc(EventFactory.serializeEvent(new EventFactory()
                        .createEvent_Joined(poll.getLastupdate(), Settings.getInstance().getUid(), null)));
                newPolls.add(record);
            }

            // Any newer server version marks the poll as not deleted.
            record.setDeleted(false);
            // Flags is a bitmask. Example: flags 5 (1 plus 4) sets createParticipantLocked and
            // deleteBubbleLocked and clears the other five; a null value keeps the stored flags.
            if (poll.getFlags() != null) {
                record.setCreateParticipantLocked((poll.getFlags() & 1) != 0);
                record.setCreateBubbleLocked((poll.getFlags() & 2) != 0);
                record.setDeleteBubbleLocked((poll.getFlags() & 4) != 0);
                record.setExamplePoll((poll.getFlags() & 8) != 0);
                record.setDecided((poll.getFlags() & 16) != 0);
                record.setVoteLocked((poll.getFlags() & 32) != 0);
                record.setMultiSelect((poll.getFlags() & 64) != 0);
            }

            cache.savePoll(record);
            broadcastList.add(Task.createLocalBroadcast("poll_updated").putExtra("pid", record.getPid()));
            result = true;
        }
        return result;
    }

    /**
     * Matches the bubble by bid in the preloaded list or creates one, and overwrites it only when
     * the incoming lastupdate is strictly later; bit 1 of the flags sets the result marker.
     * Returns whether the bubble was saved.
     */
    private boolean integrate(Poll poll, Bubble bubble, List<BubbleRecord> bubbleRecordsForUpdate) {
        BubbleRecord record = BubbleRecord.findByBid(bubbleRecordsForUpdate, bubble.getBid());
        if (record == null) {
            record = new BubbleRecord();
            record.setPid(poll.getPid());
            record.setBid(bubble.getBid());
        }
        boolean recordIsNewer = record.getLastupdate() == null || record.getLastupdate().before(bubble.getLastupdate());
        if (recordIsNewer) {
            record.setLastupdate(bubble.getLastupdate());
            record.setTitle(bubble.getTitle());
            record.setCreatoraid(bubble.getCreatoraid());
            record.setCreated(bubble.getCreated());
            record.setImage(bubble.getBgimage());
            record.setDeadline(bubble.getDeadline());
            record.setDeleteraid(bubble.getDeleteraid());
            record.setDeletetime(bubble.getDeletetime());

            if (bubble.getFlags() != null) {
                record.setResult((bubble.getFlags() & 1) != 0);
            }

            cache.saveBubble(record);
        }
        return recordIsNewer;
    }

    /**
     * Matches first by uid, then by aid, so a participant whose aid changed keeps its row and gets
     * the new aid. Fields are stored only when the incoming lastupdate is strictly later, and
     * participant_updated is queued only for participants with a uid. Returns whether it was
     * saved.
     */
    private boolean integrate(Poll poll, Participant participant, List<ParticipantRecord> participantRecordsForUpdate) {
        ParticipantRecord record = ParticipantRecord.findByUid(participantRecordsForUpdate, participant.getUid());
        if (record == null) {
            record = ParticipantRecord.findByAid(participantRecordsForUpdate, participant.getAid());
        }
        if (record == null) {
            record = new ParticipantRecord();
            record.setPid(poll.getPid());
            record.setAid(participant.getAid());
        } else if (!record.getAid().equals(participant.getAid())) {
            record.setAid(participant.getAid());
        }
        boolean recordIsNewer = record.getLastupdate() == null || record.getLastupdate().before(participant.getLastupdate());
        if (recordIsNewer) {
            record.setLastupdate(participant.getLastupdate());
            record.setUid(participant.getUid());
            record.setName(participant.getName());
            record.setInviteraid(participant.getInviteraid());
            record.setInvitedvia(participant.getInvitedvia());
            record.setInvitationtime(participant.getInvitationtime());
            record.setFirstvisit(participant.getFirstvisit());
            record.setVote(participant.getVote());
            record.setVotetime(participant.getVotetime());
            record.setDeleteraid(participant.getDeleteraid());
            record.setDeletetime(participant.getDeletetime());
            cache.saveParticipant(record);
            if (!TextUtils.isEmpty(participant.getUid())) {
                broadcastList.add(Task.
                        createLocalBroadcast("participant_updated").
                        putExtra("pid", poll.getPid()).
                        putExtra("uid", participant.getUid()).
                        putExtra("name", participant.getName()));
            }
        }
        return recordIsNewer;
    }

    /**
     * A vote is keyed by aid and bid; only its deletetime and lastupdate are stored, and only when
     * the incoming lastupdate is strictly later.
     */
    private void integrate(Poll poll, Vote vote, List<VoteRecord> voteRecordsForUpdate) {
        VoteRecord record = VoteRecord.findByAidAndBid(voteRecordsForUpdate, vote.getAid(), vote.getBid());
        if (record == null) {
            record = new VoteRecord();
            record.setPid(poll.getPid());
            record.setAid(vote.getAid());
            record.setBid(vote.getBid());
        }
        boolean recordIsNewer = record.getLastupdate() == null || record.getLastupdate().before(vote.getLastupdate());
        if (recordIsNewer) {
            record.setDeletetime(vote.getDeletetime());
            record.setLastupdate(vote.getLastupdate());
            cache.saveVote(record);
        }
    }

    private void integrateUser(User user) {
        integrateUser(user, null);
    }

    /**
     * Unlike polls, user fields are overwritten on every call, with no lastupdate comparison. The
     * created date is set only for new records, and matchedContactId is kept unless a new one is
     * given. Returns true when a record was created; the user_updated broadcast is only queued, so
     * outside the main flow sendBroadcasts must follow.
     */
    public boolean integrateUser(User user, String matchedContactId) {
        boolean created = false;
        UserRecord record = cache.getUserForUpdate(user.getUid());
        if (record == null) {
            record = new UserRecord();
            record.setUid(user.getUid());
            record.setCreated(new Date());
            created = true;
        }
        record.setCidh(user.getCidh());
        record.setName(user.getName());
        record.setImage(user.getImage());
        record.setType(user.getType());
        record.setLastupdate(user.getLastupdate());
        if (matchedContactId != null) {
            record.setMatchedContactId(matchedContactId);
        }
        record.setRelationshipUpdated(user.getRelationshipUpdated());

        cache.saveUser(record);

        // When the saved user is flagged deleted, that user's participant rows in every poll are
        // removed.
        if (record.isDeleted()) {
            List<ParticipantRecord> participantRecords = cache.getParticipantsByUidForUpdate(record.getUid());
            for (ParticipantRecord participantRecord : participantRecords) {
                cache.deleteParticipant(participantRecord);
            }
        }

        broadcastList.add(Task.
                createLocalBroadcast("user_updated").
                putExtra("uid", record.getUid()));

        return created;
    }


    /**
     * Called after polls, feed items and users are integrated; a response without a last-update
     * time leaves the stored value unchanged.
     */
    void setLastUpdate(ApiResponse apiResponse) {
        Date newLastUpdate = apiResponse.getLastUpdate();
        if (newLastUpdate != null) {
            Settings.getInstance().onUpdate(newLastUpdate);
        }
    }


    /**
     * Server settings are applied only when the response includes them.
     */
    void updateSettings(ApiResponse apiResponse) {
        ServerSettings appServer = apiResponse.getSettings();
        if (appServer != null) {
            Settings.getInstance().onUpdateSettings(appServer);
        }
    }
}
