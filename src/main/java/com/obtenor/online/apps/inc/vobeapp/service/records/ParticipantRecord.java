/*
 * Holds one participant's stored fields plus a non-persisted list of ParticipantState objects,
 * where each vote maps to one state and a null vote to the state without a vote. The list starts
 * as one shared immutable empty list. The first setState replaces it with a private ArrayList, and
 * isStateListInitialized tells the two cases apart by identity. The static finders search
 * in-memory collections.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Ignore;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ParticipantRecord extends CloneableRecord<ParticipantRecord> {

	private String pid;
	private String aid;
	private Date lastupdate;
	private String uid;
	private String name;
	private String inviteraid;
	private String invitedvia;
	private Date invitationtime;
	private Date firstvisit;
	private String vote;
	private Date votetime;
	private String deleteraid;
	private Date deletetime;
	private int lastx;
	private int lasty;
	private Date lastmsg;

	/**
	 * One shared immutable instance for every participant; adding to it throws
	 * UnsupportedOperationException, which is why setState swaps it out first. The identity checks
	 * depend on this exact object.
	 */
	public static final List<ParticipantState> EMPTY_STATE_LIST= Collections.emptyList();

	@Ignore
	private List<ParticipantState> states = EMPTY_STATE_LIST;

	/**
	 * Returns the first participant whose aid equals the argument. A null collection or no match
	 * gives null.
	 */
	public static ParticipantRecord findByAid(Collection<ParticipantRecord> participants, String aid) {
		if (participants != null) {
			for (ParticipantRecord participant : participants) {
				if (participant.getAid().equals(aid)) {
					return participant;
				}
			}
		}
		return null;
	}

	/**
	 * A null uid returns null at once, and participants without a uid are skipped because the
	 * comparison starts from the argument.
	 */
	public static ParticipantRecord findByUid(Collection<ParticipantRecord> participants, String uid) {
		if ((uid != null) && (participants != null)) {
			for (ParticipantRecord participant : participants) {
				if (uid.equals(participant.getUid())) {
					return participant;
				}
			}
		}
		return null;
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

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInviteraid() {
		return inviteraid;
	}

	public void setInviteraid(String inviteraid) {
		this.inviteraid = inviteraid;
	}

	public String getInvitedvia() {
		return invitedvia;
	}

	public void setInvitedvia(String invitedvia) {
		this.invitedvia = invitedvia;
	}

	public Date getInvitationtime() {
		return invitationtime;
	}

	public void setInvitationtime(Date invitationtime) {
		this.invitationtime = invitationtime;
	}

	public Date getFirstvisit() {
		return firstvisit;
	}

	public void setFirstvisit(Date firstvisit) {
		this.firstvisit = firstvisit;
	}

	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public Date getVotetime() {
		return votetime;
	}

	public void setVotetime(Date votetime) {
		this.votetime = votetime;
	}

	public String getDeleteraid() {
		return deleteraid;
	}

	public void setDeleteraid(String deleteraid) {
		this.deleteraid = deleteraid;
	}

	public Date getDeletetime() {
		return deletetime;
	}

	/**
	 * Derived only from deletetime being set; deleteraid is not consulted.
	 */
	public boolean hasLeft() {
		return deletetime != null;
	}

	public void setDeletetime(Date deletetime) {
		this.deletetime = deletetime;
	}

	public int getLastx() {
		return lastx;
	}

	public void setLastx(int lastx) {
		this.lastx = lastx;
	}

	public int getLasty() {
		return lasty;
	}

	public void setLasty(int lasty) {
		this.lasty = lasty;
	}

	public Date getLastmsg() {
		return lastmsg;
	}

	public void setLastmsg(Date lastmsg) {
		this.lastmsg = lastmsg;
	}

	/**
	 * Liefert den Status ohne Stimme.
	 */
	public ParticipantState getState() {
		return getState(null);
	}

	/**
	 * Liefert den Status zur angegebenen Stimme.
	 */
	public ParticipantState getState(String vote) {
		// Linear search where a null vote matches only a state whose vote is null, e.g.
		// getState(null) finds the state without a vote and never one with vote "x". It returns
		// the first match or null.
		for (ParticipantState state : states) {
			if ( (vote != null && vote.equals(state.getVote())) || (vote == null && state.getVote() == null))
				return state;
		}

		return null;
	}

	/**
	 * Ersetzt den Status mit gleicher Stimme oder fügt ihn hinzu.
	 */
	public void setState(ParticipantState state) {
		// Compared by identity, so a list that is empty but no longer the shared one is kept.
		if (states == EMPTY_STATE_LIST) {
			states = new ArrayList<ParticipantState>();
		}

		// Replaces the entry whose vote VobeTextUtils.equals treats as equal, so states added only
		// here stay one per vote. Example: [A(null), B("x")] with setState(C("x")) becomes [A, C];
		// with D("y") it becomes [A, B, D].
		for (int i = 0; i < states.size(); i++) {
			if (VobeTextUtils.equals(states.get(i).getVote(), state.getVote())) {
				states.set(i, state);
				return;
			}
		}

		states.add(state);
	}

	/**
	 * Alle Status des Teilnehmers.
	 */
	public List<ParticipantState> getStates() {
		// Returns the live list, and before the first setState that is the immutable shared list,
		// so adding to it directly throws.
		return states;
	}

	/**
	 * False until setState has run at least once on this instance.
	 */
	public boolean isStateListInitialized() {
		return states != EMPTY_STATE_LIST;
	}

}
