/*
 * Orders chat items by sort date, breaking ties with dividers first and then by class name, so two
 * items of the same class and date compare as equal.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import java.util.Comparator;

public class ChatItemComparator implements Comparator<ChatItem> {

	@Override
	public int compare(ChatItem lhs, ChatItem rhs) {
		int diff = lhs.getSortDate().compareTo(rhs.getSortDate());
		if (diff == 0) {
			// date dividers sort before other items of the same date
			if (lhs.getViewType() == 2) {
				diff = rhs.getViewType() == 2 ? 0 : -1;
			} else if (rhs.getViewType() == 2) {
				diff = 1;
			} else {
				diff = lhs.getClass().getName().compareTo(rhs.getClass().getName());
			}
		}
		return diff;
	}
}
