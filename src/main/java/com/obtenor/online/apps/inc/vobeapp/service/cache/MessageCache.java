/*
 * Reads and writes chat message rows through MessageRecord's query helpers as a single shared
 * instance. One-on-one reads match the partner column, and group reads match the pid column.
 * Paging walks backward by the fed timestamp, newest first. Multi-row writes run inside
 * DbUtils.doInTransaction and most reads inside DbUtils.doWithoutTransaction, while integrateAck,
 * integrateNote, the findForUpdate lookups and saveMessage call the record helpers directly.
 * Acknowledgements live in separate MessageAckRecord rows linked by mid.
 */
package com.obtenor.online.apps.inc.vobeapp.service.cache;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.service.json.Note;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageAckRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ValueHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MessageCache {

	private static final MessageCache INSTANCE = new MessageCache();

	private static final Logger LOGGER = Logger.getLogger(MessageCache.class);

	public static MessageCache getInstance() {
		return INSTANCE;
	}
	
	private MessageCache() {
	}

	/**
	 * Deletes the acknowledgement rows first, looking them up through each message's mid, because
	 * once the messages are deleted their mids can no longer be found by pid. Both steps share one
	 * doInTransaction call.
	 */
	public void deleteMessages(final String partnerId) {
		DbUtils.doInTransaction(new Runnable() {

			@Override
			public void run() {
				for (Iterator<MessageRecord> it = MessageRecord.findAsIterator(MessageRecord.class, "pid = ?",
						partnerId); it.hasNext();) {
					MessageAckRecord.deleteAll(MessageAckRecord.class, "mid = ?", it.next().getMid());
				}
				MessageRecord.deleteAll(MessageRecord.class, "pid = ?", partnerId);
			}
		});
	}

	/**
	 * Returns one page of one-on-one messages with partner equal to chatPartner and no pid, whose
	 * fed is strictly before olderThan, newest first. A null olderThan means the current time, and
	 * a null limit passes no limit.
	 */
	public List<MessageRecord> loadMessages(final String chatPartner, final Integer limit, Date olderThan) {
		final List<MessageRecord> messageRecords = new ArrayList<MessageRecord>();
		// Query arguments are strings, so the time goes in as epoch milliseconds in decimal form.
		final String timestamp = Long.toString(olderThan != null ? olderThan.getTime() : new Date().getTime());
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				// Sorting by id after fed gives a fixed order to messages that share the same fed
				// value.
				for (Iterator<MessageRecord> it = MessageRecord.findAsIterator(MessageRecord.class,
						"partner = ? AND pid IS NULL AND fed < ?", new String[] { chatPartner, timestamp }, null,
						"fed desc, id desc", limit != null ? limit.toString() : null); it.hasNext();) {
					MessageRecord messageRecord = it.next();
					messageRecords.add(messageRecord);
				}
			}
		});
		return messageRecords;
	}

	/**
	 * Pages group messages the same way as loadMessages, keyed by pid and optionally restricted to
	 * pinned rows. Each record gets its MessageAckRecord rows attached through setAcks, which
	 * costs one extra query per message.
	 */
	public List<MessageRecord> loadGroupMessages(final String chatPid, final Integer limit, Date olderThan, final boolean pinned) {
		final List<MessageRecord> messageRecords = new ArrayList<MessageRecord>();
		final long date = olderThan != null ? olderThan.getTime() : new Date().getTime();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				String condition = pinned ? "pid = ? AND fed < ? AND pinned = 1" : "pid = ? AND fed < ?";
				for (Iterator<MessageRecord> it = MessageRecord.findAsIterator(MessageRecord.class, condition,
						new String[] { chatPid, Long.toString(date) }, null, "fed desc, id desc", limit != null ? limit
								.toString() : null); it.hasNext();) {
					MessageRecord messageRecord = it.next();
					List<MessageAckRecord> acks = MessageAckRecord.find(MessageAckRecord.class, "mid = ?",
							messageRecord.getMid());
					messageRecord.setAcks(acks);
					messageRecords.add(messageRecord);
				}
			}
		});
		return messageRecords;
	}

	/**
	 * Returns the fed time of the newest one-on-one message with chatPartner. The holder is set
	 * only when such a row exists.
	 */
	public Date lastOneOnOneMessage(final String chatPartner) {
		final ValueHolder<Date> result = new ValueHolder<Date>();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class,
						"partner = ? AND pid IS NULL", new String[] { chatPartner }, null, "fed desc", "1");
				if (!messageRecords.isEmpty()) {
					result.set(messageRecords.get(0).getFed());
				}
			}
		});
		return result.get();
	}

	/**
	 * Answers whether any row lies before olderThan by counting instead of loading rows. olderThan
	 * must not be null, because its time is read without a check. The one-on-one branch matches
	 * userId against partner and requires a non-null context. The group branch matches groupId
	 * against pid.
	 */
	public boolean hasMessagesOlderThan(final boolean groupChat, final String groupId, final String userId,
			final Date olderThan, final boolean pinned) {
		// Anonymous Runnables can only capture final locals and return nothing, so the result
		// travels back through this mutable holder.
		final BooleanValue result = new BooleanValue();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				String timestamp = Long.toString(olderThan.getTime());
				long count;
				if (!groupChat) {
					String condition = pinned ? "partner = ? AND context IS NOT NULL AND fed < ? AND pinned = 1" : "partner = ? AND context IS NOT NULL AND fed < ?";
					count = MessageRecord
							.count(MessageRecord.class, condition, new String[] { userId, timestamp });
				} else {
					String condition = pinned ? "pid = ? AND fed < ? AND pinned = 1" : "pid = ? AND fed < ?";
					count = MessageRecord
							.count(MessageRecord.class, condition, new String[] { groupId, timestamp });
				}
				result.value = count > 0;
			}
		});
		return result.value;
	}

	/**
	 * Counts the group's pinned rows whose fed is before olderThan, which must not be null.
	 */
	public long countPinnedNotes(final String groupId, final Date olderThan) {
		final LongValue result = new LongValue();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				String timestamp = Long.toString(olderThan.getTime());
				result.value = MessageRecord.count(MessageRecord.class,
						"pid = ? AND fed < ? AND pinned = 1", new String[] {
						groupId, timestamp });
				}
		});
		return result.value;
	}

	/**
	 * Gives every row with this mid the new fed time, saving a modified clone of each loaded
	 * record. The whole loop runs in one doInTransaction call.
	 */
	public void integrateFed(final String mid, final Date timestamp) {
		DbUtils.doInTransaction(new Runnable() {

			@Override
			public void run() {
				for (Iterator<MessageRecord> it = MessageRecord.findAsIterator(MessageRecord.class, "mid = ?", mid); it
						.hasNext();) {
					MessageRecord localRecord = it.next();
					MessageRecord newVersion = localRecord.clone();
					newVersion.setFed(timestamp);
					saveMessage(newVersion);
				}
			}
		});
	}

	/**
	 * Marks outgoing messages as acknowledged up to maxAck and records who acknowledged them. For
	 * a one-on-one chat (empty groupId) it takes unacknowledged rows to userId with fed at or
	 * before maxAck, and it never reads minAck. For a group it takes rows with fed between minAck
	 * and maxAck inclusive, whether or not they were acknowledged before. Any exception is logged
	 * and not rethrown.
	 */
	public void integrateAck(Date minAck, Date maxAck, String userId, String groupId) {
		try {
			Iterator<MessageRecord> it;
			if (TextUtils.isEmpty(groupId)) {
				it = MessageRecord.findAsIterator(MessageRecord.class, "incoming = 0 AND ack IS NULL AND partner = ? AND fed <= ?",
						userId, Long.toString(maxAck.getTime()));
			} else {
				it = MessageRecord.findAsIterator(MessageRecord.class, "incoming = 0 AND pid = ? AND fed >= ? AND fed <= ?", groupId,
						Long.toString(minAck.getTime()), Long.toString(maxAck.getTime()));
			}
			while (it.hasNext()) {
				MessageRecord messageRecord = it.next().clone();
				messageRecord.setAck(maxAck);
				saveMessage(messageRecord);
				// The count check keeps one MessageAckRecord per message and user. If the same
				// user acknowledges a range of three group messages twice, the second call sets
				// ack on the messages again but adds no ack rows.
				if (MessageAckRecord.count(MessageAckRecord.class, "mid = ? AND uid = ?",
						new String[] { messageRecord.getMid(), userId }) <= 0) {
					MessageAckRecord ar = new MessageAckRecord();
					ar.setMid(messageRecord.getMid());
					ar.setUid(userId);
					ar.setAck(maxAck);
					ar.save();
				}
			}
		} catch (Exception e) {
			LOGGER.e("could not integrate ack", e);
		}
	}

	/**
	 * Pins the stored group message that matches the note by pid, sender, send time and text, and
	 * returns the saved copy, or null when none matches. TextUtils.equals treats two nulls as
	 * equal, so a note without text matches a stored row without text.
	 */
	public MessageRecord integrateNote(String partnerId, Note note) {
		MessageRecord result = null;
		List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class,
				"pid = ? AND partner = ? AND sent = ?", partnerId, note.getSender(), Long.toString(note.getSent().getTime()));
		for (MessageRecord messageRecord : messageRecords) {
			if (TextUtils.equals(note.getMsg(), messageRecord.getMsg())) {
				result = messageRecord.clone();
				result.setPinned(true);
				saveMessage(result);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the first row with this mid, or null. The record comes straight from the query
	 * without cloning, as do the two lookups below.
	 */
	public MessageRecord findForUpdateByMid(String mid) {
		List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class, "mid = ?", mid);
		return messageRecords.isEmpty() ? null : messageRecords.get(0);
	}
	
	public MessageRecord findForUpdateByPidSenderSent(String pid, String sender, Date sent) {
		List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class, "pid = ? AND partner = ? AND sent = ?", pid, sender, Long.toString(sent.getTime()));
		return messageRecords.isEmpty() ? null : messageRecords.get(0);
	}

	public MessageRecord findForUpdateByContextSenderSent(String context, String sender, Date sent) {
		List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class, "context = ? AND partner = ? AND sent = ?", context, sender, Long.toString(sent.getTime()));
		return messageRecords.isEmpty() ? null : messageRecords.get(0);
	}

	public void saveMessage(MessageRecord messageRecord) {
		messageRecord.save();
	}
	
	/**
	 * Returns the newest row by fed whose context or pid equals vobeId. The holder stays unset
	 * when no row matches.
	 */
	public MessageRecord lastMessageOfVobe(final String vobeId) {
		final ValueHolder<MessageRecord> result = new ValueHolder<MessageRecord>();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				List<MessageRecord> messageRecords = MessageRecord.find(MessageRecord.class,
						"context = ? OR pid = ?", new String[] { vobeId, vobeId }, null, "fed desc", "1");
				if (!messageRecords.isEmpty()) {
					result.set(messageRecords.get(0));
				}
			}
		});
		return result.get();
	}

	/**
	 * Mutable holders that let the Runnables above hand back primitive results.
	 */
	private static class LongValue {
		long value;
	}

	private static class BooleanValue {
		boolean value;
	}
}
