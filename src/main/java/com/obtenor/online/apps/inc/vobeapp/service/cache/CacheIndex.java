package com.obtenor.online.apps.inc.vobeapp.service.cache;

import java.util.Iterator;

/**
 * One index for our record caches, see {@link RecordCache}.
 */
public abstract class CacheIndex<R extends CloneableRecord<R>, T> {

    // The name of this index
    private final String name;

    // The cache we are added to
    protected RecordCache<R> parentCache;

    protected CacheIndex(String name) {
        // The name identifies this index.
        this.name = name;
    }

    /**
     * The name of this CacheIndex.
     */
    public String getName() {
        return name;
    }

    /**
     * Marks this index as belonging to the given cache. May only be called once.
     */
    protected void setParentCache(RecordCache<R> parentCache) {
        // An index belongs to exactly one cache. A second call throws, so one index instance
        // cannot be added to two caches.
        if (this.parentCache != null) {
            throw new IllegalStateException("setParentCache must only be called once");
        }
        this.parentCache = parentCache;
    }

    /**
     * Computes the key under which a record is kept. It must give the same key as the one callers
     * build for lookups.
     */
    protected abstract T getIndexValue(R record);

    /**
     * Fetches the records for one key from the database. Indexes that cannot do this throw
     * UnsupportedOperationException.
     */
    protected abstract Iterator<R> findInDatabase(T indexValue);

    protected abstract void onRecordUpdate(R oldRecord, R newRecord);

    protected abstract void onRecordDelete(R oldRecord);

    protected abstract void verify();

}
