/*
 * Marks a poll as decided with a chosen set of result bubbles, both locally and on the server. In
 * one transaction the poll record gets its decided flag and each of the poll's bubbles gets a
 * result flag. The "decidePoll" command with the pid and the bid list is then queued.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.List;

/*
decides a poll with the given result bubbles
 */
public class DecidePollTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(DecidePollTask.class);

    private String pid;
    private List<String> bids;

    public DecidePollTask(Context context, String pid, List<String> bids) {
        super(context);
        this.pid = pid;
        this.bids = bids;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();

                // store isDecided in poll record
                PollRecord pollRecord = cache.getPollForUpdate(pid);
                // The terminated-and-waiting-for-creator flag is cleared only when the poll was
                // not already decided before this call.
                if (!pollRecord.isDecided()) {
                    pollRecord.setFlagTerminatedAndWaitingForCreator(false);
                }
                // An empty bid list leaves the poll undecided, while a list such as ["b1"] marks
                // it decided.
                pollRecord.setDecided(!bids.isEmpty());
                cache.savePoll(pollRecord);

                // store bubble results in bubble records
                List<BubbleRecord> bubbleRecords = cache.getBubblesOfPollForUpdate(pid);
                for (BubbleRecord bubbleRecord : bubbleRecords) {
                    String bid = bubbleRecord.getBid();
                    // Every bubble of the poll is rewritten: with bids ["b1"], bubble b1 gets
                    // result true and all others false, so earlier results are overwritten.
                    bubbleRecord.setResult(bids.contains(bid));
                    cache.saveBubble(bubbleRecord);
                }
            }
        });

        // enqueue commands
        CommandQueueItem commandQueueItem = new CommandQueueItem("decidePoll");
        commandQueueItem.setParameter("pid", pid);
        commandQueueItem.setParameter("bids", bids);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
