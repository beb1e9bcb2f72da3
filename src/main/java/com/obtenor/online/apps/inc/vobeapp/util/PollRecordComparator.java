/*
 * Sorts poll records for display. The entry with pid "start_new_vobe" is always pinned first. With
 * latestFirst true, nearby polls come first, then non-example polls, new polls, "title." section
 * entries, and polls with no last event. The rest are ordered newest lastevent first, with ties
 * broken by pid. With latestFirst false, all of these group and date orders are reversed. The
 * exceptions are the pin and the ordering among nearby polls.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;

import java.util.Comparator;
import java.util.Date;

public class PollRecordComparator implements Comparator<PollRecord> {

	private boolean latestFirst;

	public PollRecordComparator(boolean latestFirst) {
		this.latestFirst = latestFirst;
	}

	@Override
	public int compare(PollRecord lhs, PollRecord rhs) {
		if ("start_new_vobe".equals(lhs.getPid())) {
			return -1;
		} else if ("start_new_vobe".equals(rhs.getPid())) {
			return 1;
		}
		// Group decisions below return this sign, flipped as needed, so latestFirst reverses group
		// order as well as date order.
		int sign = (latestFirst ? -1 : 1);
		Date le1 = lhs.getLastevent();
		Date le2 = rhs.getLastevent();
		String pid1 = lhs.getPid();
		String pid2 = rhs.getPid();
		if (lhs.isNearbyPoll() != rhs.isNearbyPoll()) {
			if (!lhs.isNearbyPoll()) {
				sign = -sign;
			}
		} else if (lhs.isNearbyPoll()) {
			// Operands are swapped, so nearby polls always sort newest published first, whatever
			// latestFirst is.
			return rhs.getPublished().compareTo(lhs.getPublished());
		} else {
			// Only polls that are both example and new count here; an example poll that is not new
			// falls through to the later checks.
			boolean lhsIsExamplePoll = (lhs.isExamplePoll() && lhs.isNewpoll());
			boolean rhsIsExamplePoll = (rhs.isExamplePoll() && rhs.isNewpoll());
			if (lhsIsExamplePoll != rhsIsExamplePoll) {
				if (lhsIsExamplePoll) {
					sign = -sign;
				}
			} else {
				boolean lhsIsNewPoll = (lhs.isNewpoll() && (!lhs.isExamplePoll()));
				boolean rhsIsNewPoll = (rhs.isNewpoll() && (!rhs.isExamplePoll()));
				if (lhsIsNewPoll != rhsIsNewPoll) {
					if (!lhsIsNewPoll) {
						sign = -sign;
					}
				} else {
					boolean lhsIsSectionTitle = (pid1.startsWith("title."));
					boolean rhsIsSectionTitle = (pid2.startsWith("title."));
					if (lhsIsSectionTitle != rhsIsSectionTitle) {
						if (!lhsIsSectionTitle) {
							sign = -sign;
						}
					} else {
						// A null last event sorts like the newest date. When both are null, the
						// pids decide.
						if (le1 == null) {
							if (le2 == null) {
								return sign * pid1.compareTo(pid2);
							} else {
								return sign;
							}
						} else {
							if (le2 == null) {
								return -sign;
							}
						}
						// Equal dates fall back to comparing pids, so distinct records with the
						// same date still get a fixed order.
						int result = le1.compareTo(le2);
						if (result == 0) {
							result = pid1.compareTo(pid2);
						}
						return sign * result;
					}
				}
			}
		}
		return sign;
	}
}
