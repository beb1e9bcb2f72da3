package com.obtenor.online.apps.inc.vobeapp.service.cache;

/**
 * Decides which records are accepted, e.g. by {@link Cache#getUndeletedBubblesOfPoll(String)}.
 */
public interface Filter<R extends CloneableRecord<R>> {

    /**
     * Checks if a record should be contained in the filtered result.
     */
    boolean accept(R record);

}
