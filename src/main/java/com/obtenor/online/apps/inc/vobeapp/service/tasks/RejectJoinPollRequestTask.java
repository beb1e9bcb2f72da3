/*
 * Rejects a user's request to join a poll. The local join request record for the pid and uid is
 * deleted in a transaction, then a "rejectJoinPollRequest" command with both ids is queued.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.JoinPollRequestRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class RejectJoinPollRequestTask extends Task {

    private final String pid;
    private final String uid;

    public RejectJoinPollRequestTask(Context context, String pid, String uid) {
        super(context);
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public void execute() {

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                JoinPollRequestRecord joinPollRequestRecord = JoinPollRequestRecord.findByPidAndUid(pid, uid);
                if (joinPollRequestRecord != null) {
                    joinPollRequestRecord.delete();
                }
            }
        });

        // The command is queued whether or not a local record was found, so the server is told
        // even when the local copy is already gone.
        CommandQueueItem commandQueueItem = new CommandQueueItem("rejectJoinPollRequest");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("uid", uid);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

    }

}
