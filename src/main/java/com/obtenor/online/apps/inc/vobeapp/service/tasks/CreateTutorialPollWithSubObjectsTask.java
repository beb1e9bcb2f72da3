/*
 * Pushes a locally built tutorial poll to the server by queuing the commands that recreate it. A
 * transaction first ensures the poll's sub-objects are loaded and updates the tutorial with the
 * current user's uid. The poll and its participants are then read from the cache. Commands are
 * enqueued in a fixed sequence: one poll-creation item, then a "createParticipant" per
 * participant, a "createBubble" per undeleted bubble, and a "vote" per participant that has a
 * vote. The "create_tutorial_poll_finished" broadcast is sent at the end and also on each early
 * return.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.CreatePollTutorial;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.CreatePollItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.List;

/*
create a tutorial poll
 */
public class CreateTutorialPollWithSubObjectsTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(CreateTutorialPollWithSubObjectsTask.class);

    private final String pid;

    public CreateTutorialPollWithSubObjectsTask(Context context, String pid) {
        super(context);
        this.pid = pid;
    }

    @Override
    public void execute() {
        final Cache cache = Cache.getInstance();

        // update the tutorial poll and the corresponding participant record in database
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // Runs before the reads below, which query this poll's participants and bubbles
                // from the cache.
                cache.ensureSubObjectsAreLoaded(pid);
                new CreatePollTutorial().updateUid(Settings.getInstance().getUid());
            }
        });

        // add create poll item
        PollRecord pollRecord = cache.getPoll(pid);
        // A missing poll, or a poll without participants, ends the task with the finished
        // broadcast but queues no commands.
        if (pollRecord == null) {
            sendLocalBroadcast(createLocalBroadcast("create_tutorial_poll_finished"));
            return;
        }
        List<ParticipantRecord> participantRecords = cache.getParticipantsOfPoll(pid);
        if (participantRecords.isEmpty()) {
            sendLocalBroadcast(createLocalBroadcast("create_tutorial_poll_finished"));
            return;
        }
        String creatorParticipantAid = null;
        // The participant whose uid equals the poll's creator uid supplies the creator aid. With
        // several matches the last one wins; with none the aid stays null and is still sent.
        for (ParticipantRecord participantRecord : participantRecords) {
            if (pollRecord.getCreatoruid().equals(participantRecord.getUid())) {
                creatorParticipantAid = participantRecord.getAid();
            }
        }

        // The poll item is queued first, ahead of the participant, bubble and vote commands that
        // refer to the same pid.
        CommandQueueItem commandQueueItem = new CreatePollItem(pid);
        commandQueueItem.setParameter("title", pollRecord.getTitle());
        commandQueueItem.setParameter("color", pollRecord.getColor());
        commandQueueItem.setParameter("bgimage", pollRecord.getBgimage());
        commandQueueItem.setParameter("creatorParticipantAid", creatorParticipantAid);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

        // add create participant commands
        for (ParticipantRecord participantRecord : participantRecords) {
            commandQueueItem = new CommandQueueItem("createParticipant");
            commandQueueItem.setParameter("pid", pid);
            commandQueueItem.setParameter("aid", participantRecord.getAid());
            commandQueueItem.setParameter("name", participantRecord.getName());
            // Unlike the createParticipant command built in CreateParticipantTask, uid is always
            // set here, even when null or empty.
            commandQueueItem.setParameter("uid", participantRecord.getUid());
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }

        // add create bubble commands
        List<BubbleRecord> bubbleRecords = cache.getUndeletedBubblesOfPoll(pid);
        for (BubbleRecord bubbleRecord : bubbleRecords) {
            commandQueueItem = new CommandQueueItem("createBubble");
            commandQueueItem.setParameter("pid", pid);
            commandQueueItem.setParameter("bid", bubbleRecord.getBid());
            commandQueueItem.setParameter("title", bubbleRecord.getTitle());
            // As in CreateBubbleTask, the deadline is sent only when present; the bubble list
            // already excludes deleted bubbles.
            if (bubbleRecord.getDeadline() != null) {
                commandQueueItem.setParameter("deadline", bubbleRecord.getDeadline());
            }
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }

        // add vote commands for participants who have voted
        for (ParticipantRecord participantRecord : participantRecords) {
            // Votes are queued after every participant and bubble command, so each vote's aid has
            // already appeared in an earlier createParticipant command.
            if (participantRecord.getVote() != null) {
                commandQueueItem = new CommandQueueItem("vote");
                commandQueueItem.setParameter("pid", pid);
                commandQueueItem.setParameter("aid", participantRecord.getAid());
                commandQueueItem.setParameter("vote", participantRecord.getVote());
                UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
            }
        }

        // send broadcast
        sendLocalBroadcast(createLocalBroadcast("create_tutorial_poll_finished"));
    }

}
