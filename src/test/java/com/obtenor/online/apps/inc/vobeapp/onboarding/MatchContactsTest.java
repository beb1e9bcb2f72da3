/*
 * Registers Bob on the server and puts two entries in the address book: Mum, with no account, and
 * Bobby, whose number is Bob's written in national format. Anna then registers. The test checks
 * the matched count text, that the row shows Bob's server name, and which address book entry got
 * linked to him.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Right after registration the app matches the address book with the backend's users and shows who uses vobe. */
@RunWith(RobolectricTestRunner.class)
public class MatchContactsTest {

    @Test
    public void findsTheContactsWhoUseTheApp() throws Exception {
        Device device = new Device();
        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+12025550199");
        AddressBook.add("Mum", "+12025550100", null);
        // "(202) 555-0199" is the same number as Bob's +12025550199, only formatted differently,
        // so matching must not depend on the format.
        AddressBook.add("Bobby", "(202) 555-0199", null);
        Onboarding.upToSmsCode(device, "Anna");
        Onboarding.enterCode(device);
        device.waitFor("the matched contacts", () -> Onboarding.showsStep(device, R.id.next));
        // One match, because Mum has no account.
        device.waitFor("Bob", () -> device.shows("1 of your contacts uses vobe."));
        // The row shows the backend's name "Bob", not the address book's "Bobby".
        assertEquals("Bob", ((TextView) device.view(R.id.user_0).findViewById(R.id.user_view_user_name)).getText().toString());

        // "2" is the id of Bobby, the second entry added.
        assertEquals("the address book's Bobby", "2", Cache.getInstance().getUser(bob.uid).getMatchedContactId());
    }
}
