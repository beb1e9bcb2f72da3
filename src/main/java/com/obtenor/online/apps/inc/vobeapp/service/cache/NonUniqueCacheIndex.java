/*
 * Maps each index value to the ids of all cached records that carry it, so many records can share
 * one value. RecordCache calls onRecordUpdate and onRecordDelete whenever its map changes, which
 * keeps these lists in step with the cache. Records whose value is null are left out of the index.
 * Lookups hold the parent cache's monitor, the same one its synchronized methods use, and resolve
 * ids through parentCache.
 */
package com.obtenor.online.apps.inc.vobeapp.service.cache;

import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class NonUniqueCacheIndex<R extends CloneableRecord<R>, T> extends CacheIndex<R, T> {

	/**
	 * An emptied list is removed together with its key, so every key present has at least one id.
	 */
	private final Map<T, List<Long>> indexMap = new HashMap<T, List<Long>>();

	protected NonUniqueCacheIndex(String name) {
		super(name);
	}

	/**
	 * Moves the id from the old value's list to the new one. For example, record 7 changing from
	 * "a" to "b" is removed from list a (which is deleted if now empty) and appended to list b.
	 * Both records must carry the same id.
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
		
		if (oldRecord == null) {
			if (newIndexValue != null) {
				addIdToList(newId, newIndexValue);
			}
		} else {
			Long oldId = oldRecord.getId();
			if (!newId.equals(oldId)) {
				throw new IllegalArgumentException("oldRecord id does not match");
			}
			T oldIndexValue = getIndexValue(oldRecord);
			if (oldIndexValue != null) {
				removeIdFromList(newId, oldIndexValue);
			}
			if (newIndexValue != null) {
				addIdToList(newId, newIndexValue);
			}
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
		if (indexValue != null) {
			removeIdFromList(id, indexValue);
		}
	}

	private void addIdToList(Long id, T newIndexValue) {
		List<Long> idList = indexMap.get(newIndexValue);
		if (idList == null) {
			idList = new ArrayList<Long>();
			indexMap.put(newIndexValue, idList);
		}
		idList.add(id);
	}

	private void removeIdFromList(Long id, T oldIndexValue) {
		List<Long> idList = indexMap.get(oldIndexValue);
		// Because id is a Long, this calls List.remove(Object) and removes by value. An int
		// argument would select remove(int) and remove by position instead.
		idList.remove(id);
		if (idList.isEmpty()) {
			indexMap.remove(oldIndexValue);
		}
	}

	/**
	 * Reads all rows for indexValue from the database and passes each to parentCache.update, which
	 * refreshes this index and every other index of the cache. The lock is taken only when there
	 * is at least one row.
	 */
	public void load(T indexValue) {
		if (Constants.VERIFY_DB_LOCKING) {
			DbUtils.checkIfDbAccessWrapped(false);
		}
		Iterator<R> iterator = findInDatabase(indexValue);
		if (iterator.hasNext()) {
			synchronized (parentCache) {
				while (iterator.hasNext()) {
					R record = iterator.next();
					parentCache.update(record);
				}
			}
		}
	}

	/**
	 * Returns clones of the matching cached records and skips ids no longer in the cache.
	 * RecordCache.delete accepts only clones, and save rejects any record that has an id but is
	 * not a clone, so edits must start here.
	 */
	public List<R> getForUpdate(T indexValue) {
		List<R> result = new ArrayList<R>();

		synchronized (parentCache) {
			List<Long> idList = indexMap.get(indexValue);
			if (idList != null) {
				for (Long id : idList) {
					R record = parentCache.get(id);
					if (record != null) {
						result.add(record.clone());
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the cached instances themselves, not copies. Instances cached through save have
	 * isClone cleared, so passing them back to RecordCache.save is rejected.
	 */
	public List<R> get(T indexValue) {
		List<R> result = new ArrayList<R>();

		synchronized (parentCache) {
			List<Long> idList = indexMap.get(indexValue);
			if (idList != null) {
				for (Long id : idList) {
					R record = parentCache.get(id);
					result.add(record);
				}
			}
		}

		return result;
	}

	/**
	 * Works like get, but keeps only the records the filter accepts.
	 */
	public List<R> getFiltered(T indexValue, Filter<R> filter) {
		List<R> result = new ArrayList<R>();

		synchronized (parentCache) {
			List<Long> idList = indexMap.get(indexValue);
			if (idList != null) {
				for (Long id : idList) {
					R record = parentCache.get(id);
					if (filter.accept(record)) {
						result.add(record);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Checks both directions: every cached record with a non-null value must appear in that
	 * value's list, and every listed id must resolve to a cached record with a non-null value. The
	 * comparison of record.getId() with recordId unboxes the Long, so it compares numbers, not
	 * references.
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
			if (indexValue != null) {
				List<Long> idList = indexMap.get(indexValue);
				if (idList == null) {
					throw new IllegalStateException("value " + indexValue + " not found in index");
				}
				if (!idList.contains(recordId)) {
					throw new IllegalStateException("id " + recordId + " not found in index for value " + indexValue);
				}
			}
		}
		for (T value : indexMap.keySet()) {
			List<Long> idList = indexMap.get(value);
			for (long indexId : idList) {
				R record = parentCache.get(indexId);
				if (record == null) {
					throw new IllegalStateException("no cache record found for index entry, value=" + value + ", id="
							+ indexId);
				}
				T indexValue = getIndexValue(record);
				if (indexValue == null) {
					throw new IllegalStateException("record has value null, but is in index for value " + value
							+ ", id=" + indexId);
				}
			}
		}
	}
}
