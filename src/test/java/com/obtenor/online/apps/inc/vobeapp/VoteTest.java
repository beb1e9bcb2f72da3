/*
 * Ann drags her ball from a vobe created by Bob onto Pasta, then onto Sushi, then to a free spot.
 * After each drag her local vote is asserted at once. Then the test waits until her participant
 * entry on Bob's phone shows the same vote.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Single-select voting: the user drags their ball onto a bubble to vote, onto another to change, off to withdraw. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    @Test
    public void voteChangeWithdraw() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Dinner", 0, "Pasta", "Sushi");
        screen.drag(screen.atMe(null), screen.at(screen.bubble("Pasta")));
        assertEquals("Pasta", screen.me().getVote());
        screen.seenBy(bob, "the vote", poll -> "Pasta".equals(ann(poll).get("vote")));
        // After the vote the ball rests on the bubble: its x may differ from Pasta's x by at most
        // 40.
        assertEquals(screen.bubble("Pasta").getState().getPos().x, screen.myBall("Pasta").getPos().x, 40f);

        // The drag starts where the last drop left the ball, given by the bubble it was dropped
        // on; that was null before the first vote.
        screen.drag(screen.atMe("Pasta"), screen.at(screen.bubble("Sushi")));
        assertEquals("Sushi", screen.me().getVote());
        screen.seenBy(bob, "the changed vote", poll -> "Sushi".equals(ann(poll).get("vote")));

        // dropped off every bubble
        screen.drag(screen.atMe("Sushi"), screen.freeSpot());
        assertNull(screen.me().getVote());
        screen.seenBy(bob, "the vote withdrawn", poll -> ann(poll).get("vote") == null);
    }

    /**
     * Finds Ann's entry by the aid "ann" in the participants of the poll map from Bob's phone. A
     * missing vote key and a null vote both read as null in the last check.
     */
    static Map<String, Object> ann(Map<String, Object> poll) {
        for (Map<String, Object> participant : OtherPhone.list(poll, "participants")) {
            if ("ann".equals(participant.get("aid"))) {
                return participant;
            }
        }
        // Throwing instead of returning null makes a missing participant fail plainly rather than
        // as a NullPointerException inside the seenBy check.
        throw new AssertionError("Ann is not in the vobe");
    }
}
