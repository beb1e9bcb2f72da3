/*
 * Creates a bubble in a poll locally and queues the matching "createBubble" server command. The
 * constructor fixes a fresh local bid and the trimmed title, so the stored record and the command
 * share the same values. execute first finds the current user's participant aid in the poll, then
 * saves the bubble record in a transaction, then enqueues the command.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;

import java.util.Date;
import java.util.List;

/*
creates a new bubble locally and enqueues the createBubble command
 */
public class CreateBubbleTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(CreateBubbleTask.class);

    private String pid;
    private String bid;
    private String title;
    private Date deadline;
    private BubbleState bubbleState;

    public CreateBubbleTask(Context context, String pid, String title, Date deadline, BubbleState bubbleState) {
        super(context);
        this.pid = pid;
        // The id is generated once per task instance and is used by both the saved record and the
        // queued command.
        this.bid = IdUtils.generateLocalID();
        // A null title becomes an empty string; otherwise surrounding whitespace is removed, so "
        // Lunch " is stored and sent as "Lunch".
        this.title = title != null ? title.trim() : "";
        this.deadline = deadline;
        this.bubbleState = bubbleState;
    }

    @Override
    public void execute() {
        // Determine the aid of the owner
        String ownerUid = Settings.getInstance().getUid();
        String ownerAid = null;
        List<ParticipantRecord> participantRecords = Cache.getInstance().getParticipantsOfPoll(pid);
        // The first participant whose uid matches the current user's uid supplies the creator aid;
        // later matches are ignored.
        for (ParticipantRecord participantRecord : participantRecords) {
            if (ownerUid.equals(participantRecord.getUid())) {
                ownerAid = participantRecord.getAid();
                break;
            }
        }
        // A missing aid is only logged; the bubble is still saved with a null creator aid and the
        // command is still sent.
        if (ownerAid == null) {
            LOGGER.e("users aid not found for poll " + pid);
        }

        // Generate new bubble record and save it in the database
        final BubbleRecord bubbleRecord = new BubbleRecord();
        bubbleRecord.setPid(pid);
        bubbleRecord.setBid(bid);
        bubbleRecord.setTitle(title);
        bubbleRecord.setCreatoraid(ownerAid);
        bubbleRecord.setCreated(new Date());
        bubbleRecord.setDeadline(deadline);
        bubbleRecord.setState(bubbleState);
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache.getInstance().saveBubble(bubbleRecord);
            }
        });

        // Add command queue item
        CommandQueueItem commandQueueItem = new CommandQueueItem("createBubble");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("bid", bid);
        commandQueueItem.setParameter("title", title);
        // The deadline is optional; without one the command carries only pid, bid and title. The
        // bubble state and creator aid stay local and are not sent.
        if (deadline != null) {
            commandQueueItem.setParameter("deadline", deadline);
        }
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
