/*
 * Runs forever as the single consumer of SavepointManager's queue, writing each savepoint into the
 * cached poll, bubble and participant records. Each write runs inside DbUtils.doInTransaction, and
 * afterwards the savepoint's service start is stopped whatever the outcome.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;
import java.util.List;

public class SavepointThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(SavepointThread.class);

    public SavepointThread() {
        super("SavepointThread");
    }

    @Override
    public void run() {
        LOGGER.i("SavepointThread running");

        while(true) {
            final Savepoint savepoint = SavepointManager.getInstance().pollQueue();
            // pollQueue returns null after a one-second timeout, so an idle thread wakes about
            // once per second.
            if (savepoint == null) {
                continue;
            }
            try {
                DbUtils.doInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from writeSavepoint are logged here and do not reach
                        // doInTransaction.
                        try {
                            writeSavepoint(savepoint);
                        } catch (Exception e) {
                            LOGGER.e("failed to write savepoint", e);
                        }
                    }
                });
            } finally {
                // Placed in finally so the SavepointService start is released even if
                // doInTransaction itself throws.
                savepoint.stopService();
            }
        }
    }

    private void writeSavepoint(Savepoint savepoint) {
        Cache cache = Cache.getInstance();

        String pid = savepoint.getPid();

        // If the poll is not cached yet, it is loaded and then fetched again for update.
        PollRecord poll = cache.getPollForUpdate(pid);
        if (poll == null) {
            cache.loadPoll(pid);
            poll = cache.getPollForUpdate(pid);
        }
        // touch lastvisit
        poll.setLastvisit(new Date());
        // lastvisit is set to now and saved before any positions, on every savepoint, including
        // one with zero entries.
        cache.savePoll(poll);

        // Runs before the two lists below are fetched, so that the bubble and participant records
        // of the poll are loaded first.
        cache.ensureSubObjectsAreLoaded(pid);

        List<BubbleRecord> bubblesList = cache.getBubblesOfPollForUpdate(pid);
        List<ParticipantRecord> participantsList = cache.getParticipantsOfPollForUpdate(pid);
        // Each entry is matched by id against the lists, and only the first matching record is
        // updated and saved; entries with no match or an unknown type change nothing.
        for (SavepointEntry entry : savepoint.getEntries()) {
            if ("bid".equals(entry.getType())) {
                String bid = entry.getId();
                for (BubbleRecord bubble : bubblesList) {
                    if (!bubble.getBid().equals(bid)) {
                        continue;
                    }
                    bubble.setLastx(entry.getX());
                    bubble.setLasty(entry.getY());
                    bubble.setLasttitleoffset(entry.getTitleOffset());
                    cache.saveBubble(bubble);
                    // break bubble loop
                    break;
                }
            } else if ("aid".equals(entry.getType())) {
                String aid = entry.getId();
                for (ParticipantRecord participant : participantsList) {
                    if (!participant.getAid().equals(aid)) {
                        continue;
                    }
                    participant.setLastx(entry.getX());
                    participant.setLasty(entry.getY());
                    cache.saveParticipant(participant);
                    // break participant loop
                    break;
                }
            }
        }
    }
}
