/*
 * Deletes one bubble of a poll from the local cache in a transaction and then queues a
 * "deleteBubble" command with the same pid and bid. The local deletion finishes before the command
 * is enqueued.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/*
deletes a bubble locally and enqueues the deleteBubble command
 */
public class DeleteBubbleTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(DeleteBubbleTask.class);

    private String pid;
    private String bid;

    public DeleteBubbleTask(Context context, String pid, String bid) {
        super(context);
        this.pid = pid;
        this.bid = bid;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // delete from database
                BubbleRecord bubbleRecord = Cache.getInstance().getBubbleForUpdate(pid, bid);
                // The record is fetched by pid and bid and passed straight to deleteBubble. The
                // command below uses the given ids, not values read from this record.
                Cache.getInstance().deleteBubble(bubbleRecord);
            }
        });

        // add command queue item
        CommandQueueItem commandQueueItem = new CommandQueueItem("deleteBubble");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("bid", bid);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
