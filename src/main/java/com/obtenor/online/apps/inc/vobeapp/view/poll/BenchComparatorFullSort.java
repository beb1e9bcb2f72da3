/*
 * Orders bench participants through a chain of tie-breaks: own uid, whether they left, last
 * message time, recent invitation without a visit, visited and online state, invitation time, then
 * id. Each helper returns null when it cannot decide, which passes the pair on to the next step.
 * compare negates the ascending result, so a sort puts higher-ranked participants first.
 * getInstance refreshes the static uid and OnlineStatusManager before returning the shared
 * instance, so values read there apply to every later compare until the next getInstance call.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.service.OnlineStatusManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;

import java.util.Comparator;
import java.util.Date;

/**
 * compares participants to be able to sort the bench list.
 */
public class BenchComparatorFullSort implements Comparator<ParticipantRecord> {

        private static OnlineStatusManager onlineStatusManager;
		private static final BenchComparatorFullSort INSTANCE = new BenchComparatorFullSort();
        private static String currentUid;


		/**
		 * This is the only way to reach INSTANCE, so onlineStatusManager is set before compare can
		 * run.
		 */
		public static BenchComparatorFullSort getInstance() {
			currentUid = Settings.getInstance().getUid();
			onlineStatusManager = OnlineStatusManager.getInstance();
			return INSTANCE;
		}




	    @Override
	    public int compare(ParticipantRecord participantA, ParticipantRecord participantB) {
	        // Negating is safe here because every step yields -1, 0, 1 or a compareTo result from
	        // Date or Long, which are -1, 0 or 1.
	        return -compareAscending(participantA, participantB);
	    }

	    /**
	     * @return the positive or negative difference.
	     * Example: 
	     * If A is bigger than B the result should be a positive value.
	     * If A is smaller than B the result should be a negative value.
	     */
	    private int compareAscending(ParticipantRecord participantA, ParticipantRecord participantB) {
	        // Without this check, the same own record compared with itself would return 1 instead
	        // of 0.
	        if (participantA == participantB) return 0;
	        
	        // own uid first
	        if (currentUid != null) {
	            // In the sorted list the own participant comes first: an ascending 1 becomes -1
	            // after negation.
	            if (currentUid.equals(participantA.getUid()))
	                return 1;
	            if (currentUid.equals(participantB.getUid()))
	                return -1;
	        }
	        
	     // participant who left first before participant who left last (as they are pushed to the top)
	     Integer intRet = compareByDeletedState(participantA, participantB);
	        // Participants who left sort after those still present; among two who left, the later
	        // deletetime comes first.
	        if (intRet != null)
	            return intRet;

	        // compare by message time latest messages first
	        intRet = compareByDateIfNotBothNull(participantA.getLastmsg(), participantB.getLastmsg());
	        // A non-null last message sorts ahead of a null one, and a later message ahead of an
	        // earlier one.
	        if (intRet != null)
	            return intRet;

	        // recently invited participants that did not visit yet
	        Date recentThreshold = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000); // two hours ago
	        // The threshold is 2 * 60 * 60 * 1000 = 7,200,000 ms before now, and it is recomputed
	        // on every compare call.
	        intRet = getResultRecentlyInvited(participantA.getFirstvisit(), participantA.getInvitationtime(),
	                                          participantB.getFirstvisit(), participantB.getInvitationtime(),
	                                          recentThreshold);
	        if (intRet != null)
	            return intRet;

	        // check status for is ever visited or not
	        intRet = getResultAlreadyVisited(participantA, participantB);
	        // Reached only when neither or both are recent invitees with equal invitation times.
	        if (intRet != null) 
	            return intRet;

	        // compare by invitation time
	        intRet = compareByDateIfNotBothNull(participantA.getInvitationtime(), participantB.getInvitationtime());
	        if (intRet != null)
	            return intRet;

	        // compare id
	        return participantA.getId().compareTo(participantB.getId());
	    }


	    /**
	     * Expects getDeletetime to be non-null whenever hasLeft is true, since the dates are
	     * compared directly.
	     */
	    private Integer compareByDeletedState(ParticipantRecord participantA, ParticipantRecord participantB) {
	        boolean aLeft = participantA.hasLeft();
	        boolean bLeft = participantB.hasLeft();
	        if (aLeft && !bLeft) return -1;
	        if (!aLeft && bLeft) return 1;
	        if (aLeft && bLeft) {
	            return participantA.getDeletetime().compareTo(participantB.getDeletetime());
	        }
	        return null;
	    }

	    private Integer compareByDateIfNotBothNull(Date dateA, Date dateB) {
	        if (dateA == null && dateB != null) return -1;
	        if (dateB == null && dateA != null) return 1;
	        if (dateB != null && dateA != null) 
	            return dateA.compareTo(dateB);
	        return null;
	    }

	    private Integer getResultRecentlyInvited(Date firstVisitA, Date invitationTimeA, Date firstVisitB,
	            Date invitationTimeB, Date recentThreshold) {
	        
	            boolean aRecentlyInvited = false;
	            // An invitation exactly at the threshold still counts as recent, because only
	            // times strictly before it are excluded.
	            if (firstVisitA == null && invitationTimeA != null && !invitationTimeA.before(recentThreshold)) {
	                aRecentlyInvited = true;
	            }
	            boolean bRecentlyInvited = false;
	            if (firstVisitB == null && invitationTimeB != null && !invitationTimeB.before(recentThreshold)) {
	                bRecentlyInvited = true;
	            }
	            if (!aRecentlyInvited && bRecentlyInvited)
	                return -1;
	            if (aRecentlyInvited && !bRecentlyInvited)
	                return 1;
	            if (aRecentlyInvited && bRecentlyInvited) {
	                // Both recent: the later invitation ends up first after negation.
	                return Integer.valueOf(invitationTimeA.compareTo(invitationTimeB));
	            }
	            
	            return null;
	    }

	    private Integer getResultAlreadyVisited(ParticipantRecord participantA, ParticipantRecord participantB) {
	        Integer retval;
	        boolean aVisited = participantA.getFirstvisit() != null;
	        // If neither has visited, null is returned and the invitation time decides next.
	        boolean bVisited = participantB.getFirstvisit() != null;
	        if (!aVisited && bVisited) retval = -1;
	        else if (aVisited && !bVisited) retval = 1;
	        else if (aVisited && bVisited) {
	            
	            // check by online state
	            boolean aOnline = onlineStatusManager.isOnline(participantA.getUid());
	            boolean bOnline = onlineStatusManager.isOnline(participantB.getUid());
	            
	            // Among visitors, online participants sort ahead of offline ones.
	            if (!aOnline && bOnline) {
	                retval = -1;
	            }
	            else if (aOnline && !bOnline) {
	                retval = 1;
	            }
	            else {
	                // check by last activity (voted or invited)
	                retval = compareByDateIfNotBothNull(participantA.getVotetime(), participantB.getVotetime());
	                // If both vote times are null, the invitation time decides; if that is also
	                // null for both, null goes back and the id breaks the tie.
	                if (retval == null)
	                    retval = compareByDateIfNotBothNull(participantA.getInvitationtime(), participantB.getInvitationtime());
	            }
	        }
	        else
	            return null;
	        return retval;
	    }
}
