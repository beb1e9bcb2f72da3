/*
 * Stores one participant's read acknowledgement of an outgoing group message: message id, user id
 * and acknowledgement time.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * Read acknowledgement of an outgoing group message by one participant.
 */
public class MessageAckRecord extends SugarRecord {

	private String mid;
	private String uid;
	private Date ack;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * There is only a setter, so the time is written to the table but cannot be read back through
	 * this class.
	 */
	public void setAck(Date ack) {
		this.ack = ack;
	}

}
