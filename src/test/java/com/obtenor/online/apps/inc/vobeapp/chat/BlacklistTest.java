package com.obtenor.online.apps.inc.vobeapp.chat;

import com.obtenor.online.apps.inc.vobeapp.activities.BlacklistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J51: in the settings' blocked profiles Ann blocks Bob, whom she met in a vobe, and unblocks him again. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Test
    public void blocksAndUnblocksAUser() throws Exception {
        Users users = new Users().start().lunch();
        users.settings();
        users.device.clickText("Blocked profiles");
        users.device.waitForActivity(BlacklistActivity.class);
        users.device.waitFor("Bob in the list", () -> users.device.shows("Met in Lunch"));

        users.device.clickText("Bob");
        users.device.waitFor("Bob blocked", () -> users.device.shows("Blocked. Tap to unblock."));
        users.device.waitFor("the block on the server", () -> "blacklist".equals(users.bobSeenByAnn().get("type")));

        users.device.clickText("Bob");
        users.device.waitFor("Bob unblocked", () -> users.device.shows("Met in Lunch"));
        users.device.waitFor("the unblock on the server", () -> "met".equals(users.bobSeenByAnn().get("type")));
    }
}
