/*
 * Checks that a double tap on a bubble's rim deletes it only when it has no votes. Bob's poll is
 * built with two bubbles, and Bob votes for one of them. Double tapping both leaves only the voted
 * one locally. Bob's copy must then show the other as deleted.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A double tap deletes a bubble nobody votes for; a bubble with a vote stays. */
@RunWith(RobolectricTestRunner.class)
public class DeleteBubbleTest {

    @Test
    public void deleteBubble() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Drinks", 0, "Tea", "Coffee");
        // The vote names the bubble "Coffee", the same string later matched as a bid, so here
        // bubbles are addressed by their titles.
        bob.execute(map("cmd", "vote", "pid", "pid-Drinks", "aid", "bob", "vote", "Coffee"));
        screen.device.waitFor("Bob's vote", () -> screen.bubble("Coffee").getState() != null
                && screen.bubble("Coffee").getState().getVotes() == 1);

        screen.doubleTap(screen.rim(screen.bubble("Tea")));
        screen.doubleTap(screen.rim(screen.bubble("Coffee")));

        assertNull(screen.bubble("Tea"));
        // Coffee stays because Bob's vote was counted before the double tap.
        assertNotNull(screen.bubble("Coffee"));
        // The check passes if Tea carries a deletetime or is missing from Bob's list altogether.
        screen.seenBy(bob, "Tea deleted", poll -> {
            for (Map<String, Object> bubble : OtherPhone.list(poll, "bubbles")) {
                if (bubble.get("bid").equals("Tea")) {
                    return bubble.get("deletetime") != null;
                }
            }
            return true;
        });
    }
}
