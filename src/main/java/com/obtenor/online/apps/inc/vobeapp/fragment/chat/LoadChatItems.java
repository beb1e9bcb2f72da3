/*
 * Builds the list of chat rows for one poll's group chat or for a one-to-one chat with a partner.
 * execute first makes sure the partner user is in the cache and collects the poll's participant
 * uids. It then asks the message cache for 25 messages relative to a reference date, sorts them
 * ascending, and wraps each one in an incoming or outgoing item, inserting a date divider whenever
 * the day changes. When older messages exist, a load-older row goes at the top. The result carries
 * the rows, a map from message id to item and a pinned-note count.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.network.GetAndIntegrateUsers;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadChatItems {

    private static final Logger LOGGER = Logger.getLogger(LoadChatItems.class);

    /**
     * Filled as items are created in execute and returned in the Result, so callers can look up
     * the row for a message id.
     */
    private final Map<String, MessageRecordItem> midMessageMap = new HashMap<>();
    /**
     * Sender records looked up so far in this run, keyed by the message's partner uid.
     */
    private final Map<String, UserRecord> uidUserRecordMap = new HashMap<>();
    /**
     * Passed by reference to every outgoing item and filled in execute before any item is built,
     * so their seen-by-all checks read the full set.
     */
    private final Set<String> participantUids = new HashSet<>();
    private final boolean isGroupChat;
    private final String pid;
    private final String chatPartner;
    private final Date date;
    /**
     * Bit flags: bit value 1 requests the pinned-note count, and bit value 2 is passed as an
     * option to the group message queries.
     */
    private final int flags;
    private final ColorSchema colorSchema;
    private final String uid;


    public LoadChatItems(final boolean isGroupChat, final String pid, final String chatPartner, final Date date,
                         int flags, ColorSchema colorSchema) {
        this.isGroupChat = isGroupChat;
        this.pid = pid;
        this.chatPartner = chatPartner;
        this.date = date;
        this.flags = flags;
        this.colorSchema = colorSchema;

        // Current user's uid, read once here; outgoing items use it to leave the user out of their
        // ack checks.
        this.uid = Settings.getInstance().getUid();
    }


    private MessageRecordItem createMessageRecordItem(final MessageRecord messageRecord) {
        MessageRecordItem messageRecordItem;
        if (messageRecord.isIncoming()) {
            // Incoming messages get the sender record, and outgoing ones get the shared
            // participant set and the current uid.
            messageRecordItem = new IncomingMessageRecordItem(messageRecord, colorSchema, getUserRecord(messageRecord));
        } else {
            messageRecordItem = new OutgoingMessageRecordItem(messageRecord, colorSchema, participantUids, uid);
        }
        // Registered by message id; a duplicate id replaces the earlier entry.
        midMessageMap.put(messageRecord.getMid(), messageRecordItem);

        return messageRecordItem;
    }


    private UserRecord getUserRecord(final MessageRecord messageRecord) {
        UserRecord userRecord = uidUserRecordMap.get(messageRecord.getPartner());
        if (userRecord == null) {
            userRecord = Cache.getInstance().getUser(messageRecord.getPartner());
            uidUserRecordMap.put(messageRecord.getPartner(), userRecord);
        }
        return userRecord;
    }


    static boolean isDifferentDate(final Date date1, final Date date2) {
        final Calendar cal1 = Calendar.getInstance();
        final Calendar cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);

        // Compares the calendar day in the default time zone, so 23:59 and 00:01 of the next day
        // count as different dates.
        return cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH) ||
                cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) ||
                cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR);
    }


    public Result execute() {
        // The partner is fetched with GetAndIntegrateUsers only when a partner is given and the
        // uncached lookup finds nothing; a failure is logged and loading continues.
        if (!TextUtils.isEmpty(chatPartner)) {
            if (Cache.getInstance().getUserUncached(chatPartner) == null) {
                try {
                    new GetAndIntegrateUsers(Collections.singletonList(chatPartner)).execute();
                } catch (final IOException e) {
                    LOGGER.e("unable to get and integrate user #" + chatPartner, e);
                }
            }
        }

        final List<ParticipantRecord> participants = Cache.getInstance().getParticipantsOfPoll(pid);
        for (ParticipantRecord participantRecord : participants) {
            participantUids.add(participantRecord.getUid());
        }

        final MessageCache messageCache = MessageCache.getInstance();
        final List<MessageRecord> messageRecords;
        long numberOfPinnedNotes = 0;

        // A null date means the current time.
        final Date d = this.date == null ? new Date() : this.date;
        if (isGroupChat) {
            // 25 is the number requested; the same flag-bit-2 option is passed again to
            // hasMessagesOlderThan so both calls agree.
            messageRecords = messageCache.loadGroupMessages(pid, 25, d, (flags & 2) != 0);
            if ((flags & 1) != 0) {
                numberOfPinnedNotes = messageCache.countPinnedNotes(pid, d);
            }
        } else {
            messageRecords = messageCache.loadMessages(chatPartner, 25, d);
        }

        // Ascending by fed, with ties broken by id, so the divider logic below sees the days in
        // order.
        Collections.sort(messageRecords, new Comparator<MessageRecord>() {
            @Override
            public int compare(final MessageRecord lhs, final MessageRecord rhs) {
                int compared = lhs.getFed().compareTo(rhs.getFed());
                switch (compared) {
                    case 0:
                        compared = lhs.getId().compareTo(rhs.getId());
                }
                return compared;
            }
        });

        final List<ChatItem> chatItems = new ArrayList<>(messageRecords.size());
        for (final MessageRecord messageRecord : messageRecords) {
            final MessageRecordItem messageRecordItem = createMessageRecordItem(messageRecord);

            // A divider goes before the first message and before every message whose day differs
            // from the last row's. Dividers carry their message's date, so comparing with the last
            // row works whether that row is a divider or a message. Example: messages on the 3rd,
            // 3rd and 4th give divider, msg, msg, divider, msg.
            if (chatItems.isEmpty() || isDifferentDate(messageRecordItem.getSortDate(), chatItems.get(chatItems.size() - 1).getSortDate())) {
                chatItems.add(new DateDividerItem(messageRecordItem.getSortDate(), colorSchema));
            }

            chatItems.add(messageRecordItem);
        }

        // Index 0 is the first divider, whose date equals the oldest message's sort date. The
        // load-older row takes that date and has no click listener until one is set.
        if (!chatItems.isEmpty() && messageCache.hasMessagesOlderThan(isGroupChat, pid, chatPartner, chatItems.get(0).getSortDate(), (flags & 2) != 0)) {
            chatItems.add(0, new LoadOlderMessagesItem(chatItems.get(0).getSortDate(), null));
        }

        return new Result(chatItems, midMessageMap, numberOfPinnedNotes);
    }


    public static class Result {

        final List<ChatItem> chatItems;
        final Map<String, MessageRecordItem> midMessageMap;
        /**
         * Stays 0 unless this is a group chat and flag bit value 1 is set.
         */
        final long numberOfPinnedNotes;


        public Result(List<ChatItem> chatItems, Map<String, MessageRecordItem> midMessageMap, long numberOfPinnedNotes) {
            this.chatItems = chatItems;
            this.midMessageMap = midMessageMap;
            this.numberOfPinnedNotes = numberOfPinnedNotes;
        }
    }
}
