/*
 * Builds the contact list by hand and checks how ContactListItemAdapter.filter narrows it. Two
 * friends, a group and Bob's membership in it are saved to the cache in one transaction. Section
 * headers and items for groups, friends and one address-book contact are then handed to the
 * adapter in display order. Each filter call replaces the previous one, and each result is read
 * back through the adapter's count and getItem. An empty term brings all seven items back.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.AddressBookContact;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.AddressBookContactItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.SectionItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItem;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupMemberRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact list's search (ContactListItemAdapter.filter): by the start of any name part, groups also by members. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    @Test
    public void searchTermsMatchNamePartsAndGroupMembers() {
        // The saves below need the cache's database, so the test first waits until it reports
        // ready.
        new Device().waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        final UserRecord bob = user("bob", "Bob Builder");
        final UserRecord carl = user("carl", "Carl");
        final UserGroupRecord team = new UserGroupRecord();
        team.setGid("g1");
        team.setName("Team");
        // Bob's member row is what lets "bu" also keep Team: "Builder" starts with it, and Team
        // has Bob as a member.
        DbUtils.doInTransaction(() -> {
            Cache.getInstance().saveUser(bob);
            Cache.getInstance().saveUser(carl);
            UserGroupMemberRecord member = new UserGroupMemberRecord();
            member.setGid("g1");
            member.setUid("bob");
            member.save();
            team.save();
        });
        SectionItem groups = new SectionItem();
        SectionItem friends = new SectionItem();
        SectionItem addressBook = new SectionItem();
        UserGroupRecordItem teamItem = new UserGroupRecordItem(team);
        UserRecordItem bobItem = new UserRecordItem(bob, null, null);
        UserRecordItem carlItem = new UserRecordItem(carl, null, null);
        // The address-book contact has no account; its name has the parts "Carla" and "Jones", so
        // both "JON" and "car" reach it.
        AddressBookContactItem carla = new AddressBookContactItem(
                new AddressBookContact("Carla Jones", new ArrayList<>(), Arrays.asList("+4917055"), null, null));
        ContactListItemAdapter adapter = new ContactListItemAdapter();
        adapter.setContactListItems(new ArrayList<>(Arrays.asList(groups, teamItem, friends, bobItem, carlItem, addressBook, carla)));

        adapter.filter("bu");
        assertEquals(Arrays.asList(groups, teamItem, friends, bobItem), items(adapter));
        // Upper-case "JON" still finds "Jones", so the match ignores case. Groups and friends have
        // no hit and lose their headers.
        adapter.filter("JON");
        assertEquals("an empty section goes", Arrays.asList(addressBook, carla), items(adapter));
        // "car" starts both "Carl" and "Carla", so one item stays in each of two sections, and the
        // groups header goes.
        adapter.filter("car");
        assertEquals(Arrays.asList(friends, carlItem, addressBook, carla), items(adapter));
        // The comma splits two terms: "te" finds Team, and "ca" finds Carl and Carla. An item
        // stays if any term matches.
        adapter.filter("te, ca");
        assertEquals("any term", Arrays.asList(groups, teamItem, friends, carlItem, addressBook, carla), items(adapter));
        // "ob" occurs inside "Bob" but at the start of no name part, so nothing is left, not even
        // a header.
        adapter.filter("ob");
        assertEquals("only the start of a name part", Arrays.asList(), items(adapter));
        adapter.filter("");
        assertEquals(7, adapter.getItemCount());
    }

    /**
     * A friend-typed user record with the given uid and display name, ready for saveUser.
     */
    private static UserRecord user(String uid, String name) {
        UserRecord user = new UserRecord();
        user.setUid(uid);
        user.setName(name);
        user.setType("friend");
        return user;
    }

    /**
     * Reads the list through the adapter's own count and getItem, so it holds exactly what remains
     * after the last filter call.
     */
    private static List<ContactListItem> items(ContactListItemAdapter adapter) {
        List<ContactListItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }
}
