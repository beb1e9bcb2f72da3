/*
 * Removes nearby polls whose deadline has passed from the local cache, all inside one database
 * transaction. For each removed poll, a "poll_deleted" local broadcast carrying its pid is queued.
 * The poll creator's user record is also deleted when it has no last-update time. Broadcasts are
 * collected in a list and sent only after the loop has handled every poll.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CleanUpNearbyPollsTask extends Task {

    public CleanUpNearbyPollsTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();
                List<Intent> broadcastList = new ArrayList<>();
                for (PollRecord pollRecord : cache.getAllPolls(false, false, false)) {
                    if (pollRecord.isNearbyPoll()) {
                        Date now = new Date();
                        // A poll is kept when it has no deadline or when the current time is not
                        // strictly after it, so with a deadline of 10:00 and now exactly 10:00 the
                        // poll stays.
                        if (pollRecord.getDeadline() == null || !now.after(pollRecord.getDeadline())) {
                            continue;
                        }
                        String creatoruid = pollRecord.getCreatoruid();
                        cache.deletePollWithSubObjects(pollRecord.getPid());
                        broadcastList.add(createLocalBroadcast("poll_deleted").putExtra("pid", pollRecord.getPid()));
                        UserRecord userRecord = cache.getUserForUpdate(creatoruid);
                        // Only a creator record with a null last-update time is removed; any
                        // creator with a last-update time survives the cleanup.
                        if (userRecord != null && userRecord.getLastupdate() == null) {
                            cache.deleteUser(userRecord);
                        }
                    }
                }
                for (Intent broadcast : broadcastList) {
                    sendLocalBroadcast(broadcast);
                }
            }
        });
    }

}
