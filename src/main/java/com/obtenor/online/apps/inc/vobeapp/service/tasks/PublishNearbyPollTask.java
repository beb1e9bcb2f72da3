/*
 * Stores a poll's location, confirmation and restriction settings locally in one transaction, then
 * queues a "publishNearbyPoll" command for the same poll. The command leaves out values that are
 * null, so the server receives only what was supplied.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class PublishNearbyPollTask extends Task {

    private final String pid;
    private final Double longitude;
    private final Double latitude;
    private final Boolean withConfirm;
    private final String restriction;

    public PublishNearbyPollTask(Context context, String pid, Double longitude, Double latitude,
                               Boolean withConfirm, String restriction) {
        super(context);
        this.pid = pid;
        this.longitude = longitude;
        this.latitude = latitude;
        this.withConfirm = withConfirm;
        this.restriction = restriction;
    }

    @Override
    public void execute() {

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {

                Cache cache = Cache.getInstance();
                PollRecord pollRecord = cache.getPollForUpdate(pid);

                // Coordinates are stored when either one is given, so a single non-null value is
                // saved next to a null; the command below needs both.
                if (latitude != null || longitude != null) {
                    pollRecord.setLatitude(latitude);
                    pollRecord.setLongitude(longitude);

                }

                // A null withConfirm is stored as false, while restriction is stored as given, so
                // a null restriction clears it locally.
                pollRecord.setWithConfirm(withConfirm != null && withConfirm);
                pollRecord.setRestriction(restriction);

                cache.savePoll(pollRecord);

            }
        });

        CommandQueueItem commandQueueItem = new CommandQueueItem("publishNearbyPoll");
        commandQueueItem.setParameter("pid", pid);

        if(latitude != null && longitude != null) {
            commandQueueItem.setParameter("longitude", longitude);
            commandQueueItem.setParameter("latitude", latitude);

        }

        // Unlike the local write, a null withConfirm is not sent as false but left out of the
        // command.
        if (withConfirm != null) {
            commandQueueItem.setParameter("withconfirm", withConfirm);
        }

        if (restriction != null) {
            commandQueueItem.setParameter("restriction", restriction);
        }

        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

    }
}
