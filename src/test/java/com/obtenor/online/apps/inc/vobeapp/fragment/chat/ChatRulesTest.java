/*
 * Checks the chat rules against the local database and the chat adapter. Group chat pages are
 * loaded newest first, with an older marker and a divider at the start of each day. New messages
 * take their place in the adapter by fed time, and a repeated message is not added twice. Read
 * receipts cover a time range: stored acks mark only own outgoing messages in that range and are
 * not duplicated, and in an open chat each reader counts once per message.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageAckRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules chats rest on: message order and day dividers, pages of older messages, read receipts by range. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /**
     * One day in milliseconds, 86,400,000, used to place messages on other days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Fixed once per test, so every timestamp below is relative to the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void database() {
        new Device().waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
    }

    @Test
    public void pagesOfAGroupChatStartEachDayWithADivider() {
        List<MessageRecord> saved = new ArrayList<>();
        for (int i = 0; i < 27; i++) {
            // m0 and m1 fall two days back, one millisecond apart; m2 to m26 fall today at now -
            // 2500 up to now - 100, in steps of 100 ms (i = 2 gives now - 2500, i = 26 gives now -
            // 100).
            saved.add(message("m" + i, "pid1", "me", i < 2 ? now - 2 * DAY + i : now - (27 - i) * 100, false));
        }
        DbUtils.doInTransaction(() -> saved.forEach(m -> m.save()));

        // With no before-date the newest page is loaded, and it holds 25 messages: m2 to m26 after
        // the older marker and today's divider, so m0 and m1 are left for the next page.
        LoadChatItems.Result newest = new LoadChatItems(true, "pid1", null, null, 1, null).execute();
        assertEquals("older, day, m2..m26", "1 2 " + "4 ".repeat(25).trim(), types(newest.chatItems));
        assertEquals("m2", ((MessageRecordItem) newest.chatItems.get(2)).getMessageRecord().getMsg());

        // Passing the older marker's sort date loads what comes before it: the earlier day's
        // divider plus m0 and m1, with no older marker since nothing older is left.
        LoadChatItems.Result older = new LoadChatItems(true, "pid1", null, newest.chatItems.get(0).getSortDate(), 0, null).execute();
        assertEquals("2 4 4", types(older.chatItems));

        ChatItemAdapter adapter = new ChatItemAdapter();
        adapter.addItems(newest.chatItems, newest.midMessageMap);
        adapter.addItems(older.chatItems, older.midMessageMap);
        // Adding the older page puts it in front of the newest one, and each day keeps its own
        // divider.
        assertEquals("2 4 4 2 " + "4 ".repeat(25).trim(), types(itemsOf(adapter)));
    }

    @Test
    public void aNewMessageTakesItsPlaceByFedTime() {
        ChatItemAdapter adapter = new ChatItemAdapter();
        adapter.setParticipants("pid2", null);
        // addMessageRecord returns the message's position; b lands at 1, behind the day divider
        // that opens the list.
        assertEquals(1, adapter.addMessageRecord(message("b", "pid2", "me", now, false)));
        assertEquals(2, adapter.addMessageRecord(message("c", "pid2", "me", now + 1, false)));
        // a is a day earlier, so it gets its own divider at 0 and lands at 1, ahead of b's day.
        assertEquals(1, adapter.addMessageRecord(message("a", "pid2", "me", now - DAY, false)));
        // Adding b again returns its current position, 3, and adds nothing; the list stays at five
        // items.
        assertEquals(3, adapter.addMessageRecord(message("b", "pid2", "me", now, false)));
        assertEquals("2 4 2 4 4", types(itemsOf(adapter)));
        assertEquals("a", ((MessageRecordItem) adapter.getItemAt(1)).getMessageRecord().getMid());
        assertEquals("c", ((MessageRecordItem) adapter.getItemAt(4)).getMessageRecord().getMid());
    }

    @Test
    public void aReadReceiptMarksTheOwnMessagesInItsRange() {
        MessageRecord before = message("g1", "pid3", "me", now - 3000, false);
        MessageRecord inside = message("g2", "pid3", "me", now - 2000, false);
        MessageRecord incoming = message("g3", "pid3", "bob", now - 1500, true);
        MessageRecord after = message("g4", "pid3", "me", now, false);
        MessageRecord oneOnOne = message("o1", null, "bob", now - 2000, false);
        MessageRecord acked = message("o2", null, "bob", now - 1000, false);
        acked.setAck(new Date(now - 500));
        DbUtils.doInTransaction(() -> {
            for (MessageRecord m : new MessageRecord[] { before, inside, incoming, after, oneOnOne, acked }) {
                m.save();
            }
        });

        MessageCache.getInstance().integrateAck(new Date(now - 2500), new Date(now - 1000), "bob", "pid3");
        // The same receipt twice must still store a single ack record for g2.
        MessageCache.getInstance().integrateAck(new Date(now - 2500), new Date(now - 1000), "bob", "pid3");
        // A null start with no pid covers the one-to-one chat up to now: o1 gets now as its ack,
        // while o2 keeps the ack it already had.
        MessageCache.getInstance().integrateAck(null, new Date(now), "bob", null);

        assertNull(find("g1").getAck());
        // A marked message takes the end of the range as its ack time.
        assertEquals(new Date(now - 1000), find("g2").getAck());
        assertNull(find("g3").getAck());
        assertNull(find("g4").getAck());
        assertEquals(1, MessageAckRecord.count(MessageAckRecord.class, "mid = ?", new String[] { "g2" }));
        assertEquals(new Date(now), find("o1").getAck());
        assertEquals(new Date(now - 500), find("o2").getAck());
    }

    @Test
    public void anOpenGroupChatCountsEachReaderOnce() {
        ChatItemAdapter adapter = new ChatItemAdapter();
        adapter.setParticipants("pid4", null);
        adapter.addMessageRecord(message("x1", "pid4", "me", now - 2000, false));
        adapter.addMessageRecord(message("x2", "pid4", "me", now, false));

        adapter.integrateAck("bob", new Date(now - 3000), new Date(now - 1000));
        adapter.integrateAck("bob", null, new Date(now - 1000));
        adapter.integrateAck("eve", new Date(now - 3000), new Date(now));

        assertEquals(2, ((MessageRecordItem) adapter.getItemAt(1)).getMessageRecord().getAcks().size());
        assertEquals(1, ((MessageRecordItem) adapter.getItemAt(2)).getMessageRecord().getAcks().size());
        assertEquals("eve", ((MessageRecordItem) adapter.getItemAt(2)).getMessageRecord().getAcks().get(0).getUid());
    }

    /**
     * Builds an unsaved record whose text equals its mid and whose sent and fed times are equal.
     */
    private static MessageRecord message(String mid, String pid, String partner, long fed, boolean incoming) {
        MessageRecord m = new MessageRecord();
        m.setMid(mid);
        m.setPid(pid);
        m.setPartner(partner);
        m.setMsg(mid);
        m.setSent(new Date(fed));
        m.setFed(new Date(fed));
        m.setIncoming(incoming);
        return m;
    }

    /**
     * Reads the stored record back by mid, so the checks see what integrateAck saved.
     */
    private static MessageRecord find(String mid) {
        return MessageCache.getInstance().findForUpdateByMid(mid);
    }

    private static List<ChatItem> itemsOf(ChatItemAdapter adapter) {
        List<ChatItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItemAt(i));
        }
        return items;
    }

    /**
     * Joins the view types with single spaces, which makes a page's layout easy to compare as a
     * string.
     */
    private static String types(List<ChatItem> items) {
        StringBuilder types = new StringBuilder();
        for (ChatItem item : items) {
            types.append(types.length() == 0 ? "" : " ").append(item.getViewType());
        }
        return types.toString();
    }
}
