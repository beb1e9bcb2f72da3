/*
 * Builds PollRecord fixtures with the poll helper, sorts them with PollRecordComparator and
 * compares the resulting pids with one fixed order. The list test constructs the comparator with
 * true and the swipe test with false. The list test also shuffles before each sort, so the
 * expected order cannot come from how the input happened to be arranged.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.PollRecordComparator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The vobe list's order (PollRecordComparator, latest first): public vobes, invitations, my vobes, examples. */
public class PollOrderTest {

    @Test
    public void sectionsInOrderAndLatestFirstWithinThem() {
        // Helper arguments are pid, nearby, isNew, example, last event and published, with times
        // in seconds. For example, nearbyNew is published at 7 s and nearbyOld at 1 s, so the
        // later one comes first inside the nearby section.
        List<PollRecord> polls = new ArrayList<>(Arrays.asList(
                poll("example", false, true, true, 9, 0),
                poll("old", false, false, false, 1, 0),
                poll("quiet", false, false, false, 0, 0),
                poll("recent", false, false, false, 5, 0),
                poll("recent2", false, false, false, 5, 0),
                poll("invite", false, true, false, 2, 0),
                poll("nearbyOld", true, false, false, 0, 1),
                poll("nearbyNew", true, false, false, 0, 7),
                poll("start_new_vobe", false, false, false, 0, 0)));
        // Collections.sort is stable, so if two records compared as equal, their shuffled order
        // would survive the sort and the assertion would fail only now and then.
        for (int shuffle = 0; shuffle < 5; shuffle++) {
            Collections.shuffle(polls);
            Collections.sort(polls, new PollRecordComparator(true));
            // The whole pid sequence is compared in one assertion, so a failure prints the
            // complete order.
            List<String> pids = new ArrayList<>();
            for (PollRecord poll : polls) {
                pids.add(poll.getPid());
            }
            // a vobe without any event yet counts as the newest of its section; equal times go by pid
            assertEquals(Arrays.asList("start_new_vobe", "nearbyNew", "nearbyOld", "invite", "quiet", "recent2", "recent", "old", "example"),
                    pids);
        }
    }

    /** The swipe order between open vobes (SwipeState) is oldest first. */
    @Test
    public void swipeOrderIsOldestFirst() {
        List<PollRecord> polls = new ArrayList<>(Arrays.asList(
                poll("recent", false, false, false, 5, 0), poll("invite", false, true, false, 2, 0), poll("old", false, false, false, 1, 0)));
        // The expected result is old (1 s), recent (5 s), then invite (2 s). The invitation sorts
        // last even though it is older than recent, so its section still outranks time in the
        // swipe order.
        Collections.sort(polls, new PollRecordComparator(false));
        assertEquals("old", polls.get(0).getPid());
        assertEquals("recent", polls.get(1).getPid());
        assertEquals("invite", polls.get(2).getPid());
    }

    /**
     * A zero for lastEvent or published means null. Any other value is seconds, turned into
     * milliseconds as a long: 5 becomes new Date(5000).
     */
    private static PollRecord poll(String pid, boolean nearby, boolean isNew, boolean example, long lastEvent, long published) {
        PollRecord poll = new PollRecord();
        poll.setPid(pid);
        poll.setNearbyPoll(nearby);
        poll.setNewpoll(isNew);
        poll.setExamplePoll(example);
        poll.setLastevent(lastEvent == 0 ? null : new Date(lastEvent * 1000));
        poll.setPublished(published == 0 ? null : new Date(published * 1000));
        return poll;
    }
}
