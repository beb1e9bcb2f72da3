/*
 * Holds the chat as a date-ordered list of ChatItems with date divider items between days and
 * serves it to a RecyclerView. Message items are also indexed by mid in midMessageMap, so an
 * update finds a message through the map, builds a fresh item from a cloned record and swaps it in
 * at the same position. Older pages enter at the top through addItems and single items through
 * addItem at their sorted place, and each change is followed by the matching notify call so the
 * RecyclerView stays in step.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageAckRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final Logger LOGGER = Logger.getLogger(ChatItemAdapter.class);
	private Listener listener;

	public interface Listener {
		public void onUserImageClicked(UserRecord userRecord);
	}

	private List<ChatItem> chatItems = new ArrayList<>();
	/**
	 * Latest item for each mid; createMessageRecordItem overwrites the entry whenever a message
	 * item is created or replaced.
	 */
	private Map<String, MessageRecordItem> midMessageMap = new HashMap<>();
	private Integer highlightedPosition;
	private Comparator<ChatItem> chatItemComparator = new ChatItemComparator();
	private boolean isGroupChat;

	private ColorSchema colorSchema;
	private String uid;

	/**
	 * Memo of sender records read from the cache, keyed by partner uid.
	 */
	private final Map<String, UserRecord> uidUserRecordMap = new HashMap<>();
	private final Set<String> participantUids = new HashSet<>();

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Adds the chat's participant uids to the set without clearing it first, so repeated calls
	 * only merge; outgoing items receive this set together with the own uid.
	 */
	public void setParticipants(String chatPid, ColorSchema colorSchema) {
		uid = Settings.getInstance().getUid();
		this.colorSchema = colorSchema;

		for (ParticipantRecord participantRecord : Cache.getInstance().getParticipantsOfPoll(chatPid)) {
			participantUids.add(participantRecord.getUid());
		}
	}

	public void setIsGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	public void clearItems() {
		int size = chatItems.size();
		chatItems.clear();
		notifyItemRangeRemoved(0, size);
	}

	public ChatItem getItemAt(int position) {
		return chatItems.get(position);
	}

	/**
	 * Prepends an older batch, which must already be in order with its newest item last. If the
	 * list starts with a load-older item, and then with a divider for the same day as the batch's
	 * last item, both are removed before the batch goes in at position 0.
	 */
	public void addItems(List<ChatItem> chatItems, Map<String, MessageRecordItem> midMessageMap) {
		if (!chatItems.isEmpty()) {
			this.midMessageMap.putAll(midMessageMap);
			if (this.chatItems.isEmpty()) {
				this.chatItems.addAll(chatItems);
				notifyDataSetChanged();
			} else {
				if (this.chatItems.get(0) instanceof LoadOlderMessagesItem) {
					this.chatItems.remove(0);
					notifyItemRemoved(0);
				}

				if (this.chatItems.get(0) instanceof DateDividerItem && !LoadChatItems.isDifferentDate(this.chatItems.get(0).getSortDate(), chatItems.get(chatItems.size() - 1).getSortDate())) {
					this.chatItems.remove(0);
					notifyItemRemoved(0);
				}

				this.chatItems.addAll(0, chatItems);
				notifyItemRangeInserted(0, chatItems.size());
			}
		}
	}

	public int addMessageRecord(MessageRecord messageRecord) {
		int position;
		// A mid that is already indexed is not added twice; its current position is returned
		// instead, or -1 if that item is no longer in the list.
		if (!midMessageMap.containsKey(messageRecord.getMid())) {
			MessageRecordItem messageRecordItem = createMessageRecordItem(messageRecord);
			position = addItem(messageRecordItem);
		} else {
			position = chatItems.indexOf(midMessageMap.get(messageRecord.getMid()));
		}

		return position;
	}

	public int addItem(ChatItem chatItem) {
		if (!chatItems.isEmpty()) {
			// Scans from the newest end for the last item that sorts at or before the new one and
			// inserts right after it, so equal items keep their arrival order.
			for (int index = chatItems.size() - 1; index >= 0; --index) {
				if (chatItemComparator.compare(chatItem, chatItems.get(index)) >= 0) {
					// A new date gets its own divider first. With a divider and a Monday 10:00
					// message at positions 0 and 1, a Tuesday message goes in as a divider at 2
					// and the item at 3, returning 3, while a Monday 11:00 message goes in at 2,
					// returning 2.
					if (LoadChatItems.isDifferentDate(chatItems.get(index).getSortDate(), chatItem.getSortDate())) {
						chatItems.add(index + 1, new DateDividerItem(chatItem.getSortDate(), colorSchema));
						chatItems.add(index + 2, chatItem);
						notifyItemRangeInserted(index + 1, 2);
						return index + 2;
					} else {
						chatItems.add(index + 1, chatItem);
						notifyItemInserted(index + 1);
						// The previous row is rebound because its binding receives its next
						// neighbour, which has just changed.
						notifyItemChanged(index);
						return index + 1;
					}
				}
			}

			// older than every existing item: prepend a date divider followed by the item
			chatItems.add(0, new DateDividerItem(chatItem.getSortDate(), colorSchema));
			chatItems.add(1, chatItem);
			notifyItemRangeInserted(0, 2);
			return 1;
		} else {
			// An empty list gets a divider and then the item, so the item lands at position 1.
			chatItems.add(new DateDividerItem(chatItem.getSortDate(), colorSchema));
			chatItems.add(chatItem);
			notifyItemRangeInserted(0, 2);
			return 1;
		}
	}

	/**
	 * Valid only because every insertion keeps chatItems sorted by this same comparator; an item
	 * that is not found yields a negative insertion point.
	 */
	public int binarySearch(ChatItem chatItem) {
		return Collections.binarySearch(chatItems, chatItem, chatItemComparator);
	}

	private MessageRecordItem createMessageRecordItem(MessageRecord messageRecord) {
		MessageRecordItem messageRecordItem;
		if (messageRecord.isIncoming()) {
			messageRecordItem = new IncomingMessageRecordItem(messageRecord, colorSchema, getUserRecord(messageRecord));
		} else {
			messageRecordItem = new OutgoingMessageRecordItem(messageRecord, colorSchema, participantUids, uid);
		}

		// Registers the new item under its mid, replacing any older item for the same message.
		midMessageMap.put(messageRecord.getMid(), messageRecordItem);

		return messageRecordItem;
	}

	private UserRecord getUserRecord(MessageRecord messageRecord) {
		UserRecord userRecord = uidUserRecordMap.get(messageRecord.getPartner());
		if (userRecord == null) {
			userRecord = Cache.getInstance().getUser(messageRecord.getPartner());
			uidUserRecordMap.put(messageRecord.getPartner(), userRecord);
		}

		return userRecord;
	}

	/**
	 * Returns the position of the replaced item, or -1 when the mid is unknown or its item is not
	 * in the list; the new item is indexed either way.
	 */
	public int updateMessageRecord(MessageRecord messageRecord) {
		MessageRecordItem oldMessageRecordItem = midMessageMap.get(messageRecord.getMid());
		return updateMessageRecord(messageRecord, oldMessageRecordItem);
	}

	private int updateMessageRecord(MessageRecord messageRecord, MessageRecordItem oldMessageRecordItem) {
		MessageRecordItem newMessageRecordItem = createMessageRecordItem(messageRecord);
		int position = chatItems.indexOf(oldMessageRecordItem);
		if (position >= 0) {
			chatItems.set(position, newMessageRecordItem);
			notifyItemChanged(position);
		}
		return position;
	}

	public boolean onMessagePinned(String mid) {
		MessageRecordItem messageRecordItem = midMessageMap.get(mid);
		if (messageRecordItem != null) {
			MessageRecord messageRecord = messageRecordItem.getMessageRecord();
			if (!messageRecord.isPinned()) {
				// The clone is changed rather than the shown record, so the item on screen keeps
				// its record until it is swapped out.
				messageRecord = messageRecord.clone();
				messageRecord.setPinned(true);
				int position = updateMessageRecord(messageRecord, messageRecordItem);
				LOGGER.i("messagePinned: mid=" + mid + ", position=" + position);
				return true;
			}
		}
		return false;
	}

	public void integrateFed(String mid, Date fed) {
		MessageRecordItem messageRecordItem = midMessageMap.get(mid);
		if (messageRecordItem != null) {
			MessageRecord messageRecord = messageRecordItem.getMessageRecord().clone();
			messageRecord.setFed(fed);
			int position = updateMessageRecord(messageRecord, messageRecordItem);
			LOGGER.i("integrateFed: mid=" + mid + ", position=" + position + ", fed=" + fed);
		}
	}

	public void integrateAck(Date ack) {
		LOGGER.i("integrateAck: " + ack.toString());
		// Replacing items with set during the loop keeps the list size, so the iteration sees no
		// structural change.
		for (ChatItem chatItem : chatItems) {
			if (chatItem instanceof MessageRecordItem) {
				MessageRecordItem messageRecordItem = (MessageRecordItem)chatItem;
				MessageRecord messageRecord = messageRecordItem.getMessageRecord();
				// Only outgoing messages delivered at or before ack and not yet acked are marked:
				// with ack at 10:05, a message fed at 10:00 is acked and one fed at 10:06 is left
				// alone.
				if (!messageRecord.isIncoming() && messageRecord.getAck() == null && messageRecord.getFed() != null && messageRecord.getFed().compareTo(ack) <= 0) {
					messageRecord = messageRecord.clone();
					messageRecord.setAck(ack);
					updateMessageRecord(messageRecord, messageRecordItem);
				}
			}
		}
	}

	/**
	 * Marks outgoing messages fed between first and last, both inclusive, as acked by from; a null
	 * bound leaves that side open.
	 */
	public void integrateAck(String from, Date first, Date last) {
		for (ChatItem chatItem : chatItems) {
			if (chatItem instanceof MessageRecordItem) {
				MessageRecordItem messageRecordItem = (MessageRecordItem)chatItem;
				MessageRecord messageRecord = messageRecordItem.getMessageRecord();
				if (!messageRecord.isIncoming()) {
					Date fed = messageRecord.getFed();
					if (fed != null) {
						if (first == null || fed.compareTo(first) >= 0) {
							if (last == null || fed.compareTo(last) <= 0) {
								messageRecord = messageRecord.clone();
								messageRecord.setAck(last);

								boolean acked = false;
								if (messageRecord.getAcks() != null) {
									for (MessageAckRecord messageAckRecord : messageRecord.getAcks()) {
										// A recipient is recorded at most once per message,
										// matched by mid and uid.
										if (messageAckRecord.getMid().equals(messageRecord.getMid()) && messageAckRecord.getUid().equals(from)) {
											acked = true;
											break;
										}
									}
								} else {
									messageRecord.setAcks(new ArrayList<MessageAckRecord>(1));
								}

								if (!acked) {
									MessageAckRecord messageAckRecord = new MessageAckRecord();
									messageAckRecord.setMid(messageRecord.getMid());
									messageAckRecord.setUid(from);
									messageAckRecord.setAck(last);
									messageRecord.getAcks().add(messageAckRecord);
								}

								updateMessageRecord(messageRecord, messageRecordItem);
							}
						}
					}
				}
			}
		}
	}

	public static boolean equals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * The old row is cleared before it is notified so that its rebinding shows no highlight; only
	 * then is the new row set and notified.
	 */
	public void highlightPosition(Integer position) {
		if (!equals(highlightedPosition, position)) {
			if (highlightedPosition != null) {
				int i = highlightedPosition;
				highlightedPosition = null;
				notifyItemChanged(i);
			}

			highlightedPosition = position;
			if (position != null) {
				notifyItemChanged(position);
			}
		}
	}

	public MessageRecord getMessageRecordForPosition(int position) {
		ChatItem chatItem = (position >= 0 && position < chatItems.size()) ? chatItems.get(position) : null;
		return (chatItem instanceof MessageRecordItem ? ((MessageRecordItem)chatItem).getMessageRecord() : null);
	}

	@Override
	public int getItemViewType(int position) {
		return chatItems.get(position).getViewType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		// These numbers must match each item's getViewType; an unknown type leaves the holder
		// null.
		switch (viewType) {
			case 1:
				viewHolder = LoadOlderMessagesItem.createViewHolder(parent);
				break;

			case 2:
				viewHolder = DateDividerItem.createViewHolder(parent);
				break;

			case 3:
				viewHolder = IncomingMessageRecordItem.createViewHolder(parent);
				break;

			case 4:
				viewHolder = OutgoingMessageRecordItem.createViewHolder(parent);
				break;

			case 5:
				viewHolder = PollEventItem.createViewHolder(parent);
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ChatItem chatItem = chatItems.get(position);
		// A previous neighbour is passed only from position 2 on, so positions 0 and 1 both bind
		// with null as previous.
		ChatItem prevChatItem = (position > 1 ? chatItems.get(position - 1) : null);
		ChatItem nextChatItem = (position < chatItems.size() - 1 ? chatItems.get(position + 1) : null);
		chatItem.bindViewHolder(holder, highlightedPosition != null && highlightedPosition == position, isGroupChat, prevChatItem, nextChatItem);

		// The listener is set on every bind, so a listener set later reaches incoming rows as they
		// rebind.
		if (chatItem instanceof IncomingMessageRecordItem) {
			((IncomingMessageRecordItem)chatItem).setListener(listener);
		}
	}

	@Override
	public int getItemCount() {
		return chatItems.size();
	}
}
