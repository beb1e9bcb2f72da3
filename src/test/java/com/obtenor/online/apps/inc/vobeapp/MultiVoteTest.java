package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** J32 (multi-select): each drag from the bench adds a vote; a ball dragged off its bubble withdraws that vote. */
@RunWith(RobolectricTestRunner.class)
public class MultiVoteTest {

    @Test
    public void voteTwiceWithdrawOne() throws Exception {
        PollScreen screen = new PollScreen();
        OtherPhone bob = screen.othersVobe("Weekend", 0x40, "Hike", "Swim", "Read");

        screen.drag(screen.atMe(null), screen.at(screen.bubble("Hike")));
        screen.drag(screen.atMe(null), screen.at(screen.bubble("Swim")));
        screen.seenBy(bob, "two votes", poll -> votes(poll).equals(new TreeSet<>(java.util.Arrays.asList("Hike", "Swim"))));

        // the Hike ball moved to Read: that vote changes
        screen.drag(screen.atMe("Hike"), screen.at(screen.bubble("Read")));
        screen.seenBy(bob, "the changed vote", poll -> votes(poll).equals(new TreeSet<>(java.util.Arrays.asList("Read", "Swim"))));

        screen.drag(screen.atMe("Swim"), new Vec2(screen.poll().getState().getCenter().x, 100));
        screen.seenBy(bob, "the vote withdrawn", poll -> votes(poll).equals(new TreeSet<>(java.util.Arrays.asList("Read"))));
        Set<String> mine = new TreeSet<>();
        for (VoteRecord vote : Cache.getInstance().getVotesOfPoll(screen.poll().getPid())) {
            if (vote.getDeletetime() == null) {
                mine.add(vote.getBid());
            }
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList("Read")), mine);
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
