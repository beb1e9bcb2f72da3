/*
 * Command item for creating a poll. Its pid travels both in the parameter map and as a separate
 * intent extra. Once the server has processed the command, onProcessed marks the cached poll as
 * acknowledged by the server.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class CreatePollItem extends CommandQueueItem {
    private static final Logger LOGGER = Logger.getLogger(CreatePollItem.class);

    private String pid;

    /**
     * Needed by the reflective rebuild in CommandQueueItem.createFromIntent. pid is then filled in
     * by readFromIntent.
     */
    public CreatePollItem() {
        super("createPoll");
    }

    public CreatePollItem(String pid) {
        super("createPoll");
        this.pid = pid;

        // Also placed in the parameters so the command sent to the server includes the pid.
        setParameter("pid", pid);
    }

    @Override
    public void onProcessed(ApiResponse response) {
        super.onProcessed(response);
        LOGGER.i("onProcessed: pid=" + pid);
        // Loading, fetching for update, flagging and saving run in one transaction, so the
        // acknowledged flag is written together with the reloaded poll.
        DbUtils.doInTransaction(new Runnable() {

            @Override
            public void run() {
                Cache.getInstance().loadPoll(pid);
                PollRecord poll = Cache.getInstance().getPollForUpdate(pid);
                poll.setServerAcknowledged(true);
                Cache.getInstance().savePoll(poll);
            }
        });
    }

    @Override
    public void writeToIntent(Intent intent) {
        super.writeToIntent(intent);
        // pid is kept as its own extra next to the JSON parameters so the field is restored after
        // the intent round trip.
        intent.putExtra("pid", pid);
    }

    @Override
    public void readFromIntent(Intent intent) {
        super.readFromIntent(intent);
        pid = intent.getStringExtra("pid");
    }
}
