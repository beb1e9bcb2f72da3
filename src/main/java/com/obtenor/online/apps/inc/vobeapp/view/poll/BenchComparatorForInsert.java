package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;

import java.util.Comparator;
import java.util.Date;

/**
 * compares participants to be able to insert them to an already sorted sequence.
 * lacks several fields used by the full sort comparator.
 */
public class BenchComparatorForInsert implements Comparator<ParticipantRecord> {

	  private static final BenchComparatorForInsert INSTANCE = new BenchComparatorForInsert();
	    private static String currentUid;


		/**
		 * Reads the own uid again on every call into a static field that all users of the instance
		 * share.
		 */
		public static BenchComparatorForInsert getInstance() {
			currentUid = Settings.getInstance().getUid();
			return INSTANCE;
		}


	    @Override
	    public int compare(ParticipantRecord participantA, ParticipantRecord participantB) {
	        // Negated, so the sort is descending: the own participant first, then later invitation
	        // times before earlier ones, and ids in descending order last.
	        return -compareAscending(participantA, participantB);
	    }

	    /**
	     * @return the positive or negative difference.
	     * Example: 
	     * If A is bigger than B the result should be a positive value.
	     * If A is smaller than B the result should be a negative value.
	     */
	    private int compareAscending(ParticipantRecord participantA, ParticipantRecord participantB) {
	        if (participantA == participantB) return 0;
	        
	        // own uid first
        	if (currentUid != null) {
	            if (currentUid.equals(participantA.getUid()))
	                return 1;
	            if (currentUid.equals(participantB.getUid()))
	                return -1;
	        }

	        // compare by invitation time
	        Integer intRet = compareByDateIfNotBothNull(participantA.getInvitationtime(), participantB.getInvitationtime());
	        if (intRet != null)
	        	return intRet;
	        
	        // compare id
	        return participantA.getId().compareTo(participantB.getId());
	    }



	    private Integer compareByDateIfNotBothNull(Date dateA, Date dateB) {
	        // A missing date counts as smaller, so after negation it sorts last. Null means both
	        // are missing and the next criterion decides.
	        if (dateA == null && dateB != null) return -1;
	        if (dateB == null && dateA != null) return 1;
	        if (dateB != null && dateA != null) 
	            return dateA.compareTo(dateB);
	        return null;
	    }


}
