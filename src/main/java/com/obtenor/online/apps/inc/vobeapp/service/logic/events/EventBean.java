package com.obtenor.online.apps.inc.vobeapp.service.logic.events;

import java.util.Date;

/**
 * An event of a poll, stored as JSON in PollRecord.lasteventdesc. EventFormatter shows it with the
 * string resource "event_" plus name, filled with params.
 */
public class EventBean {
	private String name;
	private Date time;
	private String[] params;

	/**
	 * For Genson, which reads the bean back in EventFactory.parseEvent.
	 */
	public EventBean() {
	}

	public EventBean(String name, Date time, String... params) {
		this.name = name;
		this.time = time;
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}
}
