/*
 * Carries one poll's saved layout entries from SavepointManager to SavepointThread, serialized as
 * JSON in the savepoint extra of a service intent. The service and startId fields are marked
 * JsonIgnore and are not serialized, so createFromIntent sets them after parsing; this lets
 * stopService end exactly that start request.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Intent;

import com.owlike.genson.annotation.JsonIgnore;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Savepoint {
    private static final String SAVEPOINT_EXTRA = "savepoint";
    private static final Logger LOGGER = Logger.getLogger(Savepoint.class);

	public static boolean isSavepoint(Intent intent) {
		return intent != null && intent.hasExtra(SAVEPOINT_EXTRA);
	}
	/**
	 * Expects an intent that passed isSavepoint; SavepointService catches and logs anything thrown
	 * while the JSON is parsed.
	 */
	public static Savepoint createFromIntent(Intent intent, SavepointService service, int startId) {
		String json = intent.getStringExtra(SAVEPOINT_EXTRA);
		Savepoint savepoint = DbUtils.readFromJson(json, Savepoint.class);
		savepoint.service = service;
		savepoint.startId = startId;
		return savepoint;
	}

	private String pid;
	private List<SavepointEntry> entries = new ArrayList<SavepointEntry>();
	@JsonIgnore
	private SavepointService service;
	@JsonIgnore
	private int startId;

	public Savepoint() {
	}

	public Savepoint(String pid) {
		this();
		this.pid = pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void addEntry(SavepointEntry entry) {
		entries.add(entry);
	}

	public void stopService() {
		if (service != null) {
			// stopSelf(startId) stops the service only if startId is the most recent start, so a
			// savepoint that finishes while a newer one is pending leaves the service running.
			service.stopSelf(startId);
		} else {
			LOGGER.e("stopService() was called, but service is null");
		}
	}

	public String getPid() {
		return pid;
	}

	public List<SavepointEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<SavepointEntry> entries) {
		this.entries = entries;
	}

	public void writeToIntent(Intent intent) {
		String json = DbUtils.writeToJson(this);
		intent.putExtra(SAVEPOINT_EXTRA, json);
	}
}
