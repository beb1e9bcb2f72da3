/*
 * Stores a known user with server data, local matching information and a bit field of flags. The
 * flag helpers read and change single bits, and isDeleted maps the stored type string to UserType.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Unique;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

import java.util.Date;

/**
 * A known user: a contact, a user met in a poll, or the creator of a nearby poll.
 */
public class UserRecord extends CloneableRecord<UserRecord> {

	/**
	 * Each flag is one bit of the stored flags field.
	 */
	public static final int FLAG_NEW_FLAG_SEEN = 1;
	/**
	 * Both flags are distinct powers of two, so both can be set at once in flags.
	 */
	public static final int FLAG_NEW_OOO_MSG = 2;

	@Unique
	private String uid;
	private String name;
	private String image;
	private String cidh;
	private String type;
	private Date lastupdate;
	private Date created;
	private Date relationshipUpdated;
	private String matchedContactId;
	/**
	 * Holds the FLAG_ bits. The two setters differ: setFlags(int, boolean) changes chosen bits,
	 * while setFlags(int) replaces the whole value.
	 */
	private int flags;

	public boolean isFlags(int flag) {
		// True only when every bit of flag is set. Example: flags 3 and flag 2 give 3 & 2 = 2, so
		// true; flags 1 and flag 2 give 0, so false. A flag of 0 always gives true.
		return (flags & flag) == flag;
	}

	public void setFlags(int flag, boolean value) {
		// Sets or clears only the given bits. Example: from flags 1, setFlags(2, true) gives 3,
		// and then setFlags(1, false) gives 3 & ~1 = 2.
		flags = value ? flags | flag : flags & ~flag;
	}

	/**
	 * True when the server marked the user's account as deleted.
	 */
	public boolean isDeleted() {
		// Depends on UserType.valueOfType to map the stored string, so a null or unknown type
		// gives whatever that method returns for it.
		return UserType.valueOfType(type) == UserType.DELETED;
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

	public String getCidh() {
		return cidh;
	}

	public void setCidh(String cidh) {
		this.cidh = cidh;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getRelationshipUpdated() {
		return relationshipUpdated;
	}

	public void setRelationshipUpdated(Date relationshipUpdated) {
		this.relationshipUpdated = relationshipUpdated;
	}

	public String getMatchedContactId() {
		return matchedContactId;
	}

	public void setMatchedContactId(String matchedContactId) {
		this.matchedContactId = matchedContactId;
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Overwrites every bit at once, including both FLAG_ bits.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

}
