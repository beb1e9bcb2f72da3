/*
 * Holds one vote, which links a participant aid to a bubble bid inside poll pid, with deletetime
 * marking a withdrawn vote. The static helpers search in-memory collections, one for an exact pair
 * and one for all live votes of a participant.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class VoteRecord extends CloneableRecord<VoteRecord> {

	private String pid;
	private String aid;
	private String bid;
	private Date lastupdate;
	private Date deletetime;

	/**
	 * Returns the first vote matching both aid and bid, or null. deletetime is not checked, so a
	 * withdrawn vote can be returned.
	 */
	public static VoteRecord findByAidAndBid(Collection<VoteRecord> votes, String aid, String bid) {
		if (votes != null) {
			for (VoteRecord vote : votes) {
				if (vote.getAid().equals(aid) && vote.getBid().equals(bid)) {
					return vote;
				}
			}
		}
		return null;
	}

	/**
	 * Always returns a new, modifiable list that is empty for a null collection. It keeps input
	 * order and drops votes whose deletetime is set.
	 */
	public static List<VoteRecord> findUndeletedByAid(Collection<VoteRecord> votes, String aid) {
		List<VoteRecord> undeleted = new ArrayList<VoteRecord>();
		if (votes != null) {
			for (VoteRecord vote : votes) {
				if (vote.getDeletetime() == null && vote.getAid().equals(aid)) {
					undeleted.add(vote);
				}
			}
		}
		return undeleted;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public Date getDeletetime() {
		return deletetime;
	}

	public void setDeletetime(Date deletetime) {
		this.deletetime = deletetime;
	}

}
