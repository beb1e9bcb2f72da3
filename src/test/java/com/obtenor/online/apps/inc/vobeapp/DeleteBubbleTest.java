package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;

/** J33: a double tap deletes a bubble nobody votes for; a bubble with a vote stays. */
@RunWith(RobolectricTestRunner.class)
public class DeleteBubbleTest {

    @Test
    public void deleteBubble() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Drinks", 0, "Tea", "Coffee");
        bob.execute(map("cmd", "vote", "pid", "pid-Drinks", "aid", "bob", "vote", "Coffee"));
        screen.device.waitFor("Bob's vote", () -> "Coffee".equals(bob(screen).getVote()));

        screen.doubleTap(screen.rim(screen.bubble("Tea")));
        screen.doubleTap(screen.rim(screen.bubble("Coffee")));

        assertNull(screen.bubble("Tea"));
        assertNotNull(screen.bubble("Coffee"));
        screen.seenBy(bob, "Tea deleted", poll -> {
            for (Map<String, Object> bubble : OtherPhone.list(poll, "bubbles")) {
                if (bubble.get("bid").equals("Tea")) {
                    return bubble.get("deletetime") != null;
                }
            }
            return true;
        });
    }

    private static com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord bob(PollScreen screen) {
        for (com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord participant
                : com.obtenor.online.apps.inc.vobeapp.service.cache.Cache.getInstance().getParticipantsOfPoll("pid-Drinks")) {
            if ("bob".equals(participant.getAid())) {
                return participant;
            }
        }
        return null;
    }
}
