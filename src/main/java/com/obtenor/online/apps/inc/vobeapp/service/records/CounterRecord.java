package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

import java.util.Date;

/**
 * Count of unseen events of a poll: type is a CounterType db value, uid is the partner of a
 * one-on-one chat or null.
 */
public class CounterRecord extends CloneableRecord<CounterRecord> {

	private String pid;
	private int type;
	private String uid;
	private int count;
	private Date lastevent;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getLastevent() {
		return lastevent;
	}

	public void setLastevent(Date lastevent) {
		this.lastevent = lastevent;
	}

}
