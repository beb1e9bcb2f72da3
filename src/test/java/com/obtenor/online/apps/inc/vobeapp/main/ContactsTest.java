/*
 * Opens the contacts tab with Bob and Carl, who have accounts and are in the address book, and
 * Carla, who is only in the address book. A search for "car" hides Bob. Carl's profile is then
 * opened from the results and a chat is started from it. The last check reads the "chatPartner"
 * extra of the ChatActivity intent and expects Carl's backend uid.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contacts tab: search it, open a contact's profile, chat from there. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void searchOpenAProfileAndChat() throws Exception {
        Device device = new Device();
        MainScreen.phone(device, "Bob", "+491709876543", true);
        OtherPhone carl = MainScreen.phone(device, "Carl", "+491705550001", true);
        AddressBook.add("Carla", "+491705550009", null);
        MainScreen.launchAsAnn(device);
        device.clickText("Contacts");
        device.waitFor("the contacts", () -> device.shows("Bob") && device.shows("Carl"));

        device.click(R.id.search_button);
        device.type(R.id.search_edit_box_edit_text, "car");
        // Bob vanishing marks that the search has taken effect; Carla still showing proves
        // address-book-only contacts are searched too.
        device.waitFor("the search", () -> !device.shows("Bob"));
        assertTrue(device.shows("Carla"));

        device.clickText("Carl");
        device.waitForActivity(UserProfileActivity.class);
        assertEquals("Carl", ((TextView) device.view(R.id.user_name)).getText().toString());
        device.click(R.id.chat_button);
        // The chat is tied to Carl's uid on the backend, not to the name shown in the list.
        assertEquals(carl.uid, device.waitForActivity(ChatActivity.class).getIntent().getStringExtra("chatPartner"));
    }
}
