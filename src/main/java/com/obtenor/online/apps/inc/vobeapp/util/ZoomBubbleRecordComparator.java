/*
 * Orders bubbles by vote count with the most votes first, and breaks ties by creation date with
 * the newest first.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;

import java.util.Comparator;
import java.util.Date;

public class ZoomBubbleRecordComparator implements Comparator<BubbleRecord> {
    @Override
    public int compare(BubbleRecord lhs, BubbleRecord rhs) {
        int lhsVotes = lhs.getState().getVotes();
        int rhsVotes = rhs.getState().getVotes();
        Date lhsCreated = lhs.getCreated();
        Date rhsCreated = rhs.getCreated();
        // The dates are compared in reverse, so later ones sort earlier.
        if (lhsVotes == rhsVotes) {
            return rhsCreated.compareTo(lhsCreated);
        } else if (lhsVotes > rhsVotes) {
            return -1;
        } else {
            return 1;
        }
    }
}
