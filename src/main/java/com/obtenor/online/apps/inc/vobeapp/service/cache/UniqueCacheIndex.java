/*
 * Maps each index value to exactly one cached record id and keeps the map current through the
 * onRecordUpdate and onRecordDelete calls RecordCache makes for every change. Every record must
 * have a non-null value, and an update or delete without one throws. Lookups lock the parent cache
 * and resolve the id there.
 */
package com.obtenor.online.apps.inc.vobeapp.service.cache;

import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class UniqueCacheIndex<R extends CloneableRecord<R>, T> extends CacheIndex<R, T> {

	private final Map<T, Long> indexMap = new HashMap<T, Long>();

	protected UniqueCacheIndex(String name) {
		super(name);
	}

	/**
	 * Removing the old key before putting the new one matters when the value is unchanged. For "x"
	 * to "x" the entry is dropped and then put back, whereas the reverse order would leave it
	 * missing.
	 */
	@Override
	protected void onRecordUpdate(R oldRecord, R newRecord) {
		if (newRecord == null) {
			throw new IllegalArgumentException("newRecord must not be null");
		}
		Long newId = newRecord.getId();
		if (newId == null) {
			throw new IllegalArgumentException("record id not set for newRecord");
		}
		T newIndexValue = getIndexValue(newRecord);
		if (newIndexValue == null) {
			throw new IllegalArgumentException("index value not set for newRecord");
		}
		if (oldRecord == null) {
			// If another record already holds this value, its id is replaced by newId.
			indexMap.put(newIndexValue, newId);
		} else {
			Long oldId = oldRecord.getId();
			if (!newId.equals(oldId)) {
				throw new IllegalArgumentException("oldRecord id does not match");
			}
			T oldIndexValue = getIndexValue(oldRecord);
			if (oldIndexValue == null) {
				throw new IllegalArgumentException("index value not set for oldRecord");
			}
			indexMap.remove(oldIndexValue);
			indexMap.put(newIndexValue, newId);
		}
	}

	@Override
	protected void onRecordDelete(R record) {
		if (record == null) {
			throw new IllegalArgumentException("record must not be null");
		}
		Long id = record.getId();
		if (id == null) {
			throw new IllegalArgumentException("record id not set");
		}
		T indexValue = getIndexValue(record);
		if (indexValue == null) {
			throw new IllegalArgumentException("index value not set for record");
		}
		indexMap.remove(indexValue);
	}

	/**
	 * Loads the row for indexValue from the database into the cache. A second row raises "column
	 * not unique" before that row is read, by which point the first row has already gone into the
	 * cache.
	 */
	public void load(T indexValue) {
		if (Constants.VERIFY_DB_LOCKING) {
			DbUtils.checkIfDbAccessWrapped(false);
		}
		Iterator<R> iterator = findInDatabase(indexValue);
		if (iterator.hasNext()) {
			synchronized (parentCache) {
				R record = null;
				while (iterator.hasNext()) {
					if (record != null) {
						throw new IllegalStateException("column not unique");
					}
					record = iterator.next();
					parentCache.update(record);
				}
			}
		}
	}

	/**
	 * Returns a clone that RecordCache.save and delete accept, or null when the value is unknown
	 * or its id has left the cache.
	 */
	public R getForUpdate(T indexValue) {
		R result = null;

		synchronized (parentCache) {
			Long id = indexMap.get(indexValue);
			if (id != null) {
				result = parentCache.get(id);
				if (result != null) {
					result = result.clone();
				}
			}
		}

		return result;
	}

	/**
	 * Returns the cached instance itself, not a copy, or null.
	 */
	public R get(T indexValue) {
		R result = null;

		synchronized (parentCache) {
			Long id = indexMap.get(indexValue);
			if (id != null) {
				result = parentCache.get(id);
			}
		}

		return result;
	}

	/**
	 * Checks that every cached record has a non-null value mapped back to its own id, and that
	 * every index entry points to a record in the cache. Comparisons between long and Long unbox,
	 * so they compare numbers.
	 */
	@Override
	protected void verify() {
		for (long recordId : parentCache.getIdSet()) {
			R record = parentCache.get(recordId);
			if (record.getId() == null) {
				throw new IllegalStateException("record with id null should have id " + recordId);
			}
			if (record.getId() != recordId) {
				throw new IllegalStateException("record with id " + record.getId() + " should have id " + recordId);
			}
			T indexValue = getIndexValue(record);
			if (indexValue == null) {
				throw new IllegalStateException("no index value in record with id " + recordId);
			}
			Long indexId = indexMap.get(indexValue);
			if (indexId == null) {
				throw new IllegalStateException("value " + indexValue + " not found in index");
			}
			if (recordId != indexId) {
				throw new IllegalStateException("inconsistent id for value " + indexValue + ", recordId=" + recordId
						+ ", indexId=" + indexId);
			}
		}
		for (T value : indexMap.keySet()) {
			long indexId = indexMap.get(value);
			R record = parentCache.get(indexId);
			if (record == null) {
				throw new IllegalStateException("no cache record found for index entry, value=" + value + ", id="
						+ indexId);
			}
		}
	}
}
