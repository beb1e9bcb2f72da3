/*
 * Adds a user to a poll as a participant invited by the current user, then queues a
 * "createParticipant" server command. Inside one transaction it drops any pending join request for
 * that user and looks for an existing participant record with the uid. It also looks for the
 * current user's record, which acts as the inviter. It then either revives a former participant
 * that has left or creates a new one. The resulting record is kept in the participantRecord field,
 * which execute reads after the transaction to decide whether to enqueue the command; the field is
 * null whenever nothing was saved.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.JoinPollRequestRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.List;

/*
adds a participant to a poll, reusing a former participant record if the user has left before
 */
public class CreateParticipantTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(CreateParticipantTask.class);

    private String pid;
    private String uid;
    private String name;
    private ParticipantRecord participantRecord;

    public CreateParticipantTask(Context context, String pid, String uid, String name) {
        super(context);
        this.pid = pid;
        this.uid = uid;
        this.name = name;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // delete the JoinPollRequest if one exists
                JoinPollRequestRecord joinPollRequestRecord = JoinPollRequestRecord.findByPidAndUid(pid, uid);
                if (joinPollRequestRecord != null) {
                    joinPollRequestRecord.delete();
                }

                // check if the the participant already exists
                List<ParticipantRecord> participantRecords = Cache.getInstance().getParticipantsOfPoll(pid);
                ParticipantRecord inviterParticipantRecord = null;
                String myUid = Settings.getInstance().getUid();
                for (ParticipantRecord oldParticipantRecord : participantRecords) {
                    // If several records carry the uid, the last one in the list wins; it is
                    // reloaded by aid through getParticipantForUpdate.
                    if (uid.equals(oldParticipantRecord.getUid())) {
                        CreateParticipantTask.this.participantRecord = Cache.getInstance().getParticipantForUpdate(pid, oldParticipantRecord.getAid());
                    }
                    if (myUid.equals(oldParticipantRecord.getUid())) {
                        inviterParticipantRecord = oldParticipantRecord;
                    }
                }
                // An existing participant who has not left blocks the add: the field is cleared,
                // so the transaction saves nothing and no command is queued.
                if (participantRecord != null && !participantRecord.hasLeft()) {
                    LOGGER.e("old participant " + participantRecord.getAid() + " has not left the poll " + pid);
                    CreateParticipantTask.this.participantRecord = null;
                    return;
                }

                if (inviterParticipantRecord != null) {

                    // Reviving a former participant keeps its aid, uid and name and clears its
                    // first visit, deletion and vote data, so the user rejoins with no vote.
                    if (participantRecord != null) {
                        // update old participant record
                        participantRecord.setFirstvisit(null);
                        participantRecord.setDeleteraid(null);
                        participantRecord.setDeletetime(null);
                        participantRecord.setVote(null);
                        participantRecord.setVotetime(null);
                    }

                    else {
                        // create new participant record
                        participantRecord = new ParticipantRecord();
                        participantRecord.setPid(pid);
                        // A brand-new participant gets a freshly generated local aid.
                        participantRecord.setAid(IdUtils.generateLocalID());
                        participantRecord.setUid(uid);
                        participantRecord.setName(name);
                    }

                    // The current user's aid is recorded as inviter for both revived and new
                    // participants.
                    participantRecord.setInviteraid(inviterParticipantRecord.getAid());
                    Cache.getInstance().saveParticipant(participantRecord);
                    CreateParticipantTask.this.participantRecord = participantRecord;
                }

                // inviter not found
                else {
                    // Without a participant record for the current user there is no inviter, so
                    // nothing is saved and no command is queued.
                    LOGGER.e("inviterParticipant not found in poll " + pid);
                    CreateParticipantTask.this.participantRecord = null;
                }
            }
        });

        // add command queue item
        if (participantRecord != null) {
            CommandQueueItem commandQueueItem = new CommandQueueItem("createParticipant");
            commandQueueItem.setParameter("pid", participantRecord.getPid());
            commandQueueItem.setParameter("aid", participantRecord.getAid());
            // A null or empty uid is omitted from the command, while the name is always sent.
            if (!TextUtils.isEmpty(participantRecord.getUid())) {
                commandQueueItem.setParameter("uid", participantRecord.getUid());
            }
            commandQueueItem.setParameter("name", participantRecord.getName());
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        }
    }

}
