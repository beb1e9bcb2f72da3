package com.obtenor.online.apps.inc.vobeapp.service.cache;

import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupMemberRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of user groups and their members. Every public method locks on INSTANCE, which
 * is the only instance, so it is the same monitor as this.
 */
public class UserGroupCache {
    private static final UserGroupCache INSTANCE = new UserGroupCache();
    private static final Logger LOGGER = Logger.getLogger(UserGroupCache.class);
    /**
     * Stays null until the first lazy load. Null means "not loaded yet", while an empty map means
     * the store held no groups.
     */
    private Map<String, UserGroupRecord> gidUserGroupRecordMap;
    /**
     * Member lists are cached per gid and changed in place by the member update and delete
     * methods. Callers only ever receive copies.
     */
    private final Map<String, List<UserGroupMemberRecord>> gidUserGroupMembersMap = new HashMap<>();

    private UserGroupCache() {
    }

    /**
     * @return the singleton instance of the cache.
     */
    public static UserGroupCache getInstance() {
        return INSTANCE;
    }

    /**
     * @return a copy of all cached user groups.
     */
    public Collection<UserGroupRecord> getAllUserGroups() {
        synchronized (INSTANCE) {
            lazyLoadUserGroupRecords();
            return new ArrayList<>(gidUserGroupRecordMap.values());
        }
    }

    /**
     * The caller must hold the INSTANCE lock. Groups load from the store only once: an empty
     * result leaves an empty map and is not reloaded.
     */
    private void lazyLoadUserGroupRecords() {
        if (gidUserGroupRecordMap == null) {
            gidUserGroupRecordMap = new HashMap<>();
            List<UserGroupRecord> userGroupRecords = UserGroupRecord.listAll(UserGroupRecord.class);
            for (UserGroupRecord userGroupRecord : userGroupRecords) {
                // If two records share a gid, the later one replaces the earlier.
                gidUserGroupRecordMap.put(userGroupRecord.getGid(), userGroupRecord);
            }
        }
    }

    /**
     * Returns all members of the group with the specified group id.
     *
     * @param gid the id of the user group.
     * @return a copy of all user group members of the specified user group.
     */
    public Collection<UserGroupMemberRecord> getAllMembersOfGroup(String gid) {
        synchronized (INSTANCE) {
            return new ArrayList<>(getUserGroupMemberRecords(gid));
        }
    }

    /**
     * Returns all member user ids of the group with the specified group id.
     *
     * @param gid the id of the user group.
     * @return a copy of all user group members uids of the specified user group.
     */
    public Collection<String> getAllMemberUidsOfGroup(String gid) {
        synchronized (INSTANCE) {
            List<UserGroupMemberRecord> memberRecords = getUserGroupMemberRecords(gid);
            List<String> memberUids = new ArrayList<>(memberRecords.size());
            for (UserGroupMemberRecord memberRecord : memberRecords) {
                memberUids.add(memberRecord.getUid());
            }
            return memberUids;
        }
    }

    /**
     * The caller must hold the INSTANCE lock. The result is cached even when it is empty, so a gid
     * with no members is not queried again until its entry is removed.
     */
    private List<UserGroupMemberRecord> getUserGroupMemberRecords(String gid) {
        List<UserGroupMemberRecord> memberRecords = gidUserGroupMembersMap.get(gid);
        if (memberRecords == null) {
            memberRecords = UserGroupMemberRecord.find(UserGroupMemberRecord.class, "gid = ?", gid);
            gidUserGroupMembersMap.put(gid, memberRecords);
        }
        return memberRecords;
    }

    /**
     * Adds the specified user group to the cache or replaces the cached one with the same gid,
     * and drops the cached members of that group.
     * Afterwards a local broadcast with action "user_group_updated" and a string extra
     * for the gid under "gid" will be sent.
     *
     * @param userGroupRecord the user's group to add/update.
     */
    public void updateUserGroupRecord(UserGroupRecord userGroupRecord) {
        synchronized (INSTANCE) {
            lazyLoadUserGroupRecords();
            gidUserGroupRecordMap.put(userGroupRecord.getGid(), userGroupRecord);
            // Removing the member list makes the next member query for this gid reload it from the
            // store.
            gidUserGroupMembersMap.remove(userGroupRecord.getGid());
        }
        // This is sent after the lock is released, so the cache already holds the new record when
        // the broadcast goes out.
        LocalBroadcastManager.getInstance(BubblesApp.getContext())
                .sendBroadcast(
                        Task.createLocalBroadcast("user_group_updated").putExtra("gid", userGroupRecord.getGid()));
    }

    /**
     * Removes the specified user group from the cache if it was present. Deletes all group
     * members as well.
     *
     * @param userGroupRecord the user group record to remove from the cache.
     */
    public void deleteUserGroupRecord(UserGroupRecord userGroupRecord) {
        synchronized (INSTANCE) {
            // This loads the members from the store if they are not cached yet, so they are
            // deleted even if they were never queried. The copy keeps the loop independent of the
            // cached list.
            List<UserGroupMemberRecord> memberRecords = new ArrayList<>(getUserGroupMemberRecords(userGroupRecord.getGid()));
            for (UserGroupMemberRecord userGroupMemberRecord : memberRecords) {
                userGroupMemberRecord.delete();
            }
            gidUserGroupMembersMap.remove(userGroupRecord.getGid());

            // If groups were never loaded there is nothing to remove, and this check avoids
            // triggering a load just to delete.
            if (gidUserGroupRecordMap != null) {
                gidUserGroupRecordMap.remove(userGroupRecord.getGid());
            }
        }
    }

    /**
     * Replaces the cached member with the same uid in the member's group, or adds the
     * specified member if none with that uid was cached yet.
     *
     * @param userGroupMemberRecord the user group member to add/update.
     */
    public void updateUserGroupMemberRecord(UserGroupMemberRecord userGroupMemberRecord) {
        synchronized (INSTANCE) {
            lazyLoadUserGroupRecords();
            List<UserGroupMemberRecord> memberRecords = getUserGroupMemberRecords(userGroupMemberRecord.getGid());
            // Members match by uid, and only the first match is replaced. Returning inside the
            // block still releases the lock.
            for (int i = 0; i < memberRecords.size(); i++) {
                if (memberRecords.get(i).getUid().equals(userGroupMemberRecord.getUid())) {
                    memberRecords.set(i, userGroupMemberRecord);
                    return;
                }
            }
            memberRecords.add(userGroupMemberRecord);
        }
    }

    /**
     * Deletes the specified member from the cache if it was present.
     *
     * @param userGroupMemberRecord the user group member to delete.
     */
    public void deleteUserGroupMemberRecord(UserGroupMemberRecord userGroupMemberRecord) {
        synchronized (INSTANCE) {
            List<UserGroupMemberRecord> memberRecords = getUserGroupMemberRecords(userGroupMemberRecord.getGid());
            // Only the first entry with a matching uid leaves the cached list. The store is not
            // touched here.
            for (int i = 0; i < memberRecords.size(); i++) {
                if (memberRecords.get(i).getUid().equals(userGroupMemberRecord.getUid())) {
                    memberRecords.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Retrieves a user group from the cache.
     *
     * @param gid the id of the user group to retrieve.
     * @return null if it is not part of the cache, the user group otherwise.
     */
    public UserGroupRecord getUserGroup(String gid) {
        synchronized (INSTANCE) {
            lazyLoadUserGroupRecords();
            // Returns null for an unknown gid.
            return gidUserGroupRecordMap.get(gid);
        }
    }
}
