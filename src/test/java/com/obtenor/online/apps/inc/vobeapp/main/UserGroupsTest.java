/*
 * Runs the whole life of a user group through the UI. Ann selects two contacts, creates "Team",
 * and sees its members listed. She reopens the group, renames it to "Crew" and starts the vobe
 * wizard from it. She then backs out to the contacts tab and opens the group's dialog with a long
 * press. While the dialog is open, Bob's phone changes his name, which reloads the contacts under
 * it. Ann then deletes the group. Finally the test checks that the cache and both tables are
 * empty.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CreateVobeActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.UserGroupActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItem;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupMemberRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * User groups: create one from chosen contacts, open and rename it, start a vobe with it, delete it (while the
 * contacts were loaded again under its dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class UserGroupsTest {

    @Test
    public void createRenameUseAndDeleteAGroup() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        MainScreen.phone(device, "Carl", "+491705550001", true);
        MainScreen.launchAsAnn(device);
        device.clickText("Contacts");
        device.waitFor("the contacts", () -> device.shows("Bob") && device.shows("Carl"));
        device.click(device.rowWithText("Bob").findViewById(R.id.userImage));
        device.click(device.rowWithText("Carl").findViewById(R.id.userImage));
        // The new-group button only applies to the contacts selected just before.
        device.click(R.id.new_group_button);
        device.waitForActivity(UserGroupActivity.class);
        device.waitFor("the name field", () -> device.view(R.id.titleEdit).isShown());
        device.type(R.id.titleEdit, "Team");
        device.click(R.id.user_group_create_button);
        device.waitForActivity(MainActivity.class);
        device.waitFor("the new group", () -> device.shows("Team"));
        // Either name order is accepted, since the test does not fix the order of members.
        device.waitFor("its members", () -> device.shows("Bob, Carl") || device.shows("Carl, Bob"));

        device.clickText("Team");
        device.waitForActivity(UserGroupActivity.class);
        device.waitFor("the members", () -> device.shows("Bob") && device.shows("Carl"));
        // Clicking the title brings up the edit field for renaming.
        device.click(R.id.title);
        device.type(R.id.titleEdit, "Crew");
        ((EditText) device.view(R.id.titleEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        device.click(R.id.user_group_new_vobe_button);
        device.waitForActivity(CreateVobeActivity.class);
        // The wizard's heading carries the group's members over, in either order.
        device.waitFor("the wizard", () -> device.shows("New vobe with Bob, Carl") || device.shows("New vobe with Carl, Bob"));
        // Two Backs are needed: the first leaves the wizard, the second leaves the group screen.
        device.back();
        device.waitForActivity(UserGroupActivity.class);
        device.back();
        device.waitForActivity(MainActivity.class);
        device.waitFor("the new name", () -> device.shows("Crew"));

        // Bob renames himself while the group's dialog is open: the contacts are loaded again under it
        ContactListItemAdapter contacts = (ContactListItemAdapter) ((RecyclerView) device.rowWithText("Crew").getParent()).getAdapter();
        ContactListItem crew = null;
        for (int i = 0; i < contacts.getItemCount(); i++) {
            // The loop keeps the last group item it meets; with one group that is Crew.
            crew = contacts.getItem(i) instanceof UserGroupRecordItem ? contacts.getItem(i) : crew;
        }
        // The lambda below needs an effectively final copy of the item.
        ContactListItem shown = crew;
        device.longClickText("Crew");
        // Bob's update makes the app load the contacts again with new item objects. The wait ends
        // once the old item object is no longer in the adapter, even though a new Crew row is
        // shown.
        bob.execute(map("cmd", "updateUser", "name", "Bobby"));
        device.waitFor("the contacts loaded again", () -> contacts.indexOf(shown) < 0);
        // Deleting from a dialog opened before the reload must still remove the group.
        device.clickText("Delete group");
        device.waitFor("the group to go", () -> !device.shows("Crew"));
        assertEquals(0, UserGroupCache.getInstance().getAllUserGroups().size());
        // The sum is zero only if both the group table and the member table are empty.
        assertEquals(0, UserGroupRecord.count(UserGroupRecord.class) + UserGroupMemberRecord.count(UserGroupMemberRecord.class));
    }
}
