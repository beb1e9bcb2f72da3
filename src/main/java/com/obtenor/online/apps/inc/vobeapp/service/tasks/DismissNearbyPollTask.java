/*
 * Hides a poll locally by setting its deleted flag in the cache inside a transaction, then
 * announces it with a "poll_deleted" local broadcast carrying the pid; no server command is
 * queued.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class DismissNearbyPollTask extends Task {
    private final String pid;

    public DismissNearbyPollTask(Context context, String pid) {
        super(context);
        this.pid = pid;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();
                PollRecord poll = cache.getPollForUpdate(pid);
                // An unknown pid does nothing, and no broadcast is sent.
                if (poll != null) {
                    poll.setDeleted(true);
                    cache.savePoll(poll);
                    sendLocalBroadcast(Task.createLocalBroadcast("poll_deleted").putExtra("pid", pid));
                }
            }
        });
    }
}
