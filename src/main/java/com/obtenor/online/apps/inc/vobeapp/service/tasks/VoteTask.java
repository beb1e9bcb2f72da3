/*
 * Records a user's vote on a poll locally and queues a "vote" command for UpdateAndExecuteManager.
 * The poll fetched from Cache decides how the vote is stored. A multi-select poll gets one
 * VoteRecord per chosen answer, found or created by pid, aid and vote. A single-select poll writes
 * the vote onto the participant's record. The timestamp is the one captured when the task was
 * built, not when execute runs.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;

public class VoteTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(VoteTask.class);

    private String pid;
    private String aid;
    private String vote;
    /**
     * Set once in the constructor, so a task executed later still carries the moment the vote was
     * cast.
     */
    private Date votetime;

    public VoteTask(Context context, String pid, String aid, String vote) {
        super(context);
        this.pid = pid;
        this.aid = aid;
        this.vote = vote;
        votetime = new Date();
    }

    @Override
    public void execute() {
        PollRecord poll = Cache.getInstance().getPoll(pid);
        if (poll.isMultiSelect()) {
            // A multi-select vote must name an answer, so a null one is logged and dropped before
            // anything is saved or queued.
            if (vote == null) {
                LOGGER.e("vote must not be null for multi-select vobes");
                return;
            }
            // MULTI SELECT - one vote record per chosen answer
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    VoteRecord voteRecord = Cache.getInstance().getVoteForUpdate(pid, aid, vote);
                    if (voteRecord == null) {
                        voteRecord = new VoteRecord();
                        voteRecord.setPid(pid);
                        voteRecord.setAid(aid);
                        voteRecord.setBid(vote);
                    }
                    // An existing record found for the same pid, aid and answer is reused, and its
                    // delete time is cleared so it counts again.
                    voteRecord.setDeletetime(null);
                    voteRecord.setLastupdate(votetime);
                    Cache.getInstance().saveVote(voteRecord);
                }
            });
        } else {
            // SINGLE SELECT - vote stored on the participant record
            final ParticipantRecord participant = Cache.getInstance().getParticipantForUpdate(pid, aid);
            // A missing participant is only logged. Unlike the null-vote case, execution falls
            // through and the vote command is still queued.
            if (participant == null) {
                LOGGER.e("could not find participant, pid=" + pid + ", aid=" + aid);
            } else {
                participant.setVote(vote);
                participant.setVotetime(votetime);
                DbUtils.doInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        Cache.getInstance().saveParticipant(participant);
                    }
                });
            }
        }

        // Both branches reach this point. For single-select polls, vote may be null here and is
        // passed to setParameter unchanged.
        CommandQueueItem commandQueueItem = new CommandQueueItem("vote");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("aid", aid);
        commandQueueItem.setParameter("vote", vote);

        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }
}
