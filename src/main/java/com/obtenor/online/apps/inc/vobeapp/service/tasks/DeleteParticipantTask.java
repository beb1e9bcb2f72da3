/*
 * Removes a participant from a poll and queues a "deleteParticipant" command for the server. The
 * participant is identified by aid, or by looking up the aid from the uid when no aid is given.
 * When the removed uid is the current user's, the whole poll is first deleted locally through
 * ModelUpdate and EventUpdate, and their counters and broadcasts are updated.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.logic.EventUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.HashSet;
import java.util.Set;

/*
removes a participant from a poll
 */
public class DeleteParticipantTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(DeleteParticipantTask.class);

    private final String pid;
    private final String aid;
    private final String uid;

    public DeleteParticipantTask(Context context, String pid, String aid, String uid) {
        super(context);
        this.pid = pid;
        this.aid = aid;
        this.uid = uid;
    }

    @Override
    public void execute() {
        // A given aid wins; a null aid is resolved from pid and uid, so the command can be built
        // from either identifier.
        String aidToDelete = (aid != null) ? aid : Cache.getInstance().getParticipantAidByUid(pid, this.uid);

        // if this participant is the current user --> exit poll immediately
        if (Settings.getInstance().getUid().equals(this.uid)) {
            // The local exit runs only when uid equals the current user's uid, so a call made with
            // just an aid never takes this path, even for the current user.
            try {
                ModelUpdate modelUpdate = new ModelUpdate();
                EventUpdate eventUpdate = new EventUpdate();

                // delete the poll from Cache
                Set<String> pollIdsToDelete = new HashSet<>();
                pollIdsToDelete.add(this.pid);
                modelUpdate.deletePolls(pollIdsToDelete);
                eventUpdate.integratePollDeletions(pollIdsToDelete);

                // update counters and send broadcasts
                eventUpdate.onUpdatedCounters();
                modelUpdate.sendBroadcasts();
                eventUpdate.sendBroadcasts();

            }
            catch (Exception ex) {
                // A failed local deletion is only logged; the deleteParticipant command below is
                // still enqueued.
                LOGGER.e("error while deleting poll " + this.pid, ex);
            }
        }

        // add command queue item
        CommandQueueItem commandQueueItem = new CommandQueueItem("deleteParticipant");
        commandQueueItem.setParameter("pid", this.pid);
        commandQueueItem.setParameter("aid", aidToDelete);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
