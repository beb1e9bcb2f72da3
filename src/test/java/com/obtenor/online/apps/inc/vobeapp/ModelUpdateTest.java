/*
 * Parses canned /api/execute answers with EndpointConnection.readValue into an ApiResponse and
 * hands each one, with the previous lastUpdate, to ModelUpdate. It then checks what landed in the
 * Sugar ORM tables, the Cache, Settings, OnlineStatusManager and the per-poll counters. setUp
 * waits for the database and stores the app user's uid before any integration, because the answers
 * are read from that user's side. The static integrate and rows helpers are shared with
 * ModelUpdateRemovalTest. A closing transaction checks how the cache's own instance and its uid
 * index behave when a participant copy is saved, changed and saved again.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/**
 * The data layer as the sync joins it: an /api/execute answer as JSON text, parsed and integrated by ModelUpdate.
 * One test a class: the Cache outlives a test, the database does not.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelUpdateTest {

    /** Bob's multi-select poll (flags 1 + 64) with two bubbles (the first one decided), inviting Ann, and his chat message. */
    static final String BOBS_POLL = """
            {"lastUpdate":5000,"processed":0,"success":true,"online":["bob"],"settings":{"updateinterval":6000},
             "polls":[{"pid":"pollA","title":"Pizza?","creatoruid":"bob","created":2000,"lastupdate":3000,"flags":65,
               "muted":false,"deadline":null,"published":null,"bgimage":"bg_2","color":"4","notes":[],"joinPollRequests":[],
               "bubbles":[{"bid":"b1","title":"Margherita","creatoraid":"aBob","created":2100,"lastupdate":2100,"flags":1},
                          {"bid":"b2","title":"Funghi","creatoraid":"aBob","created":2150,"lastupdate":2150,"flags":0}],
               "participants":[{"aid":"aBob","uid":"bob","name":"Bob","invitationtime":2000,"firstvisit":2000,"lastupdate":2000},
                 {"aid":"aAnn","uid":"ann","name":"Ann","inviteraid":"aBob","invitedvia":"app","invitationtime":2200,"lastupdate":2200}],
               "votes":[{"aid":"aBob","bid":"b1","lastupdate":2300,"deletetime":null}]}],
             "feed":[{"type":"msg","from":"bob","pid":"pollA","context":null,"msg":"Hungry?","sent":2400,"fed":2500}],
             "users":[{"uid":"bob","name":"Bob","image":null,"cidh":"h1","type":"met","lastupdate":1500,"relationshipUpdated":2000}]}
            """;

    private final Cache cache = Cache.getInstance();

    @Before
    public void setUp() {
        // waitFor polls until the cache reports its database ready; records are neither read nor
        // written before that.
        new Device().waitFor("the database", () -> cache.isDatabaseReady());
        Settings.getInstance().save(Settings.SettingName.UID, "ann");
    }

    @Test
    public void serverAnswerEndsInRowsCacheAndCounters() throws Exception {
        // A previous lastUpdate of 1000 is older than every timestamp in BOBS_POLL, so everything
        // in it is news.
        integrate(1000, BOBS_POLL);

        PollRecord poll = cache.getPoll("pollA");
        assertEquals("Pizza?", poll.getTitle());
        assertEquals("bob", poll.getCreatoruid());
        assertTrue(poll.isNewpoll());
        assertTrue(poll.isMultiSelect());
        // With flags 65 the poll reports multi-select and a participant lock, but no vote lock.
        assertTrue(poll.isCreateParticipantLocked());
        assertFalse(poll.isVoteLocked());
        // The record keeps the poll's own lastupdate of 3000, not the answer's 5000, which goes to
        // Settings instead.
        assertEquals(3000, poll.getLastupdate().getTime());
        assertEquals(1, rows(PollRecord.class));
        assertTrue(cache.getBubble("pollA", "b1").isResult());
        assertFalse(cache.getBubble("pollA", "b2").isResult());
        assertEquals(2, rows(BubbleRecord.class));
        assertEquals("aBob", cache.getParticipant("pollA", "aAnn").getInviteraid());
        assertEquals(2, rows(ParticipantRecord.class));
        assertEquals(2300, cache.getVote("pollA", "aBob", "b1").getLastupdate().getTime());
        assertEquals(1, rows(VoteRecord.class));
        UserRecord bob = cache.getUser("bob");
        assertEquals("Bob", bob.getName());
        assertEquals("met", bob.getType());
        assertEquals(1, rows(UserRecord.class));
        // Messages are queried straight from their table by pid, not through the cache.
        List<MessageRecord> messages = MessageRecord.find(MessageRecord.class, "pid = ?", "pollA");
        assertEquals(1, messages.size());
        assertEquals("Hungry?", messages.get(0).getMsg());
        assertEquals("bob", messages.get(0).getPartner());
        assertTrue(messages.get(0).isIncoming());
        assertEquals(2500, messages.get(0).getFed().getTime());

        // 5000 comes from the answer's lastUpdate and 6000 from its settings.updateinterval.
        assertEquals(5000, Settings.getInstance().getLastupdate().getTime());
        assertEquals(6000, Settings.getInstance().getUpdateInterval());
        assertTrue(OnlineStatusManager.getInstance().isOnline("bob"));
        // Bob's two bubbles and his invitation of Ann are news, his message is chat news
        assertEquals(3, counter("pollA", CounterType.NON_CHAT));
        assertEquals(1, counter("pollA", CounterType.GROUP_CHAT));

        // a copy saved, changed and saved again: the cache keeps its own instance, the uid index follows
        DbUtils.doInTransaction(() -> {
            // The instance returned for update belongs to the test; the assertion after setUid
            // shows that changing it leaves the cache's copy alone until it is saved again.
            ParticipantRecord ann = cache.getParticipantForUpdate("pollA", "aAnn");
            cache.saveParticipant(ann);
            ann.setUid("ann2");
            assertEquals("ann", cache.getParticipant("pollA", "aAnn").getUid());
            cache.saveParticipant(ann);
        });
        // After the second save the uid index no longer maps ann, only ann2.
        assertTrue(cache.getParticipantsByUid("ann").isEmpty());
        assertEquals("aAnn", cache.getParticipantsByUid("ann2").get(0).getAid());
    }

    /**
     * Converts the previous lastUpdate to a Date and reads the JSON with
     * EndpointConnection.readValue before integrating it.
     */
    static void integrate(long previousLastUpdate, String json) throws Exception {
        ApiResponse response = EndpointConnection.readValue(json, ApiResponse.class);
        new ModelUpdate().integrateUpdatesFromApiResponse(new Date(previousLastUpdate), response);
    }

    static long rows(Class<? extends SugarRecord> type) {
        // Counts every row of that record type, across all polls.
        return SugarRecord.count(type);
    }

    /**
     * Returns the count of the counter of that type for the poll, or 0 if there is none. It also
     * asserts that the table holds exactly one such row, so a duplicate counter fails the test
     * instead of passing with one of its values.
     */
    private int counter(String pid, CounterType type) {
        for (CounterRecord counter : cache.getCountersOfPoll(pid)) {
            // Counter rows store the type as its database value, so the enum is compared through
            // getDbValue.
            if (counter.getType() == type.getDbValue()) {
                assertEquals(1, CounterRecord.count(CounterRecord.class, "pid = ? AND type = ?",
                        new String[] { pid, String.valueOf(type.getDbValue()) }));
                return counter.getCount();
            }
        }
        return 0;
    }
}
