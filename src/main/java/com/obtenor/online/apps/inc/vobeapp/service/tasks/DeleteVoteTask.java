/*
 * Marks a cached vote as deleted, then queues a "deleteVote" command with the same pid, aid and
 * bid for the update-and-execute manager. The local change runs inside a database transaction and
 * comes before the command is queued, so the cache shows the deletion before the command runs.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;

public class DeleteVoteTask extends Task {
    private static final Logger LOGGER = Logger.getLogger(DeleteVoteTask.class);

    private String pid;
    private String aid;
    private String bid;
    /**
     * Set when the task is built, not when execute runs, so a task that waits in a queue still
     * stamps the time deletion was requested.
     */
    private Date deletetime;

    public DeleteVoteTask(Context context, String pid, String aid, String bid) {
        super(context);
        this.pid = pid;
        this.aid = aid;
        this.bid = bid;
        deletetime = new Date();
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                VoteRecord vote = Cache.getInstance().getVoteForUpdate(pid, aid, bid);
                // A missing record is only logged; the command below is still queued.
                if (vote == null) {
                    LOGGER.e("vote record not found, pid=" + pid + ", aid=" + aid + ", bid=" + bid);
                }
                else {
                    vote.setDeletetime(deletetime);
                    // lastupdate gets the same instant as deletetime.
                    vote.setLastupdate(deletetime);
                    Cache.getInstance().saveVote(vote);
                }
            }
        });
        // Queued outside the transaction, whether or not the local record was found.
        CommandQueueItem command = new CommandQueueItem("deleteVote");
        command.setParameter("pid", pid);
        command.setParameter("aid", aid);
        command.setParameter("bid", bid);
        UpdateAndExecuteManager.getInstance().addToService(context, command);
    }
}
