/*
 * Holds one stored message with its send time, partner, context, text, direction and pin mark as
 * plain fields. mid carries a unique constraint, while the acks list is marked @Ignore, is not
 * stored and stays null until setAcks fills it.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Nachricht
 */
public class MessageRecord extends CloneableRecord<MessageRecord> implements Serializable {
	/**
	 * Fixed stream version; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * eindeutige mid
	 */
	@Unique
	private String mid;

	/**
	 * Zeitpunkt des Absendens der Nachricht
	 */
	private Date sent;
	private Date fed;
	/**
	 * Partner der Nachricht
	 */
	private String partner;
	/**
	 * Kontext der Nachricht
	 */
	private String context;
	private String pid;
	/**
	 * Nachrichtentext
	 */
	private String msg;
	/**
	 * True, falls die Nachricht vom Partner kommt
	 */
	private boolean incoming;
	/**
	 * A single stored date, separate from the acks list, which is not persisted.
	 */
	private Date ack;

	/**
	 * True, falls die Nachricht gepinnt ist.
	 */
	private boolean pinned;

	/**
	 * Quittungen der Nachricht.
	 */
	@Ignore
	private List<MessageAckRecord> acks;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public Date getSent() {
		return sent;
	}

	public void setSent(Date sent) {
		this.sent = sent;
	}

	public Date getFed() {
		return fed;
	}

	public void setFed(Date fed) {
		this.fed = fed;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public Date getAck() {
		return ack;
	}

	public void setAck(Date value) {
		ack = value;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/**
	 * Returns the held list itself, not a copy, and null when setAcks has not been called since
	 * loading.
	 */
	public List<MessageAckRecord> getAcks() {
		return acks;
	}

	public void setAcks(List<MessageAckRecord> acks) {
		this.acks = acks;
	}

}
