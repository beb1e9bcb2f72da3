/*
 * Bob invites Ann to Lunch, Ann visits it and mutes it from the long-press menu, then Bob adds the
 * bubble "Pizza". Ann then unmutes it and Bob adds "Sushi". The backend's push log is scanned for
 * bubble pushes addressed to Ann. Exactly one must be found and it must name Sushi, so the mute
 * held back the first push and the unmute let the second through.
 */
package com.obtenor.online.apps.inc.vobeapp.main;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Mute a vobe from the list's long-press menu, then unmute it; the backend pushes to Ann only while unmuted. */
@RunWith(RobolectricTestRunner.class)
public class MuteVobeTest {

    @Test
    public void muteAndUnmuteFromTheList() throws Exception {
        Device device = new Device();
        OtherPhone bob = MainScreen.phone(device, "Bob", "+491709876543", true);
        MainScreen.launchAsAnn(device);
        MainScreen.invite(bob, "lunchpid", "Lunch", MainScreen.ann());
        device.waitFor("the invitation", () -> device.shows("Lunch"));
        device.clickText("Lunch");
        device.waitForActivity(PollActivity.class);
        device.back();
        device.waitForActivity(MainActivity.class);

        device.longClickText("Lunch");
        device.clickText("Mute");
        // The cached flag only shows the local change; the pause after it lets the mute reach the
        // backend before Bob's bubble is created.
        device.waitFor("the mute", () -> Cache.getInstance().getPoll("lunchpid").isMuted());
        device.idle(1000);
        bob.execute(map("cmd", "createBubble", "pid", "lunchpid", "bid", "b1", "title", "Pizza"));

        device.longClickText("Lunch");
        device.clickText("Unmute");
        device.waitFor("the unmute", () -> !Cache.getInstance().getPoll("lunchpid").isMuted());
        device.idle(1000);
        bob.execute(map("cmd", "createBubble", "pid", "lunchpid", "bid", "b2", "title", "Sushi"));

        // Counting, rather than only finding Sushi, also proves that no push for Pizza reached
        // Ann.
        int bubblePushes = 0;
        for (Map<String, String> push : device.server().pushLog()) {
            if (MainScreen.ann().equals(push.get("to")) && "bubble".equals(push.get("event"))) {
                bubblePushes++;
                assertEquals(true, push.get("body").contains("Sushi"));
            }
        }
        assertEquals(1, bubblePushes);
    }
}
