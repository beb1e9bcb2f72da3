/*
 * Writes group and member rows directly inside DbUtils.doInTransaction and checks what
 * UserGroupCache reports after each of three steps: a first save, a save of a renamed clone, and a
 * delete. A member row for g2, which never gets a group, checks that groups and deletions stay
 * separate.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupMemberRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Group membership as UserGroupCache keeps it while groups are saved, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class UserGroupCacheTest {

    @Test
    public void membershipFollowsSavesAndDeletes() {
        // Records cannot be saved until the database is ready.
        new Device().waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        UserGroupCache groups = UserGroupCache.getInstance();
        final UserGroupRecord team = new UserGroupRecord();
        team.setGid("g1");
        team.setName("Team");
        // The member rows are saved before their group in the same transaction. Only g1 has a
        // group record, which is why the group count is 1.
        DbUtils.doInTransaction(() -> {
            member("g1", "bob");
            member("g1", "carl");
            member("g2", "dave");
            team.save();
        });
        assertEquals(1, groups.getAllUserGroups().size());
        // The uids are compared as sets because the test fixes no order.
        assertEquals(new HashSet<>(Arrays.asList("bob", "carl")), new HashSet<>(groups.getAllMemberUidsOfGroup("g1")));

        // a renamed copy replaces the group, and a member stored meanwhile shows once it is saved
        final UserGroupRecord crew = groups.getUserGroup("g1").clone();
        // The clone keeps gid g1, so saving it leaves one group rather than two.
        crew.setName("Crew");
        DbUtils.doInTransaction(() -> {
            member("g1", "eve");
            crew.save();
        });
        assertEquals(1, groups.getAllUserGroups().size());
        assertEquals("Crew", groups.getUserGroup("g1").getName());
        // Three members: bob, carl and the newly stored eve.
        assertEquals(3, groups.getAllMemberUidsOfGroup("g1").size());

        DbUtils.doInTransaction(() -> groups.getUserGroup("g1").delete());
        assertNull(groups.getUserGroup("g1"));
        assertEquals(0, groups.getAllMemberUidsOfGroup("g1").size());
        // Zero UserGroupRecord rows remain in the database itself, not just in the cache.
        assertEquals(0, UserGroupRecord.count(UserGroupRecord.class));
        assertEquals("only the group's members go", 1, UserGroupMemberRecord.count(UserGroupMemberRecord.class));
    }

    /**
     * Saves one member row without checking that its group exists.
     */
    private static void member(String gid, String uid) {
        UserGroupMemberRecord member = new UserGroupMemberRecord();
        member.setGid(gid);
        member.setUid(uid);
        member.save();
    }
}
