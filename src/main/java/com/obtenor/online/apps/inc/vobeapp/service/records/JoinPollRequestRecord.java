/*
 * Stores a pending join request of a user for a poll in a Sugar table. It can look a request up by
 * poll and user and remove all requests of a poll. The static helpers query the pid and uid
 * columns, so a request is found by that pair rather than by its Sugar id.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

/**
 * A pending request of a user to join a published poll.
 */
public class JoinPollRequestRecord extends SugarRecord {

	private String pid;
	private String uid;
	private String name;
	private String image;
	private Date lastupdate;

	/**
	 * Returns the request of the user for the poll, or null.
	 */
	public static JoinPollRequestRecord findByPidAndUid(String pid, String uid) {
		List<JoinPollRequestRecord> records = find(JoinPollRequestRecord.class, "pid = ? AND uid = ?", pid, uid);
		// An empty result gives null. When several rows match, the first one the query returns
		// wins, because no uniqueness on pid and uid is declared here.
		return records.isEmpty() ? null : records.get(0);
	}

	public static void deleteAllByPid(String pid) {
		// Deletes every request of the poll in one statement without loading any row first.
		deleteAll(JoinPollRequestRecord.class, "pid = ?", pid);
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

}
