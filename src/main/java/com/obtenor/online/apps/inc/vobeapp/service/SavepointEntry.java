package com.obtenor.online.apps.inc.vobeapp.service;

/**
 * The last position of a bubble (type "bid") or participant (type "aid") of a Savepoint. Written to
 * JSON with the Savepoint, so it needs its no-arg constructor and accessors.
 */
public class SavepointEntry {
	private String type;
	private String id;
	private int x;
	private int y;
	private int titleOffset;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getTitleOffset() {
		return titleOffset;
	}

	public void setTitleOffset(int titleOffset) {
		this.titleOffset = titleOffset;
	}
}
