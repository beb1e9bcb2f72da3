package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.SugarRecord;

/**
 * The table NOTE_RECORD (PID) that InitDatabaseTask indexes. Pinned notes are kept as pinned
 * MessageRecords; this record only lets Sugar create that table, so that the index statements
 * after it run.
 */
public class NoteRecord extends SugarRecord {

	private String pid;

}
