/*
 * Bob invites Ann to Lunch and Movie. Ann opens Lunch once, returns to the list and deletes it
 * through the long-press menu. After the row is gone and a pause for the backend request, Movie
 * must still be listed. Bob's next update must show Ann's participant row in Lunch with a delete
 * time.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Leave (delete) a vobe from the list's long-press menu; its creator sees Ann leave. */
@RunWith(RobolectricTestRunner.class)
public class LeaveVobeTest {

    @Test
    public void deleteFromTheListLeavesTheVobe() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        MainScreen.launchAsAnn(device);
        MainScreen.invite(bob, "lunchpid", "Lunch", MainScreen.ann());
        MainScreen.invite(bob, "moviepid", "Movie", MainScreen.ann());
        device.waitFor("the invitations", () -> device.shows("Lunch") && device.shows("Movie"));
        // Lunch is visited once before the long press, so the menu is tried on a visited vobe
        // rather than on an unanswered invitation card.
        device.clickText("Lunch");
        device.waitForActivity(PollActivity.class);
        device.back();
        device.waitForActivity(MainActivity.class);

        device.longClickText("Lunch");
        device.clickText("Delete");
        device.waitFor("the row to go", () -> !device.shows("Lunch"));
        // The pause lets the delete reach the backend before Bob's update is read.
        device.idle(1000);

        assertTrue(device.shows("Movie"));
        Map<String, Object> lunch = MainScreen.polls(bob).get("lunchpid");
        assertNotNull(MainScreen.participant(lunch, MainScreen.ann()).get("deletetime"));
    }
}
