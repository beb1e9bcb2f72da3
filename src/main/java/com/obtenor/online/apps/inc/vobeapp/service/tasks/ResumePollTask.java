/*
 * Resumes a poll. In one transaction it clears the terminated-and-waiting flag, undoes a full
 * settings lock, removes the deadline and decided state, and clears each bubble's result. It then
 * queues a "resumePoll" command and announces "poll_updated" locally. When the lock was undone, it
 * also queues an "updatePoll" command with the restored flags, after the resume command.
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
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

public class ResumePollTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(ResumePollTask.class);

    private String pid;

    public ResumePollTask(Context context, String pid) {
        super(context);
        this.pid = pid;
    }

    @Override
    public void execute() {

        // A one-element array, because the anonymous Runnable cannot assign a local; it stays null
        // unless the lock is undone inside the transaction.
        final Integer[] lastFlags = new Integer[] { null };

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();
                PollRecord poll = cache.getPollForUpdate(pid);
                // A missing poll leaves storage untouched, but the resume command and the local
                // broadcast below are still issued.
                if (poll != null) {
                    poll.setFlagTerminatedAndWaitingForCreator(false);

                    // The lock is undone only when every lock settings flag is set; a partial set
                    // is left as it is, and no updatePoll is sent.
                    if (poll.getCurrentLockSettingsFlags() == PollRecord.getAllLockSettingsFlags()) {
                        poll.setLockSettings(false);
                        poll.setFlags(poll.getLastLockSettingsFlags(), true);
                        lastFlags[0] = PollUtils.convertPollRecordFlagsToApi(poll);
                    }

                    poll.setDeadline(null);
                    poll.setDeadlineStarted(null);
                    poll.setDecided(false);
                    cache.savePoll(poll);

                    for (BubbleRecord bubble : cache.getBubblesOfPollForUpdate(pid)) {
                        bubble.setResult(false);
                        cache.saveBubble(bubble);
                    }
                }
            }
        });

        CommandQueueItem commandQueueItem = new CommandQueueItem("resumePoll");
        commandQueueItem.setParameter("pid", pid);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

        if(lastFlags[0] != null) {
            CommandQueueItem commandQueueItem2 = new CommandQueueItem("updatePoll");
            commandQueueItem2.setParameter("pid", pid);
            // Only the bits in mask 0x67 are sent, so flags 0x4F go out as 0x47.
            commandQueueItem2.setParameter("flags", lastFlags[0] & 0x67);
            UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem2);
        }

        sendLocalBroadcast(createLocalBroadcast("poll_updated").putExtra("pid", pid));
    }
}
