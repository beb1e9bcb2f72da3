/*
 * Drives the app through a Robolectric Device with two other registered phones. Ann selects Bob
 * and Carl by their avatars and long-presses the new-vobe button shown for the selection. The test
 * then finds the opened vobe among Bob's polls through its id from SwipeState. It checks there is
 * no title, that the 0x40 flag bit is set, and that Carl and Ann are participants.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.view.poll.SwipeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A quick vobe (no wizard) by a long press, here with two chosen contacts. */
@RunWith(RobolectricTestRunner.class)
public class QuickVobeTest {

    @Test
    public void longPressMakesAVobeWithTheChosenContacts() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        OtherPhone carl = MainScreen.phone(device, "Carl", "+491705550001", true);
        MainScreen.launchAsAnn(device);
        device.clickText("Contacts");
        device.waitFor("the contacts", () -> device.shows("Bob") && device.shows("Carl"));
        // The avatar is tapped, not the row, because that tap is what puts the contact into the
        // selection.
        device.click(device.rowWithText("Bob").findViewById(R.id.userImage));
        device.click(device.rowWithText("Carl").findViewById(R.id.userImage));
        // Idling lets the selection controls replace the search button before the visibility
        // check.
        device.idle(1000);
        assertFalse("the search button gives way to the selection's controls", device.view(R.id.search_button).isShown());
        // A long press goes straight to PollActivity, with no wizard in between.
        device.view(R.id.new_vobe_for_selection_button).performLongClick();
        device.waitForActivity(PollActivity.class);
        // The accessible poll turns non-null once the new vobe is open, and its id becomes the key
        // into Bob's polls.
        device.waitFor("the new vobe", () -> SwipeState.getInstance().getAccessiblePoll() != null);
        device.idle(1500);

        Map<String, Object> vobe = MainScreen.polls(bob).get(SwipeState.getInstance().getAccessiblePoll());
        assertNull(vobe.get("title"));
        // Only bit 0x40 is masked and checked, so other flag bits may take any value.
        assertEquals(0x40L, ((Number) vobe.get("flags")).longValue() & 0x40);
        assertNotNull(MainScreen.participant(vobe, carl.uid));
        assertNotNull(MainScreen.participant(vobe, MainScreen.ann()));
    }
}
