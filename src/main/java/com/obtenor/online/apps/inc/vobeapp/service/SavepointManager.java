/*
 * Snapshots where a poll's bubbles and participants currently sit and hands that snapshot to a
 * background writer. makeSavepoint reads from Cache, packs the entries into a Savepoint and starts
 * SavepointService with it. The service passes the restored Savepoint back through addToQueue, and
 * the SavepointThread started by the constructor takes it out with pollQueue. The queue is shared
 * by the service callback and that single thread, so savepoints are written one at a time in queue
 * order.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SavepointManager {
    private static final Logger LOGGER = Logger.getLogger(SavepointManager.class);
    private static final SavepointManager INSTANCE = new SavepointManager();
    public static SavepointManager getInstance() {
        return INSTANCE;
    }

    private final LinkedBlockingQueue<Savepoint> queue = new LinkedBlockingQueue<Savepoint>();
    private final SavepointThread thread;

    private SavepointManager() {
        // The thread calls getInstance, which waits until this class has finished initializing, so
        // it never sees INSTANCE unset.
        thread = new SavepointThread();
        thread.start();
    }

    public void makeSavepoint(Context context, String pid) {
        PollRecord poll = Cache.getInstance().getPoll(pid); // local copy is ok
        // A poll absent from Cache, or one without state, produces no savepoint and no service
        // start.
        if (poll == null || poll.getState() == null) {
            return;
        }
        Savepoint savepoint = new Savepoint();
        savepoint.setPid(poll.getPid());

        List<BubbleRecord> bubblesList = Cache.getInstance().getUndeletedBubblesOfPoll(poll.getPid());
        for (BubbleRecord bubble : bubblesList) {
            if (bubble.getState() == null) {
                continue;
            }
            SavepointEntry entry = new SavepointEntry();
            Vec2 pos = bubble.getState().getPos();
            entry.setType("bid");
            entry.setId(bubble.getBid());
            // The cast truncates toward zero, so x 12.9 is stored as 12 and -3.7 as -3.
            entry.setX((int) pos.x);
            entry.setY((int) pos.y);
            entry.setTitleOffset((int)bubble.getState().getCurrentTitleOffset());
            savepoint.addEntry(entry);
        }
        List<ParticipantRecord> participantsList = Cache.getInstance().getParticipantsOfPoll(poll.getPid()); // local copy is ok
        for (ParticipantRecord participant : participantsList) {
            // Each state adds its own entry with the same aid; SavepointThread applies entries in
            // order, so the last state's position is the one stored for that participant.
            for (ParticipantState state : participant.getStates()) {
                SavepointEntry entry = new SavepointEntry();
                Vec2 pos = state.getPos();
                entry.setType("aid");
                entry.setId(participant.getAid());
                entry.setX((int) pos.x);
                entry.setY((int) pos.y);
                savepoint.addEntry(entry);
            }
        }

        Intent intent = new Intent(context, SavepointService.class);
        savepoint.writeToIntent(intent);
        LOGGER.i("startService for savepoint with " + savepoint.getEntries().size() + " entries, pid=" + savepoint.getPid());
        context.startService(intent);
    }

    void addToQueue(Savepoint savepoint) {
        queue.add(savepoint);
    }
    Savepoint pollQueue() {
        Savepoint savepoint = null;
        try {
            // Waits at most one second and returns null on timeout or interrupt; SavepointThread
            // then simply polls again.
            savepoint = queue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        return savepoint;
    }
}
