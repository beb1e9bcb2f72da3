/*
 * Fills the cache with five vobes and checks the rows and section header ids that
 * MainRecordAdapter derives from them. Only the non-nearby vobes get a participant row for Ann.
 * The list is sorted with PollRecordComparator before being handed over, and the adapter puts a
 * tutorial row first. Public nearby vobes stay folded behind one title row until showNearbyPolls,
 * and hideNearbyPolls folds them again. removePid drops a row when the vobes are unfolded and also
 * when they are folded: neither removed vobe comes back after unfolding.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.MainRecordAdapter;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.PollRecordComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The vobe list's rows and sections (MainRecordAdapter): public vobes folded into one counting row until shown. */
@RunWith(RobolectricTestRunner.class)
public class MainListSectionsTest {

    @Test
    public void rowsAndSectionHeaders() {
        // Registering Ann gives Settings the uid used for her participant rows below.
        new Device().registerUser("Ann", "+491701234567");
        final List<PollRecord> polls = Arrays.asList(poll("mine", false, false, false), poll("invite", false, true, false),
                poll("example", false, true, true), poll("near1", true, false, false), poll("near2", true, false, false));
        DbUtils.doInTransaction(() -> {
            for (PollRecord poll : polls) {
                Cache.getInstance().savePoll(poll);
                // Only the non-nearby vobes get a participant row for Ann; the two nearby ones are
                // left without one.
                if (!poll.isNearbyPoll()) {
                    ParticipantRecord me = new ParticipantRecord();
                    me.setPid(poll.getPid());
                    me.setAid(poll.getPid() + "-ann");
                    me.setUid(Settings.getInstance().getUid());
                    Cache.getInstance().saveParticipant(me);
                }
            }
        });
        List<PollRecord> sorted = new ArrayList<>(polls);
        // The adapter receives an already sorted list, and the expected orders below follow from
        // this sort and from the adapter's sections.
        Collections.sort(sorted, new PollRecordComparator(true));
        MainRecordAdapter adapter = new MainRecordAdapter((view, pid, action) -> { });

        adapter.setPollRecords(sorted);
        // start_tutorial_vobe and title.public_vobes are keys of fixed rows, not pids, and both
        // carry header -1. The new "invite" lands under invitations (2), "mine" under my vobes (0)
        // and the example under examples (3).
        assertEquals(Arrays.asList("start_tutorial_vobe", "title.public_vobes", "invite", "mine", "example"), items(adapter));
        // -1: no header, 0: my vobes, 1: public vobes, 2: invitations, 3: examples
        assertEquals(Arrays.asList(-1L, -1L, 2L, 0L, 3L), headers(adapter));

        adapter.showNearbyPolls();
        // near2 comes before near1 because near1 was published a minute earlier, so the later one
        // leads.
        assertEquals(Arrays.asList("start_tutorial_vobe", "near2", "near1", "invite", "mine", "example"), items(adapter));
        assertEquals(Arrays.asList(-1L, 1L, 1L, 2L, 0L, 3L), headers(adapter));

        adapter.hideNearbyPolls();
        assertEquals(Arrays.asList("start_tutorial_vobe", "title.public_vobes", "invite", "mine", "example"), items(adapter));
        // This removal happens while the public vobes are folded again.
        adapter.removePid("invite");
        assertEquals(Arrays.asList("start_tutorial_vobe", "title.public_vobes", "mine", "example"), items(adapter));
        // A public vobe deleted while folded stays gone, and so does the removed invitation, once shown.
        DbUtils.doInTransaction(() -> Cache.getInstance().deletePollWithSubObjects("near1"));
        // near1 is both deleted from the cache and removed from the adapter while folded, and
        // showNearbyPolls must not bring it back.
        adapter.removePid("near1");
        adapter.showNearbyPolls();
        assertEquals(Arrays.asList("start_tutorial_vobe", "near2", "mine", "example"), items(adapter));
    }

    private static List<String> items(MainRecordAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static List<Long> headers(MainRecordAdapter adapter) {
        List<Long> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            headers.add(adapter.getHeaderId(i));
        }
        return headers;
    }

    /**
     * Builds a vobe by someone other than Ann. Every vobe is published now except near1, which is
     * published 60000 ms (one minute) earlier.
     */
    private static PollRecord poll(String pid, boolean nearby, boolean isNew, boolean example) {
        PollRecord poll = new PollRecord();
        poll.setPid(pid);
        poll.setCreatoruid("someone");
        poll.setNearbyPoll(nearby);
        poll.setNewpoll(isNew);
        poll.setExamplePoll(example);
        poll.setPublished(new Date(System.currentTimeMillis() - (pid.equals("near1") ? 60000 : 0)));
        return poll;
    }
}
