/*
 * Stores one setting as a name and value row through CloneableRecord.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Unique;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;

/**
 * A stored setting, see Settings.SettingName.
 */
public class SettingsRecord extends CloneableRecord<SettingsRecord> {

	/**
	 * Sugar's Unique annotation makes the column unique, so each setting name has at most one row.
	 */
	@Unique
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
