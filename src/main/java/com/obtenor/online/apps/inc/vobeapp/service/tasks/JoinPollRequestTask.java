/*
 * Records locally that the user asked to join a poll, then queues a "joinPollRequest" command with
 * the poll id and name. Inside one transaction, the cached poll gets a new last event, a
 * serialized waiting-for-confirmation event naming the poll creator, and its waiting flag. A
 * "poll_updated" broadcast lets views refresh, and the command is queued only after the
 * transaction block.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.Date;

public class JoinPollRequestTask extends Task {
    private final String pid;
    private final String name;

    public JoinPollRequestTask(Context context, String pid, String name) {
        super(context);
        this.pid = pid;
        this.name = name;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                final Cache cache = Cache.getInstance();
                PollRecord poll = cache.getPollForUpdate(pid);
                // One timestamp feeds both lastevent and the serialized event, so the two always
                // match.
                Date eventTimestamp = new Date();
                poll.setLastevent(eventTimestamp);
                poll.setLasteventdesc(EventFactory.serializeEvent(
                        EventFactory.createEvent_WaitingForConfirmation(
                                eventTimestamp,
                                poll.getCreatoruid())));
                poll.setWaitingForConfirmation(true);
                cache.savePoll(poll);
                // Sent from inside the transaction block, after the poll is saved.
                Intent intent = Task.createLocalBroadcast("poll_updated").putExtra("pid", pid);
                sendLocalBroadcast(intent);
            }
        });

        // The name travels only in this command and is not stored on the local poll.
        CommandQueueItem command = new CommandQueueItem("joinPollRequest");
        command.setParameter("pid", pid);
        command.setParameter("name", name);
        UpdateAndExecuteManager.getInstance().addToService(context, command);
    }
}
