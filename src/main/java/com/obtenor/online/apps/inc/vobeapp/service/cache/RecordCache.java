/*
 * Keeps records in memory by id and lets registered indexes follow every change. save and delete
 * write to the database first, then update the map and notify each index. Reads hand out the
 * cached instances. The indexes lock this object, the same monitor its synchronized methods take,
 * so their lookups cannot interleave with a save or delete.
 */
package com.obtenor.online.apps.inc.vobeapp.service.cache;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database cache for {@link CloneableRecord} subclasses.
 *
 * @param <R> The record class.
 */
public abstract class RecordCache<R extends CloneableRecord<R>> {

	private static final Logger LOGGER = Logger.getLogger(RecordCache.class);

	private final Map<Long, R> recordMap = new HashMap<Long, R>();

	private final List<CacheIndex<R, ?>> indexList = new ArrayList<CacheIndex<R, ?>>();

	private final String name;

	/**
	 * init runs from this constructor, before any subclass field initializers. Subclasses register
	 * their indexes there with addIndex, but they cannot rely on their own fields yet.
	 */
	public RecordCache(String name) {
		this.name = name;
		init();
	}

	protected void addIndex(CacheIndex<R, ?> index) {
		index.setParentCache(this);
		indexList.add(index);
	}

	public synchronized void loadAllRecords() {
		Iterator<R> iterator = CloneableRecord.findAll(getRecordClass());
		while (iterator.hasNext()) {
			R record = iterator.next();
			update(record);
		}
	}

	public synchronized void save(R record) {
		if (record.getId() != null && !record.isClone()) {
			throw new IllegalArgumentException("record is not new and is not a clone (you must use getForUpdate())");
		}
		record.save();
		// Saving first assigns the id, which update() requires. The cache keeps its own copy, so
		// later edits to the caller's record don't reach it.
		R cached = record.clone();
		// The stored copy is marked as not a clone, so if it is handed out by get and saved again,
		// it fails the check above.
		cached.isClone = false;
		update(cached);
	}

	public synchronized void delete(R record) {
		Long id = record.getId();
		if (id == null) {
			throw new IllegalArgumentException("record id is null");
		}
		if (!record.isClone()) {
			throw new IllegalArgumentException("record is not a clone (you must use getForUpdate())");
		}
		record.delete();
		R recordInMap = recordMap.remove(id);
		for (CacheIndex<R, ?> index : indexList) {
			// Indexes are given the cached version when one exists, because its index values are
			// the ones that were registered. The clone passed in may have changed them.
			index.onRecordDelete(recordInMap != null ? recordInMap : record);
		}
	}

	public synchronized List<R> getAllRecords() {
		List<R> result = new ArrayList<R>();
		for (R r : recordMap.values()) {
			result.add(r);
		}
		return result;
	}

	/**
	 * This method is not synchronized, so callers must hold this cache's monitor, as the
	 * synchronized methods and the index load methods do. Each index receives the previous
	 * version, or null for a new id, so it can move the id between values.
	 */
	void update(R record) {
		Long id = record.getId();
		if (id == null) {
			throw new IllegalStateException("record id is null");
		}
		R recordInMap = recordMap.get(id);
		recordMap.put(id, record);
		for (CacheIndex<R, ?> index : indexList) {
			index.onRecordUpdate(recordInMap, record);
		}
	}

	/**
	 * Returns the live key set, not a copy, and takes no lock. The indexes' verify methods read it
	 * under verifyConsistency's lock.
	 */
	Set<Long> getIdSet() {
		return recordMap.keySet();
	}

	R get(long id) {
		return recordMap.get(id);
	}

	/**
	 * A failing index is logged, the remaining indexes are still checked, and nothing is thrown.
	 */
	public synchronized void verifyConsistency() {
		for (CacheIndex<R, ?> index : indexList) {
			try {
				index.verify();
			} catch (Exception e) {
				LOGGER.e("index " + index.getName() + " of cache " + name + " not consistent: " + e.toString());
			}
		}
	}

	protected abstract Class<R> getRecordClass();

	protected abstract void init();

}
