package com.obtenor.online.apps.inc.vobeapp.service.cache;

import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.CounterRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.JoinPollRequestRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.SettingsRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton that manages the caching of database objects in memory, and provides caching aware methods to access these
 * objects.
 * <p/>
 * For the sub objects of a poll (bubbles, votes, participants), see the
 * {@link #ensureSubObjectsAreLoaded(String)} method.
 * <p/>
 * Several methods of this cache return or accept a list of objects. For example, {@link #getCountersOfPoll(String)}
 * returns a list of {@link CounterRecord}s. Since the individual items are not clones, callers must make sure that they
 * do not modify these objects without wrapping this in a DB transaction, and/or without making a clone of the object.
 */
public class Cache {

    /**
     * The singleton instance.
     */
    private final static Cache INSTANCE = new Cache();

    /**
     * Whether the Android sqlite database is ready to be accessed.
     */
    private volatile boolean databaseReady;

    /**
     * Returns a singleton object to access the cache.
     */
    public static Cache getInstance() {
        // Created eagerly when the class loads, so every caller shares one instance without extra
        // locking.
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private Cache() {
    }

    /**
     * Returns whether the DB has been marked as ready to be accessed.
     */
    public boolean isDatabaseReady() {
        return databaseReady;
    }

    /**
     * Marks that the DB is now ready to be accessed.
     */
    public void setDatabaseReady() {
        // The field is volatile, so other threads see this write without extra locking. There is
        // no way to reset it to false.
        databaseReady = true;
    }

    /**
     * Define the indexes of the SettingsRecord cache. The 'name' field of the record is the primary key.
     */
    private final UniqueCacheIndex<SettingsRecord, String> indexSettingsName =
            new UniqueCacheIndex<SettingsRecord, String>("indexSettingsName") {
                @Override
                protected String getIndexValue(SettingsRecord record) {
                    // The key under which a record is found by getSettings and
                    // getSettingsForUpdate.
                    return record.getName();
                }

                @Override
                protected Iterator<SettingsRecord> findInDatabase(String indexValue) {
                    // Used when this index has to fetch settings from the database.
                    return SettingsRecord.findAsIterator(
                            SettingsRecord.class, "name=?", indexValue);
                }
            };

    /**
     * Create the cache for SettingsRecords.
     */
    private final RecordCache<SettingsRecord> settingsCache =
            new RecordCache<SettingsRecord>("settingsCache") {
                @Override
                protected void init() {
                    // The index fields are declared above their cache because Java initializes
                    // fields in the order they appear. An index declared below would still be null
                    // if init() ran while the cache was being constructed.
                    addIndex(indexSettingsName);
                }

                @Override
                protected Class<SettingsRecord> getRecordClass() {
                    return SettingsRecord.class;
                }
            };

    /**
     * Loads all settings into the cache, overwriting any settings that might already be in the cache.
     */
    public void loadAllSettings() {
        settingsCache.loadAllRecords();
    }

    /**
     * Retrieves a SettingsRecord from the cache, given its name. The returned object should not be modified.
     */
    public SettingsRecord getSettings(String name) {
        return indexSettingsName.get(name);
    }

    /**
     * Retrieves a SettingsRecord from the cache, given its name. Returns a cloned object that may be modified; It
     * should then be saved by a call to {@link #saveSettings(SettingsRecord)}.
     */
    public SettingsRecord getSettingsForUpdate(String name) {
        return indexSettingsName.getForUpdate(name);
    }

    /**
     * Saves a SettingsRecord that has been retrieved from the cache via {@link #getSettingsForUpdate(String)} and
     * modified.
     */
    public void saveSettings(SettingsRecord settingsRecord) {
        settingsCache.save(settingsRecord);
    }

    /**
     * Define the indexes of the PollRecord cache. The 'pid' field of the record is the primary key.
     */
    private final UniqueCacheIndex<PollRecord, String> indexPollPid =
            new UniqueCacheIndex<PollRecord, String>("indexPollPid") {
                @Override
                protected String getIndexValue(PollRecord record) {
                    return record.getPid();
                }

                @Override
                protected Iterator<PollRecord> findInDatabase(String indexValue) {
                    return PollRecord.findAsIterator(
                            PollRecord.class, "pid=?", indexValue);
                }
            };

    /**
     * Create the cache for PollRecords.
     */
    private final RecordCache<PollRecord> pollCache =
            new RecordCache<PollRecord>("pollCache") {
                @Override
                protected void init() {
                    addIndex(indexPollPid);
                }

                @Override
                protected Class<PollRecord> getRecordClass() {
                    return PollRecord.class;
                }
            };

    /**
     * Loads all polls into the cache, overwriting any polls that might already be in the cache.
     */
    public void loadAllPolls() {
        pollCache.loadAllRecords();
    }

    /**
     * Retrieves all Polls from the cache.
     *
     * @param filterOutDeleted     whether to filter out deleted polls
     * @param filterOutNearbyPolls whether to filter out nearby polls
     * @param filterOutNewPolls    whether to filter out new polls
     */
    public List<PollRecord> getAllPolls(boolean filterOutDeleted, boolean filterOutNearbyPolls, boolean filterOutNewPolls) {
        List<PollRecord> pollRecords = pollCache.getAllRecords();
        // With every flag false, the list from the cache is returned as it is, without iterating.
        if (filterOutDeleted || filterOutNearbyPolls || filterOutNewPolls) {
            for (Iterator<PollRecord> it = pollRecords.iterator(); it.hasNext(); ) {
                PollRecord pollRecord = it.next();
                // A poll is removed if any one of the enabled filters matches it.
                if (filterOutDeleted && pollRecord.isDeleted()) {
                    it.remove();
                    // Skip the remaining checks once the poll is removed. Calling
                    // Iterator.remove() twice for one element throws IllegalStateException.
                    continue;
                }
                if (filterOutNearbyPolls && pollRecord.isNearbyPoll()) {
                    it.remove();
                    continue;
                }
                if (filterOutNewPolls && pollRecord.isNewpoll()) {
                    it.remove();
                }
            }
        }
        return pollRecords;
    }

    /**
     * Loads one PollRecord from the database into the cache.
     */
    public void loadPoll(String pid) {
        indexPollPid.load(pid);
    }

    /**
     * Retrieves a PollRecord from the cache, given its pid. The returned object should not be modified.
     */
    public PollRecord getPoll(String pid) {
        return indexPollPid.get(pid);
    }

    /**
     * Retrieves a PollRecord from the cache, given its pid. Returns a cloned object that may be modified; It should then
     * be saved by a call to {@link #savePoll(PollRecord)}.
     */
    public PollRecord getPollForUpdate(String pid) {
        return indexPollPid.getForUpdate(pid);
    }

    /**
     * Saves a PollRecord that has been retrieved from the cache via {@link #getPollForUpdate(String)} and
     * modified.
     */
    public void savePoll(PollRecord pollRecord) {
        pollCache.save(pollRecord);
    }

    /**
     * The pids of the polls whose sub objects (bubbles, votes, participants) have already been loaded into the cache.
     * Sub objects are only deleted together with their poll, so it is enough to know whether the sub objects of a poll
     * have been loaded at all.
     */
    private final Set<String> pidsWithLoadedSubObjects = new HashSet<String>();
    /**
     * Guards pidsWithLoadedSubObjects, which is a plain HashSet. It also makes the check and the
     * loading below one step.
     */
    private final Object subObjectLoadingLock = new Object();

    /**
     * Loads all bubbles, votes and participants belonging to the given pid from the database into the cache, unless
     * this has already been done for that pid.
     */
    public void ensureSubObjectsAreLoaded(String pid) {
        // Holding the lock across the check and the loads keeps two threads from loading the same
        // poll's sub objects at the same time.
        synchronized (subObjectLoadingLock) {
            if (!pidsWithLoadedSubObjects.contains(pid)) {
                loadBubblesOfPoll(pid);
                loadParticipantsOfPoll(pid);
                loadVotesOfPoll(pid);
                // The pid is added only after all three loads have returned. If one of them
                // throws, the next call tries the whole load again.
                pidsWithLoadedSubObjects.add(pid);
            }
        }
    }

    /**
     * Deletes a Poll, including all of its sub objects, from the cache and from the database.
     */
    public void deletePollWithSubObjects(String pid) {
        // Loading first makes the ForUpdate lists below contain every sub object in the database.
        // The deletes only reach records that are in the cache.
        ensureSubObjectsAreLoaded(pid);
        // The three lists are gathered and deleted one record at a time through their caches, so
        // the indexes stay in step with the database.
        for (BubbleRecord bubbleRecord : getBubblesOfPollForUpdate(pid)) {
            deleteBubble(bubbleRecord);
        }
        for (ParticipantRecord participantRecord : getParticipantsOfPollForUpdate(pid)) {
            deleteParticipant(participantRecord);
        }
        for (VoteRecord voteRecord : getVotesOfPollForUpdate(pid)) {
            deleteVote(voteRecord);
        }
        PollRecord pollRecord = getPollForUpdate(pid);
        // The poll can be missing from the cache, for example when loadPoll was never called for
        // this pid. Then getPollForUpdate returns null.
        if (pollRecord != null) {
            pollCache.delete(pollRecord);
        }
        // Join requests are not cached, so they are deleted straight in the database.
        JoinPollRequestRecord.deleteAllByPid(pid);
        synchronized (subObjectLoadingLock) {
            // Cleared last, so a later ensureSubObjectsAreLoaded for the same pid reads from the
            // database again and does not rely on the emptied cache.
            pidsWithLoadedSubObjects.remove(pid);
        }
    }

    /**
     * Define the indexes of the BubbleRecord cache: a non unique index on pid and a unique index on (pid, bid).
     */
    private final NonUniqueCacheIndex<BubbleRecord, String> indexBubblePid =
            new NonUniqueCacheIndex<BubbleRecord, String>("indexBubblePid") {
                @Override
                protected String getIndexValue(BubbleRecord record) {
                    return record.getPid();
                }

                @Override
                protected Iterator<BubbleRecord> findInDatabase(String indexValue) {
                    return BubbleRecord.findAsIterator(
                            BubbleRecord.class, "pid=?", indexValue);
                }
            };

    private final UniqueCacheIndex<BubbleRecord, String> indexBubblePidBid =
            new UniqueCacheIndex<BubbleRecord, String>("indexBubblePidBid") {
                @Override
                protected String getIndexValue(BubbleRecord record) {
                    // The key is "pid/bid", for example "p1/b7". getBubble and getBubbleForUpdate
                    // must build their key the same way.
                    return record.getPid() + '/' + record.getBid();
                }

                @Override
                protected Iterator<BubbleRecord> findInDatabase(String indexValue) {
                    // This index never fetches from the database. A bubble is found here only
                    // after the bubbles of its poll have been loaded by pid, e.g. via
                    // ensureSubObjectsAreLoaded.
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    /**
     * Create the cache for BubbleRecords.
     */
    private final RecordCache<BubbleRecord> bubbleCache =
            new RecordCache<BubbleRecord>("bubbleCache") {
                @Override
                protected void init() {
                    addIndex(indexBubblePid);
                    addIndex(indexBubblePidBid);
                }

                @Override
                protected Class<BubbleRecord> getRecordClass() {
                    return BubbleRecord.class;
                }
            };

    /**
     * Defines a filter to fetch undeleted bubbles.
     */
    private static final Filter<BubbleRecord> UNDELETED_BUBBLES_FILTER =
            new Filter<BubbleRecord>() {
                @Override
                public boolean accept(BubbleRecord record) {
                    // A bubble with a delete time stays stored. It is only hidden by this filter.
                    return record.getDeletetime() == null;
                }
            };

    /**
     * Loads all bubbles belonging to the given pid from the database into the cache.
     */
    private void loadBubblesOfPoll(String pid) {
        // Called only from ensureSubObjectsAreLoaded, which records that the pid has been loaded.
        indexBubblePid.load(pid);
    }

    /**
     * Retrieves all BubbleRecords belonging to the poll with the given pid from the cache. Skips deleted bubbles. The
     * returned objects should not be modified.
     */
    public List<BubbleRecord> getUndeletedBubblesOfPoll(String pid) {
        return indexBubblePid.getFiltered(pid, UNDELETED_BUBBLES_FILTER);
    }

    /**
     * Retrieves all undeleted BubbleRecords belonging to the poll with the given pid directly from the database.
     */
    public List<BubbleRecord> getUndeletedBubblesOfPollUncached(String pid) {
        // Reads the database, bypassing the cache. The same filter as the cached variant is then
        // applied in memory.
        List<BubbleRecord> bubbleRecords = BubbleRecord.find(BubbleRecord.class, "pid = ?", pid);
        for (Iterator<BubbleRecord> it = bubbleRecords.iterator(); it.hasNext(); ) {
            if (!UNDELETED_BUBBLES_FILTER.accept(it.next())) {
                it.remove();
            }
        }
        return bubbleRecords;
    }

    /**
     * Retrieves all BubbleRecords belonging to the poll with the given pid from the cache. Returns cloned objects that
     * may be modified; They should then be saved by a call to {@link #saveBubble(BubbleRecord)}.
     */
    public List<BubbleRecord> getBubblesOfPollForUpdate(String pid) {
        return indexBubblePid.getForUpdate(pid);
    }

    /**
     * Retrieves a BubbleRecord from the cache, given its pid and bid. The returned object should not be modified.
     */
    public BubbleRecord getBubble(String pid, String bid) {
        return indexBubblePidBid.get(pid + '/' + bid);
    }

    /**
     * Retrieves a BubbleRecord directly from the database, given its pid and bid. Returns null if there is none.
     */
    public BubbleRecord getBubbleUncached(String pid, String bid) {
        List<BubbleRecord> bubbleRecords =
                BubbleRecord.find(BubbleRecord.class, "pid = ? AND bid = ?", pid, bid);
        // If several rows match, only the first one is returned.
        return bubbleRecords.isEmpty() ? null : bubbleRecords.get(0);
    }

    /**
     * Retrieves a BubbleRecord from the cache, given its pid and bid. Returns a cloned object that may be modified; It
     * should then be saved by a call to {@link #saveBubble(BubbleRecord)}.
     */
    public BubbleRecord getBubbleForUpdate(String pid, String bid) {
        return indexBubblePidBid.getForUpdate(pid + '/' + bid);
    }

    /**
     * Saves a BubbleRecord that has been retrieved from the cache via {@link #getBubbleForUpdate(String,String)} and
     * modified.
     */
    public void saveBubble(BubbleRecord bubbleRecord) {
        bubbleCache.save(bubbleRecord);
    }

    /**
     * Deletes a BubbleRecord in the cache and in the database.
     */
    public void deleteBubble(BubbleRecord bubbleRecord) {
        bubbleCache.delete(bubbleRecord);
    }

    /**
     * Define the indexes of the ParticipantRecord cache: a non unique index on pid, a unique index on (pid, aid) and a
     * non unique index on uid.
     */
    private final NonUniqueCacheIndex<ParticipantRecord, String> indexParticipantPid =
            new NonUniqueCacheIndex<ParticipantRecord, String>("indexParticipantPid") {
                @Override
                protected String getIndexValue(ParticipantRecord record) {
                    return record.getPid();
                }

                @Override
                protected Iterator<ParticipantRecord> findInDatabase(String indexValue) {
                    return ParticipantRecord.findAsIterator(
                            ParticipantRecord.class, "pid=?", indexValue);
                }
            };

    private final UniqueCacheIndex<ParticipantRecord, String> indexParticipantPidAid =
            new UniqueCacheIndex<ParticipantRecord, String>("indexParticipantPidAid") {
                @Override
                protected String getIndexValue(ParticipantRecord record) {
                    // The key is "pid/aid". getParticipant and getParticipantForUpdate build it
                    // the same way.
                    return record.getPid() + '/' + record.getAid();
                }

                @Override
                protected Iterator<ParticipantRecord> findInDatabase(String indexValue) {
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    private final NonUniqueCacheIndex<ParticipantRecord, String> indexParticipantUid =
            new NonUniqueCacheIndex<ParticipantRecord, String>("indexParticipantUid") {
                @Override
                protected String getIndexValue(ParticipantRecord record) {
                    // Groups one user's participations across all polls. It covers only polls
                    // whose participants have been loaded.
                    return record.getUid();
                }

                @Override
                protected Iterator<ParticipantRecord> findInDatabase(String indexValue) {
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    /**
     * Create the cache for ParticipantRecords.
     */
    private final RecordCache<ParticipantRecord> participantCache =
            new RecordCache<ParticipantRecord>("participantCache") {
                @Override
                protected void init() {
                    addIndex(indexParticipantPid);
                    addIndex(indexParticipantPidAid);
                    addIndex(indexParticipantUid);
                }

                @Override
                protected Class<ParticipantRecord> getRecordClass() {
                    return ParticipantRecord.class;
                }
            };

    /**
     * Loads all participants belonging to the poll with the given pid from the database into the cache.
     */
    private void loadParticipantsOfPoll(String pid) {
        indexParticipantPid.load(pid);
    }

    /**
     * Retrieves all ParticipantRecords belonging to the poll with the given pid from the cache. The returned objects
     * should not be modified.
     */
    public List<ParticipantRecord> getParticipantsOfPoll(String pid) {
        // Returns only what has been loaded for this pid. Call ensureSubObjectsAreLoaded(pid)
        // first to get the full set.
        return indexParticipantPid.get(pid);
    }

    /**
     * Retrieves all ParticipantRecords belonging to the poll with the given pid from the cache. Returns cloned objects
     * that may be modified; They should then be saved by a call to {@link #saveParticipant(ParticipantRecord)}.
     */
    public List<ParticipantRecord> getParticipantsOfPollForUpdate(String pid) {
        return indexParticipantPid.getForUpdate(pid);
    }

    /**
     * Retrieves a ParticipantRecord from the cache, given its pid and aid. The returned object should not be modified.
     */
    public ParticipantRecord getParticipant(String pid, String aid) {
        return indexParticipantPidAid.get(pid + '/' + aid);
    }

    /**
     * Retrieves a ParticipantRecord directly from the database, given its pid and aid. Returns null if there is none.
     */
    public ParticipantRecord getParticipantUncached(String pid, String aid) {
        List<ParticipantRecord> participantRecords =
                ParticipantRecord.find(ParticipantRecord.class, "pid = ? AND aid = ?", pid, aid);
        return participantRecords.isEmpty() ? null : participantRecords.get(0);
    }

    /**
     * Retrieves a ParticipantRecord from the cache, given its pid and aid. Returns a cloned object that may be
     * modified; It should then be saved by a call to {@link #saveParticipant(ParticipantRecord)}.
     */
    public ParticipantRecord getParticipantForUpdate(String pid, String aid) {
        return indexParticipantPidAid.getForUpdate(pid + '/' + aid);
    }

    /**
     * Retrieves all participants having the same uid from the cache. The returned objects should not be modified.
     */
    public List<ParticipantRecord> getParticipantsByUid(String uid) {
        // Only participants of polls already loaded into the cache are included.
        // getParticipantsByUidUncached reads every poll.
        return indexParticipantUid.get(uid);
    }

    /**
     * Retrieves all participants having the same uid from the database.
     */
    public List<ParticipantRecord> getParticipantsByUidUncached(String uid) {
        return ParticipantRecord.find(ParticipantRecord.class, "uid = ?", uid);
    }

    /**
     * Retrieves all participants having the same uid from the cache. Returns cloned objects that may be modified; It
     * should then be saved by a call to {@link #saveParticipant(ParticipantRecord)}.
     */
    public List<ParticipantRecord> getParticipantsByUidForUpdate(String uid) {
        return indexParticipantUid.getForUpdate(uid);
    }

    /**
     * Helper class to get around the problem that a variable captured by a Runnable must be final.
     */
    private static class StringValue {
        /**
         * Written inside the Runnable and read after it has run. The field can change while the
         * holder reference stays final.
         */
        String value;
    }

    /**
     * Retrieves the aid of the participant having the given pid and uid directly from the database, or null if there
     * is no such participant.
     */
    public String getParticipantAidByUid(final String pid, final String uid) {
        // An anonymous class can only capture final locals, so the result goes through this
        // holder.
        final StringValue result = new StringValue();
        DbUtils.doWithoutTransaction(new Runnable() {
            @Override
            public void run() {
                List<ParticipantRecord> participantRecords =
                        ParticipantRecord.find(ParticipantRecord.class, "pid = ? AND uid = ?", pid, uid);
                // Only the first match is used. With no match, the value is null.
                result.value = participantRecords.isEmpty() ? null : participantRecords.get(0).getAid();
            }
        });
        // Read after doWithoutTransaction has returned.
        return result.value;
    }

    /**
     * Saves a ParticipantRecord that has been retrieved from the cache via {@link #getParticipantForUpdate(String,
     * String)} and modified.
     */
    public void saveParticipant(ParticipantRecord participantRecord) {
        participantCache.save(participantRecord);
    }

    /**
     * Deletes a ParticipantRecord in the cache and in the database.
     */
    public void deleteParticipant(ParticipantRecord participantRecord) {
        participantCache.delete(participantRecord);
    }

    /**
     * Define the indexes of the VoteRecord cache: a unique index on (pid, aid, bid), and for fast retrieval of all items
     * belonging to a certain Poll, a non unique index based on pid.
     */
    private final NonUniqueCacheIndex<VoteRecord, String> indexVotePid =
            new NonUniqueCacheIndex<VoteRecord, String>("indexVotePid") {
                @Override
                protected String getIndexValue(VoteRecord record) {
                    return record.getPid();
                }

                @Override
                protected Iterator<VoteRecord> findInDatabase(String indexValue) {
                    return BubbleRecord.findAsIterator(VoteRecord.class, "pid=?", indexValue);
                }
            };

    private final UniqueCacheIndex<VoteRecord, String> indexVotePidAidBid =
            new UniqueCacheIndex<VoteRecord, String>("indexVotePidAidBid") {
                @Override
                protected String getIndexValue(VoteRecord record) {
                    // The key is "pid/aid/bid", for example "p1/a2/b7". getVote and
                    // getVoteForUpdate build it in the same order.
                    return record.getPid() + '/' + record.getAid() + '/' + record.getBid();
                }

                @Override
                protected Iterator<VoteRecord> findInDatabase(String indexValue) {
                    // Votes are reached only after loading by pid, so this index never needs the
                    // database.
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    /**
     * Create the cache for VoteRecords.
     */
    private final RecordCache<VoteRecord> voteCache =
            new RecordCache<VoteRecord>("voteCache") {
                @Override
                protected void init() {
                    addIndex(indexVotePid);
                    addIndex(indexVotePidAidBid);
                }

                @Override
                protected Class<VoteRecord> getRecordClass() {
                    return VoteRecord.class;
                }
            };

    /**
     * Loads all votes belonging to the poll with the given pid from the database into the cache.
     */
    private void loadVotesOfPoll(String pid) {
        indexVotePid.load(pid);
    }

    /**
     * Retrieves all VoteRecords belonging to the poll with the given pid from the cache. The returned objects should not
     * be modified.
     */
    public List<VoteRecord> getVotesOfPoll(String pid) {
        return indexVotePid.get(pid);
    }

    /**
     * Retrieves all VoteRecords belonging to the poll with the given pid from the cache. Returns cloned objects that
     * may be modified; They should then be saved by a call to {@link #saveVote(VoteRecord)}.
     */
    public List<VoteRecord> getVotesOfPollForUpdate(String pid) {
        return indexVotePid.getForUpdate(pid);
    }

    /**
     * Retrieves a VoteRecord from the cache, given its pid, aid and bid. The returned object should not be modified.
     */
    public VoteRecord getVote(String pid, String aid, String bid) {
        return indexVotePidAidBid.get(pid + '/' + aid + '/' + bid);
    }

    /**
     * Retrieves a VoteRecord from the cache, given its pid, aid and bid. Returns a cloned object that may be modified;
     * It should then be saved by a call to {@link #saveVote(VoteRecord)}.
     */
    public VoteRecord getVoteForUpdate(String pid, String aid, String bid) {
        return indexVotePidAidBid.getForUpdate(pid + '/' + aid + '/' + bid);
    }

    /**
     * Saves a VoteRecord that has been retrieved from the cache via {@link #getVoteForUpdate(String,String,String)} and
     * modified.
     */
    public void saveVote(VoteRecord voteRecord) {
        voteCache.save(voteRecord);
    }

    /**
     * Deletes a VoteRecord in the cache and in the database.
     */
    public void deleteVote(VoteRecord voteRecord) {
        voteCache.delete(voteRecord);
    }

    /**
     * Define the indexes of the UserRecord cache: a unique index on uid and a non unique index on the matched contact id.
     */
    private final UniqueCacheIndex<UserRecord, String> indexUserUid =
            new UniqueCacheIndex<UserRecord, String>("indexUserUid") {
                @Override
                protected String getIndexValue(UserRecord record) {
                    return record.getUid();
                }

                @Override
                protected Iterator<UserRecord> findInDatabase(String indexValue) {
                    return UserRecord.findAsIterator(UserRecord.class, "uid=?", indexValue);
                }
            };

    private NonUniqueCacheIndex<UserRecord,String> indexMatchedContactId = new NonUniqueCacheIndex<UserRecord, String>("indexMatchedContactId"){
        @Override
        protected String getIndexValue(UserRecord record) {
            // Several users can share one matched contact id, so this index is non unique.
            return record.getMatchedContactId();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Iterator<UserRecord> findInDatabase(String indexValue) {
            return UserRecord.findAsIterator(UserRecord.class, "matched_contact_id = ?", indexValue);
        }
    };
    /**
     * Create the cache for UserRecords.
     */
    private final RecordCache<UserRecord> userCache =
            new RecordCache<UserRecord>("userCache") {
                @Override
                protected void init() {
                    addIndex(indexUserUid);
                    addIndex(indexMatchedContactId);
                }

                @Override
                protected Class<UserRecord> getRecordClass() {
                    return UserRecord.class;
                }
            };

    /**
     * Loads all users into the cache, overwriting any users that might already be in the cache.
     */
    public void loadAllUsers() {
        userCache.loadAllRecords();
    }

    /**
     * Retrieves all Users from the cache.
     */
    public List<UserRecord> getAllUsers() {
        return userCache.getAllRecords();
    }

    /**
     * Makes sure that the given User records are available in the cache. Users that are not yet in the cache are loaded
     * from the DB.
     *
     * @return All existing user records, including those that have been found in the cache already.
     */
    public List<UserRecord> loadUsersByUid(String... uids) {
        List<UserRecord> userRecords = new ArrayList<UserRecord>(uids.length);
        for (String uid : uids) {
            // Look in the cache first. The database is hit only for uids that are not cached yet.
            UserRecord userRecord = indexUserUid.get(uid);
            if (userRecord == null) {
                indexUserUid.load(uid);
                // Read again after the load because load() does not return the record. It stays
                // null if the database has no user with this uid.
                userRecord = indexUserUid.get(uid);
            }
            // Unknown uids are skipped. For example, 3 uids of which 1 is unknown give 2 records,
            // so positions do not line up with uids.
            if (userRecord != null) {
                userRecords.add(userRecord);
            }
        }
        return userRecords;
    }

    /**
     * See {@link #loadUsersByUid(String...)}
     */
    public List<UserRecord> loadUsersByUid(Collection<String> uids) {
        // Only copies the collection into an array. Duplicate uids give duplicate records.
        return loadUsersByUid(uids.toArray(new String[uids.size()]));
    }

    /**
     * Retrieves a UserRecord from the cache, given its uid. The returned object should not be modified.
     */
    public UserRecord getUser(String uid) {
        return indexUserUid.get(uid);
    }

    /**
     * Retrieves a UserRecord directly from the database, given its uid. Returns null if there is none.
     */
    public UserRecord getUserUncached(String uid) {
        List<UserRecord> userRecords = UserRecord.find(UserRecord.class, "uid = ?", uid);
        return userRecords.isEmpty() ? null : userRecords.get(0);
    }

    /**
     * Retrieves a UserRecord from the cache, given its uid. Returns a cloned object that may be modified; It should then
     * be saved by a call to {@link #saveUser(UserRecord)}.
     */
    public UserRecord getUserForUpdate(String uid) {
        return indexUserUid.getForUpdate(uid);
    }

    /**
     * Saves a UserRecord that has been retrieved from the cache via {@link #getUserForUpdate(String)} and modified.
     */
    public void saveUser(UserRecord userRecord) {
        userCache.save(userRecord);
    }

    /**
     * Deletes a UserRecord in the cache and in the database.
     */
    public void deleteUser(UserRecord userRecord) {
        userCache.delete(userRecord);
    }

    /**
     * Define the indexes of the CounterRecord cache: non unique indexes on 'pid' and on 'uid', which can be used to
     * retrieve all CounterRecords belonging to a certain poll or user, and a unique compound index on (pid,type[,uid]).
     * None of these indexes can be used to fetch records from the database.
     */
    private final NonUniqueCacheIndex<CounterRecord, String> indexCounterPid =
            new NonUniqueCacheIndex<CounterRecord, String>("indexCounterPid") {
                @Override
                protected String getIndexValue(CounterRecord record) {
                    return record.getPid();
                }

                @Override
                protected Iterator<CounterRecord> findInDatabase(String indexValue) {
                    // Counters come only from loadAllCounters, so none of the counter indexes
                    // fetch from the database.
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    private final NonUniqueCacheIndex<CounterRecord, String> indexCounterUid =
            new NonUniqueCacheIndex<CounterRecord, String>("indexCounterUid") {
                @Override
                protected String getIndexValue(CounterRecord record) {
                    return record.getUid();
                }

                @Override
                protected Iterator<CounterRecord> findInDatabase(String indexValue) {
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    private final UniqueCacheIndex<CounterRecord, String> indexCounterPidTypeUid =
            new UniqueCacheIndex<CounterRecord, String>("indexCounterPidTypeUid") {
                @Override
                protected String getIndexValue(CounterRecord record) {
                    // The key must be built by getCompoundKeyForCounterRecord, the same helper
                    // that getCounterForUpdate uses.
                    return getCompoundKeyForCounterRecord(
                            record.getPid(), record.getType(), record.getUid());
                }

                @Override
                protected Iterator<CounterRecord> findInDatabase(String indexValue) {
                    throw new UnsupportedOperationException("findInDatabase() not supported for this index");
                }
            };

    /**
     * Create the cache of all CounterRecords.
     */
    private final RecordCache<CounterRecord> counterCache =
            new RecordCache<CounterRecord>("counterCache") {
                @Override
                protected void init() {
                    addIndex(indexCounterPid);
                    addIndex(indexCounterUid);
                    addIndex(indexCounterPidTypeUid);
                }

                @Override
                protected Class<CounterRecord> getRecordClass() {
                    return CounterRecord.class;
                }
            };

    /**
     * Builds the compound key for the compound index on (pid,type[,uid]), like "abcd/3/1234".
     *
     * @param pid  the 'pid' field of the CounterRecord
     * @param type the 'type' field of the CounterRecord
     * @param uid  the 'uid' field of the CounterRecord
     * @return a string containing the compound key that should be used to query the "indexCounterPidTypeUid" index
     */
    private static String getCompoundKeyForCounterRecord(String pid, int type, String uid) {
        // A null uid leaves the last part out. For example, pid "abcd" and type 3 give "abcd/3",
        // and with uid "1234" they give "abcd/3/1234".
        return uid == null ? pid + '/' + type : pid + '/' + type + '/' + uid;
    }

    /**
     * Loads all counters into the cache, overwriting any counters that might already be in the cache.
     */
    public void loadAllCounters() {
        counterCache.loadAllRecords();
    }

    /**
     * Retrieves all CounterRecords from the cache.
     */
    public List<CounterRecord> getAllCounters() {
        return counterCache.getAllRecords();
    }

    /**
     * Retrieves all CounterRecords for the given pid from the cache. The returned objects should not be modified.
     */
    public List<CounterRecord> getCountersOfPoll(String pid) {
        return indexCounterPid.get(pid);
    }

    /**
     * Retrieves all CounterRecords for the given uid from the cache. The returned objects should not be modified.
     */
    public List<CounterRecord> getCountersOfUser(String uid) {
        return indexCounterUid.get(uid);
    }

    /**
     * Retrieves all CounterRecords for the given uid from the cache. The returned objects can be modified, but should be
     * saved again via {@link #saveCounter(CounterRecord)}.
     */
    public List<CounterRecord> getCountersOfUserForUpdate(String uid) {
        return indexCounterUid.getForUpdate(uid);
    }

    /**
     * Retrieves a CounterRecord by its (pid,type[,uid]) field. Returns a cloned object that may be modified; It should
     * then be saved by a call to {@link #saveCounter(CounterRecord)}.
     */
    public CounterRecord getCounterForUpdate(String pid, int type, String uid) {
        // Counters without a uid are looked up by passing null as uid.
        String key = getCompoundKeyForCounterRecord(pid, type, uid);
        return indexCounterPidTypeUid.getForUpdate(key);
    }

    /**
     * Saves a CounterRecord whose values have been modified (retrieved from the cache via {@link
     * #getCounterForUpdate(String,int,String)}).
     */
    public void saveCounter(CounterRecord counterRecord) {
        counterCache.save(counterRecord);
    }

    /**
     * Deletes a CounterRecord in the cache and in the database.
     */
    public void deleteCounter(CounterRecord counterRecord) {
        counterCache.delete(counterRecord);
    }

    /**
     * Checks if the cache contents is consistent with the database if {@link Constants#VERIFY_CACHE_CONSISTENCY} is
     * set, and verifies the DB lock stack if {@link Constants#VERIFY_DB_LOCKING} is set.
     */
    public void verifyConsistency() {
        // Consistency checks run only while the flag in Constants is set.
        if (Constants.VERIFY_CACHE_CONSISTENCY) {
            settingsCache.verifyConsistency();
            pollCache.verifyConsistency();
            bubbleCache.verifyConsistency();
            participantCache.verifyConsistency();
            voteCache.verifyConsistency();
            userCache.verifyConsistency();
            counterCache.verifyConsistency();
        }
        if (Constants.VERIFY_DB_LOCKING) {
            // Checks that every database lock taken has been released again.
            DbUtils.verifyStackEmpty();
        }
    }

}
