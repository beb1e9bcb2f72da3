package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Multi-select voting: each drag from the bench adds a vote; a ball dragged off its bubble withdraws that vote. */
@RunWith(RobolectricTestRunner.class)
public class MultiVoteTest {

    @Test
    public void voteTwiceWithdrawOne() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Weekend", 0x40, "Hike", "Swim", "Read");

        screen.drag(screen.atMe(null), screen.at(screen.bubble("Hike")));
        screen.drag(screen.atMe(null), screen.at(screen.bubble("Swim")));
        screen.seenBy(bob, "two votes", poll -> votes(poll).equals(set("Hike", "Swim")));
        // a second vote for the same bubble is not counted
        screen.drag(screen.atMe(null), screen.at(screen.bubble("Hike")));
        assertEquals(set("Hike", "Swim"), mine(screen));

        // the Hike ball moved to Read: that vote changes
        screen.drag(screen.atMe("Hike"), screen.at(screen.bubble("Read")));
        screen.seenBy(bob, "the changed vote", poll -> votes(poll).equals(set("Read", "Swim")));

        screen.drag(screen.atMe("Swim"), screen.freeSpot());
        screen.seenBy(bob, "the vote withdrawn", poll -> votes(poll).equals(set("Read")));
        assertEquals(set("Read"), mine(screen));
    }

    private static Set<String> set(String... bids) {
        return new TreeSet<>(Arrays.asList(bids));
    }

    /** The user's votes that stand, in the app's rows. */
    private static Set<String> mine(PollScreen screen) {
        Set<String> bids = new TreeSet<>();
        for (VoteRecord vote : Cache.getInstance().getVotesOfPoll(screen.poll().getPid())) {
            if (vote.getDeletetime() == null) {
                bids.add(vote.getBid());
            }
        }
        return bids;
    }

    /** Ann's votes that stand, as the other user gets them. */
    static Set<String> votes(Map<String, Object> poll) {
        Set<String> bids = new TreeSet<>();
        for (Map<String, Object> vote : OtherPhone.list(poll, "votes")) {
            if ("ann".equals(vote.get("aid")) && vote.get("deletetime") == null) {
                bids.add((String) vote.get("bid"));
            }
        }
        return bids;
    }
}
