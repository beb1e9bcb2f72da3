package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

/**
 * A local group of users; its members are UserGroupMemberRecords with the same gid.
 */
public class UserGroupRecord extends CloneableRecord<UserGroupRecord> {

	private String gid;
	private String name;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
