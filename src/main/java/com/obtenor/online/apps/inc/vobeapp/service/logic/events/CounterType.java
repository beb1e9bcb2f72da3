/*
 * Maps each chat kind to the fixed int stored in the database and back; getByDbValue scans every
 * constant and returns null for an unknown value.
 */
package com.obtenor.online.apps.inc.vobeapp.service.logic.events;

public enum CounterType {

	NON_CHAT(0),

	GROUP_CHAT(1),
	
	ONE_ON_ONE_CHAT(2);
	
	private final int dbValue;
	
	private CounterType(int aDbValue) {
		dbValue = aDbValue;
	}
	
	public int getDbValue() {
		return dbValue;
	}
	
	public static CounterType getByDbValue(int aDbValue) {
		CounterType[] values = CounterType.values();
		for (CounterType counterType : values) {
			if (counterType.dbValue == aDbValue) {
				return counterType;
			}
		}
		return null;
	}
}
