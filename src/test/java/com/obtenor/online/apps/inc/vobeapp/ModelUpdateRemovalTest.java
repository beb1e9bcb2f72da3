/*
 * Feeds ModelUpdate a chain of server answers through ModelUpdateTest's integrate and rows
 * helpers, each passing the previous answer's lastUpdate. First, an answer whose poll and bubble
 * are older than the stored ones must leave their titles alone. Second, a user of type deleted
 * loses his participant row. Third, an answer giving the app user's own participant a deletetime
 * removes the poll with all its rows, messages and counters, while the lastUpdate setting still
 * advances.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.ModelUpdateTest.BOBS_POLL;
import static com.obtenor.online.apps.inc.vobeapp.ModelUpdateTest.integrate;
import static com.obtenor.online.apps.inc.vobeapp.ModelUpdateTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What ModelUpdate drops (older versions) and removes (a deleted user's rows, a poll the user left). */
@RunWith(RobolectricTestRunner.class)
public class ModelUpdateRemovalTest {

    private final Cache cache = Cache.getInstance();

    @Test
    public void staleUpdateIsDroppedAndLeavingRemoves() throws Exception {
        // The cache must report its database ready before the uid is saved or any answer is
        // integrated.
        new Device().waitFor("the database", () -> cache.isDatabaseReady());
        // With uid ann, participant aAnn is the app user's own, and the last answer removes it.
        Settings.getInstance().save(Settings.SettingName.UID, "ann");
        integrate(1000, BOBS_POLL);

        // Stored poll lastupdate is 3000 and this one is 2900; stored bubble is 2100 and this one
        // 2050, so both are older and get dropped.
        integrate(5000, """
                {"lastUpdate":5100,"polls":[{"pid":"pollA","title":"Old title","creatoruid":"bob","created":2000,"lastupdate":2900,
                 "bubbles":[{"bid":"b1","title":"Old bubble","creatoraid":"aBob","created":2100,"lastupdate":2050}]}]}
                """);
        assertEquals("Pizza?", cache.getPoll("pollA").getTitle());
        assertEquals("Margherita", cache.getBubble("pollA", "b1").getTitle());

        // a user whose account was deleted leaves every poll
        integrate(5100, """
                {"lastUpdate":5200,"users":[{"uid":"bob","name":"Bob","type":"deleted","lastupdate":5150}]}
                """);
        assertNull(cache.getParticipant("pollA", "aBob"));
        // Only Ann's participant row is left of the two.
        assertEquals(1, rows(ParticipantRecord.class));

        integrate(5200, """
                {"lastUpdate":6500,"polls":[{"pid":"pollA","title":"Pizza?","creatoruid":"bob","created":2000,"lastupdate":6000,
                 "participants":[{"aid":"aAnn","uid":"ann","name":"Ann","invitationtime":2200,"deletetime":6000,"deleteraid":"aBob",
                 "lastupdate":6000}]}]}
                """);
        assertNull(cache.getPoll("pollA"));
        assertEquals(0, rows(PollRecord.class) + rows(BubbleRecord.class) + rows(ParticipantRecord.class) + rows(VoteRecord.class));
        assertEquals(0, MessageRecord.count(MessageRecord.class, "pid = ?", new String[] { "pollA" }));
        assertTrue(cache.getCountersOfPoll("pollA").isEmpty());
        // 6500 comes from the last answer's lastUpdate, taken even though its poll was removed.
        assertEquals(6500, Settings.getInstance().getLastupdate().getTime());
    }
}
