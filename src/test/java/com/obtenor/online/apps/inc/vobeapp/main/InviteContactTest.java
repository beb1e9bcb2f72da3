/*
 * Taps Eve, an address-book contact without an account, and picks her number in the invitation
 * dialog. The last intent the device recorded must be a view intent to her sms: URI, with an
 * "sms_body" that starts with a fixed text and link prefix. The rest of the body is used as a code
 * that Bob's phone looks up through the backend's vobe.me contact call, and the first user it
 * returns must be Ann.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Invite an address-book contact who has no account: an SMS with Ann's vobe.me link. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactTest {

    @Test
    public void inviteByTextMessage() throws Exception {
        Device device = new Device();
        // Bob only serves as a second backend client for the code lookup at the end, so he is kept
        // out of the address book.
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", false);
        AddressBook.add("Eve", "+491705550003", "eve@example.org");
        MainScreen.launchAsAnn(device);
        device.clickText("Contacts");
        device.waitFor("Eve", () -> device.shows("Eve"));

        device.clickText("Eve");
        device.waitFor("the invitation dialog", () -> device.dialog() != null);
        device.clickText("+491705550003");

        // No SMS app runs here; the device records the intents it is asked to start, and the
        // invitation is the last one.
        Intent sms = device.recorded.get(device.recorded.size() - 1);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+491705550003", sms.getDataString());
        String prefix = "Let's decide together on vobe: http://confirm-link.example/";
        String body = sms.getStringExtra("sms_body");
        assertEquals(prefix, body.substring(0, prefix.length()));
        // the link leads to Ann
        Map<String, Object> contact = bob.call("/api/getVobeMeContact", OtherPhone.map("code", body.substring(prefix.length())));
        assertEquals(MainScreen.ann(), OtherPhone.list(contact, "users").get(0).get("uid"));
    }
}
