/*
 * Creates the tutorial poll and its parts in the local cache in steps that share state. createPoll
 * picks the poll's pid and the user's aid. createSelfParticipant and createBubble attach their
 * records to that pid and aid, so they must run after createPoll on the same instance. updateUid
 * reads the pid from Settings instead, so any instance can call it later. The poll and the
 * participant are each saved in their own transaction; createBubble writes to the cache it is
 * given and opens no transaction.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;

import java.util.Date;

/**
 * Builds the tutorial poll locally, with no server commands: CreateTutorialPollWithSubObjectsTask
 * uploads it after registration. The poll's pid is kept in POLL_TUTORIAL_PID.
 */
public class CreatePollTutorial {

    private static final Logger LOGGER = Logger.getLogger(CreatePollTutorial.class);

    /**
     * Set by createPoll; before that call it is null, and records made by the other steps would
     * carry no pid.
     */
    private String pid;
    /**
     * The aid of the user's own participant, chosen with the poll so that the bubbles typed before
     * the participant exists already name it as their creator.
     */
    private String aid;

    /**
     * Returns the new pid. The poll is marked as not acknowledged by the server, and its creator
     * is whatever uid Settings holds at this moment.
     */
    public String createPoll(String title) {
        pid = IdUtils.generateGlobalID();
        aid = IdUtils.generateLocalID();

        final PollRecord poll = new PollRecord();
        poll.setPid(pid);
        poll.setTitle(title);
        poll.setCreated(new Date());
        poll.setCreatoruid(Settings.getInstance().getUid());
        poll.setServerAcknowledged(false);
        poll.setTutorialPoll(true);

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache.getInstance().savePoll(poll);
            }
        });
        // Saved so that updateUid can find the poll later, even from another instance of this
        // class.
        Settings.getInstance().save(Settings.SettingName.POLL_TUTORIAL_PID, pid);
        LOGGER.i("tutorial poll " + pid + " created");
        return pid;
    }

    /**
     * The name and uid are read from Settings now. If this uid equals the poll's creator uid,
     * updateUid later moves the participant to the new uid along with the poll.
     */
    public void createSelfParticipant() {
        final ParticipantRecord participant = new ParticipantRecord();
        participant.setPid(pid);
        participant.setAid(aid);
        participant.setName(Settings.getInstance().getName());
        participant.setFirstvisit(new Date());
        participant.setUid(Settings.getInstance().getUid());

        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache.getInstance().saveParticipant(participant);
            }
        });
    }

    /**
     * Uses the cache and time the caller passes in, so several bubbles can share one timestamp and
     * one transaction opened by the caller. Each bubble gets a fresh local bid and names the aid
     * from createPoll as its creator.
     */
    public void createBubble(Cache cache, Date now, String title, BubbleState state) {
        BubbleRecord bubble = new BubbleRecord();
        bubble.setPid(pid);
        bubble.setBid(IdUtils.generateLocalID());
        bubble.setTitle(title);
        bubble.setCreatoraid(aid);
        bubble.setCreated(now);
        bubble.setState(state);
        cache.saveBubble(bubble);
    }

    /**
     * After registration the tutorial poll and its participants still carry the uid they were
     * made with (e.g. the placeholder "onboarding"); they are moved to the new uid.
     */
    public void updateUid(final String uid) {
        final String tutorialPid = Settings.getInstance().getValue(Settings.SettingName.POLL_TUTORIAL_PID);
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance();
                // Read for update inside the transaction, so the reads and the writes below belong
                // to one unit of work.
                PollRecord poll = cache.getPollForUpdate(tutorialPid);
                if (poll == null) {
                    LOGGER.e("tutorial poll " + tutorialPid + " not found");
                    return;
                }
                // Only participants whose uid equals the poll's old creator uid are moved. For
                // example, with old uid "onboarding", a participant holding "onboarding" gets the
                // new uid and any other keeps its own. The poll is changed last because its old
                // uid is the key for this loop.
                String oldUid = poll.getCreatoruid();
                for (ParticipantRecord participant : cache.getParticipantsOfPollForUpdate(tutorialPid)) {
                    if (TextUtils.equals(oldUid, participant.getUid())) {
                        participant.setUid(uid);
                        cache.saveParticipant(participant);
                    }
                }
                poll.setCreatoruid(uid);
                cache.savePoll(poll);
            }
        });
    }
}
