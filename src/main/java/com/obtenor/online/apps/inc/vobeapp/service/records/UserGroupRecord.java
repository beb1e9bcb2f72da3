package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;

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

	/** Stores the group and puts it into UserGroupCache, which announces it (user_group_updated). */
	@Override
	public long save() {
		long id = super.save();
		UserGroupCache.getInstance().updateUserGroupRecord(this);
		return id;
	}

	/** Removes the group and its members from UserGroupCache and the store. */
	@Override
	public boolean delete() {
		UserGroupCache.getInstance().deleteUserGroupRecord(this);
		return super.delete();
	}
}
