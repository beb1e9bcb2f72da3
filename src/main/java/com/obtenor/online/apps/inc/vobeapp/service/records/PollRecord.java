/*
 * Holds one poll's stored fields, with many yes/no options packed as bits into the int flags. Each
 * option has a constant and a pair of accessors built on isFlag and setFlags. Four bits form the
 * lock settings, which can be read as a mask, set together, or compared with the separately stored
 * lastLockSettingsFlags. isPublished and isTerminated compare stored dates with the current clock
 * on each call, and the PollState field is not persisted.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;

import java.util.Date;

public class PollRecord extends CloneableRecord<PollRecord> {

	/**
	 * Each constant is a separate power of two; note that 16384 is assigned after 32768, so a new
	 * flag needs a still unused bit such as 65536.
	 */
	public static final int FLAG_MUTED = 1;
	public static final int FLAG_NEW_POLL = 2;
	public static final int FLAG_NEARBY_POLL = 4;
	public static final int FLAG_WITH_CONFIRM = 8;
	public static final int FLAG_DELETED = 16;
	public static final int FLAG_WAITING_FOR_CONFIRMATION = 32;
	public static final int FLAG_SERVER_ACKNOWLEDGED = 64;
	public static final int FLAG_CREATE_PARTICIPANT_LOCKED = 128;
	public static final int FLAG_CREATE_BUBBLE_LOCKED = 256;
	public static final int FLAG_DELETE_BUBBLE_LOCKED = 512;
	public static final int FLAG_EXAMPLE_POLL = 1024;
	public static final int FLAG_TUTORIAL_POLL = 2048;
	public static final int FLAG_DECIDED = 4096;
	public static final int FLAG_VOTE_LOCKED = 8192;
	public static final int FLAG_MULTI_SELECT = 32768;
	public static final int FLAG_TERMINATED_AND_WAITING_FOR_CREATOR = 16384;

	/**
	 * The unique constraint makes pid the stored identity of a poll.
	 */
	@Unique
	private String pid;
	private Date lastupdate;
	private String title;
	private String creatoruid;
	private Date created;
	private Date deadline;
	private Date deadlineStarted;
	private String bgimage;
	private String color;
	private Date lastvisit;
	private Date lastevent;
	private String lasteventdesc;
	private Date published;
	private int flags;
	/**
	 * A plain stored mask that nothing in this class keeps in step with the lock bits in flags;
	 * callers set it and can compare it with getCurrentLockSettingsFlags.
	 */
	private int lastLockSettingsFlags;
	private String restriction;
	/**
	 * Boxed, so they stay null until a position is set.
	 */
	private Double longitude, latitude;
	/**
	 * Not persisted, so it is null after loading until setState attaches one.
	 */
	@Ignore
	private PollState state;

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public Date getLastupdate() {
		return lastupdate;
	}
	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCreatoruid() {
		return creatoruid;
	}
	public void setCreatoruid(String creatoruid) {
		this.creatoruid = creatoruid;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getDeadline() {
		return deadline;
	}
	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}
	public Date getDeadlineStarted() {
		return deadlineStarted;
	}
	public void setDeadlineStarted(Date deadlineStarted) {
		this.deadlineStarted = deadlineStarted;
	}
	public String getBgimage() {
		return bgimage;
	}

	public void setBgimage(String value) {
		bgimage = value;
	}

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public Date getLastvisit() {
		return lastvisit;
	}
	public void setLastvisit(Date lastvisit) {
		this.lastvisit = lastvisit;
	}
	public Date getLastevent() {
		return lastevent;
	}
	public void setLastevent(Date lastevent) {
		this.lastevent = lastevent;
	}
	public String getLasteventdesc() {
		return lasteventdesc;
	}
	public void setLasteventdesc(String lasteventdesc) {
		this.lasteventdesc = lasteventdesc;
	}
	public PollState getState() {
		return state;
	}

	public void setState(PollState value) {
		state = value;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	/**
	 * Prüft, ob die Diskussion innerhalb der letzten 24h veröffentlicht wurde.
	 */
	public boolean isPublished() {
		// True when published lies at most 86,400,000 ms (24 h) in the past, e.g. 23 h ago gives
		// true and 25 h ago false. A date in the future gives a negative difference and so also
		// counts as published.
		return (published != null && (new Date().getTime() - published.getTime()) <= 1000 * 60 * 60 * 24);
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * True only when every bit of the mask is set.
	 */
	private boolean isFlag(int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Sets or clears only the given bits, e.g. flags 17 with setFlags(FLAG_DELETED, false) gives
	 * 17 & ~16 = 1.
	 */
	public void setFlags(int flag, boolean value) {
		flags = value ? flags | flag : flags & ~flag;
	}

	/**
	 * Flag: Diskussion ist stummgeschaltet
	 */
	public boolean isMuted() {
		return isFlag(FLAG_MUTED);
	}

	public void setMuted(boolean value) {
		setFlags(FLAG_MUTED, value);
	}

	/**
	 * Flag: Diese Diskussion ist neu
	 */
	public boolean isNewpoll() {
		return isFlag(FLAG_NEW_POLL);
	}

	public void setNewpoll(boolean value) {
		setFlags(FLAG_NEW_POLL, value);
	}

	/**
	 * Flag: Diskussion in der Nähe
	 */
	public boolean isNearbyPoll() {
		return isFlag(FLAG_NEARBY_POLL);
	}

	public void setNearbyPoll(boolean value) {
		setFlags(FLAG_NEARBY_POLL, value);
	}

	/**
	 * Flag: Diese Diskussion erfordert eine Bestätigung
	 */
	public boolean isWithConfirm() {
		return isFlag(FLAG_WITH_CONFIRM);
	}

	public void setWithConfirm(boolean value) {
		setFlags(FLAG_WITH_CONFIRM, value);
	}

	/**
	 * Flag: Diese Diskussion ist gelöscht
	 */
	public boolean isDeleted() {
		return isFlag(FLAG_DELETED);
	}

	public void setDeleted(boolean value) {
		setFlags(FLAG_DELETED, value);
	}

	/**
	 * Flag: Diese Diskussion wartet auf Bestätigung
	 */
	public void setWaitingForConfirmation(boolean value) {
		setFlags(FLAG_WAITING_FOR_CONFIRMATION, value);
	}

	public boolean isWaitingForConfirmation() {
		return isFlag(FLAG_WAITING_FOR_CONFIRMATION);
	}

	/**
	 * Flag: Diese Diskussion wurde durch den Server bestätigt
	 */
	public void setServerAcknowledged(boolean value) {
		setFlags(FLAG_SERVER_ACKNOWLEDGED, value);
	}

	public boolean isServerAcknowledged() {
		return isFlag(FLAG_SERVER_ACKNOWLEDGED);
	}

	/**
	 * Flag: Teilnehmer dürfen nicht erstellt werden
	 */
	public void setCreateParticipantLocked(boolean value) {
		setFlags(FLAG_CREATE_PARTICIPANT_LOCKED, value);
	}

	public boolean isCreateParticipantLocked() {
		return isFlag(FLAG_CREATE_PARTICIPANT_LOCKED);
	}

	/**
	 * Flag: Blasen dürfen nicht erstellt werden
	 */
	public void setCreateBubbleLocked(boolean value) {
		setFlags(FLAG_CREATE_BUBBLE_LOCKED, value);
	}

	public boolean isCreateBubbleLocked() {
		return isFlag(FLAG_CREATE_BUBBLE_LOCKED);
	}

	/**
	 * Flag: Blasen dürfen nicht gelöscht werden
	 */
	public void setDeleteBubbleLocked(boolean value) {
		setFlags(FLAG_DELETE_BUBBLE_LOCKED, value);
	}

	public boolean isDeleteBubbleLocked() {
		return isFlag(FLAG_DELETE_BUBBLE_LOCKED);
	}

	/**
	 * Flag: Beispieldiskussion
	 */
	public void setExamplePoll(boolean value) {
		setFlags(FLAG_EXAMPLE_POLL, value);
	}

	public boolean isExamplePoll() {
		return isFlag(FLAG_EXAMPLE_POLL);
	}

	/**
	 * Flag: Tutorial-Diskussion
	 */
	public void setTutorialPoll(boolean value) {
		setFlags(FLAG_TUTORIAL_POLL, value);
	}

	public boolean isTutorialPoll() {
		return isFlag(FLAG_TUTORIAL_POLL);
	}

	public String getRestriction() {
		return restriction;
	}

	public void setRestriction(String restriction) {
		this.restriction = restriction;
	}

	/**
	 * Prüft, ob die Diskussion per Zeit beendet wurde
	 */
	public boolean isTerminated() {
		// True from the deadline instant onward and never for a null deadline; it reads only the
		// clock, not FLAG_TERMINATED_AND_WAITING_FOR_CREATOR.
		return deadline != null && new Date().compareTo(deadline) >= 0;
	}

	/**
	 * Setzt, ob die Diskussion entschieden ist
	 */
	public void setDecided(boolean value) {
		setFlags(FLAG_DECIDED, value);
	}

	/**
	 * Prüft, ob die Diskussion entschieden ist
	 */
	public boolean isDecided() {
		return isFlag(FLAG_DECIDED);
	}

	/**
	 * Setzt, ob die Abstimmung gesperrt ist
	 */
	public void setVoteLocked(boolean value) {
		setFlags(FLAG_VOTE_LOCKED, value);
	}

	/**
	 * Prüft, ob die Abstimmung gesperrt ist
	 */
	public boolean isVoteLocked() {
		return isFlag(FLAG_VOTE_LOCKED);
	}

	/**
	 * Setzt, ob Mehrfachauswahl erlaubt ist
	 */
	public void setMultiSelect(boolean value) {
		setFlags(FLAG_MULTI_SELECT, value);
	}

	/**
	 * Prüft, ob Mehrfachauswahl erlaubt ist
	 */
	public boolean isMultiSelect() {
		return isFlag(FLAG_MULTI_SELECT);
	}

	/**
	 * Setzt, ob die Diskussion beendet ist und auf den Ersteller wartet
	 */
	public void setFlagTerminatedAndWaitingForCreator(boolean value) {
		setFlags(FLAG_TERMINATED_AND_WAITING_FOR_CREATOR, value);
	}

	/**
	 * Prüft, ob die Diskussion beendet ist und auf den Ersteller wartet
	 */
	public boolean isTerminatedAndWaitingForCreator() {
		return isFlag(FLAG_TERMINATED_AND_WAITING_FOR_CREATOR);
	}

	public int getLastLockSettingsFlags() {
		return lastLockSettingsFlags;
	}

	public void setLastLockSettingsFlags(int lastLockSettingsFlags) {
		this.lastLockSettingsFlags = lastLockSettingsFlags;
	}

	/**
	 * Builds a mask holding only the four lock bits, e.g. bubble creation and voting locked give
	 * 256 | 8192 = 8448, always a subset of getAllLockSettingsFlags.
	 */
	public int getCurrentLockSettingsFlags() {
		int flags = 0;

		flags |= isCreateParticipantLocked() ? FLAG_CREATE_PARTICIPANT_LOCKED: 0;
		flags |= isCreateBubbleLocked() ? FLAG_CREATE_BUBBLE_LOCKED: 0;
		flags |= isDeleteBubbleLocked() ? FLAG_DELETE_BUBBLE_LOCKED: 0;
		flags |= isVoteLocked() ? FLAG_VOTE_LOCKED: 0;

		return flags;
	}

	/**
	 * Equals 128 | 256 | 512 | 8192 = 9088.
	 */
	public static int getAllLockSettingsFlags() {
		return FLAG_CREATE_PARTICIPANT_LOCKED | FLAG_CREATE_BUBBLE_LOCKED | FLAG_DELETE_BUBBLE_LOCKED | FLAG_VOTE_LOCKED;
	}

	/**
	 * Afterwards getCurrentLockSettingsFlags returns 9088 for true or 0 for false; other flags and
	 * lastLockSettingsFlags stay unchanged.
	 */
	public void setLockSettings(boolean value) {
		setCreateParticipantLocked(value);
		setDeleteBubbleLocked(value);
		setCreateBubbleLocked(value);
		setVoteLocked(value);
	}

	/**
	 * Passes straight through to the superclass and returns its result unchanged.
	 */
	@Override
	public long save() {
		return super.save();
	}

}
