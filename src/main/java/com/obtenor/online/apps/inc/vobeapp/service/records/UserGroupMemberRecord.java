/*
 * Links a user to a group by pairing the group's gid with the user's uid, one row per membership.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.SugarRecord;

/**
 * Membership of a user in a UserGroupRecord.
 */
public class UserGroupMemberRecord extends SugarRecord {

	private String gid;
	private String uid;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
