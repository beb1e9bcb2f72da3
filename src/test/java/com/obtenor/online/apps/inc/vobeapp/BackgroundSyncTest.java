/*
 * Checks that a sync runs both ways between this app and a second client on the same server. The
 * other phone creates a poll, two bubbles and a participant for this app's user. The test waits
 * for them to reach Cache and the database, then queues a VoteTask and a SendMessageTask and polls
 * the other phone until both show up. Last, it waits for the server's fed time to come back into
 * the app's stored message.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.list;
import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SendMessageTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.VoteTask;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Background sync and command delivery: another user's poll reaches the app's database and Cache through the
 * app's UpdateAndExecuteThread, and the app's vote and chat message reach that user's next update.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    @Test
    public void pollFromAnotherPhoneComesInAndVoteAndMessageGoOut() throws Exception {
        Device device = new Device();
        // Registering before launch means the app starts already signed up, so its
        // UpdateAndExecuteThread can sync at once.
        device.registerUser("Ann", "+4915111111111");
        device.launch();
        String ann = Settings.getInstance().getUid();
        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+4915122222222");

        // The poll id comes from the app's own generator, so it has the form the app expects.
        String pid = IdUtils.generateGlobalID();
        // One batch of commands. Adding this app's user as a participant is what lets the poll
        // reach the app, and the user is invited by the creator's aid.
        bob.execute(map("cmd", "createPoll", "pid", pid, "title", "Lunch?", "color", "4", "bgimage", "bg_3",
                        "creatorParticipantAid", "bobAid01", "flags", 0),
                map("cmd", "createParticipant", "pid", pid, "aid", "bobAid01", "uid", bob.uid, "name", "Bob"),
                map("cmd", "createBubble", "pid", pid, "bid", "pizza001", "title", "Pizza"),
                map("cmd", "createBubble", "pid", pid, "bid", "sushi001", "title", "Sushi"),
                map("cmd", "createParticipant", "pid", pid, "aid", "annAid01", "uid", ann, "name", "Ann"));

        Cache cache = Cache.getInstance();
        // The wait also covers the creator's user record, which the name check below needs.
        device.waitFor("Bob's poll", () -> cache.getPoll(pid) != null && cache.getUser(bob.uid) != null);
        assertEquals(2, cache.getUndeletedBubblesOfPoll(pid).size());
        PollRecord poll = cache.getPoll(pid);
        assertEquals("Lunch?", poll.getTitle());
        assertEquals(bob.uid, poll.getCreatoruid());
        // A poll that arrives from another user is flagged as new.
        assertTrue(poll.isNewpoll());
        assertEquals("Bob", cache.getUser(bob.uid).getName());
        // Exactly one database row shows that repeated updates did not store the poll twice.
        assertEquals(1, PollRecord.count(PollRecord.class, "pid = ?", new String[] { pid }));
        ParticipantRecord me = cache.getParticipant(pid, "annAid01");
        assertEquals(ann, me.getUid());
        // The inviter is the creator's participant, named in createPoll.
        assertEquals("bobAid01", me.getInviteraid());

        Context context = RuntimeEnvironment.getApplication();
        TaskQueueManager.getInstance().addToQueue(new VoteTask(context, pid, me.getAid(), "sushi001"));
        MessageRecord message = new MessageRecord();
        message.setMid(IdUtils.generateLocalID());
        message.setIncoming(false);
        Date now = new Date();
        message.setSent(now);
        message.setFed(now);
        message.setPartner(ann);
        message.setPid(pid);
        message.setMsg("Sushi, please");
        TaskQueueManager.getInstance().addToQueue(new SendMessageTask(context, message));

        // Bob's phone polls as it would; the vote and the message may come in different updates
        List<Map<String, Object>> feed = new ArrayList<>();
        // A one-element array, because the lambda can only capture effectively final locals. It
        // keeps the first vote found, so a later update without that poll does not clear it.
        String[] vote = new String[1];
        device.waitFor("Ann's vote and message at Bob's", () -> {
            try {
                // execute with no commands only fetches an update; feed items from every round are
                // added to feed.
                Map<String, Object> update = bob.execute();
                feed.addAll(list(update, "feed"));
                vote[0] = vote[0] != null ? vote[0] : annVote(update, pid);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return !feed.isEmpty() && vote[0] != null;
        });
        assertEquals("sushi001", vote[0]);
        Map<String, Object> item = feed.get(0);
        assertEquals("msg", item.get("type"));
        assertEquals(ann, item.get("from"));
        assertEquals(pid, item.get("pid"));
        assertEquals("Sushi, please", item.get("msg"));
        // The sent time is the one the app set, kept to the millisecond.
        assertEquals(now.getTime(), ((Number) item.get("sent")).longValue());
        // the server's fed time came back to the app's own record
        Date fed = new Date(((Number) item.get("fed")).longValue());
        // The app only learns the fed time through its own later update, hence the wait on the
        // stored record.
        device.waitFor("the fed time", () -> fed.equals(MessageCache.getInstance().findForUpdateByMid(message.getMid()).getFed()));
        assertFalse(MessageCache.getInstance().findForUpdateByMid(message.getMid()).isIncoming());
    }

    /**
     * Returns the vote of participant annAid01 in poll pid, or null when this update carries no
     * such poll or participant.
     */
    private static String annVote(Map<String, Object> update, String pid) {
        for (Map<String, Object> poll : list(update, "polls")) {
            if (pid.equals(poll.get("pid"))) {
                for (Map<String, Object> participant : list(poll, "participants")) {
                    if ("annAid01".equals(participant.get("aid"))) {
                        return (String) participant.get("vote");
                    }
                }
            }
        }
        return null;
    }
}
