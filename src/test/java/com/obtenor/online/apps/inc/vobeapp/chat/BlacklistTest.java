/*
 * Ann opens the blocked profiles from the settings and taps Bob. The row text changes and the
 * server reports him as type blacklist. On the main screen his name must vanish. She reopens the
 * list and taps him again, which must bring back the row text and type met. contactsShowing counts
 * exact text matches on the current screen.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.activities.BlacklistActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the settings' blocked profiles, which leave out her own name, Ann blocks Bob, whom she met in a vobe; he
 * leaves her contacts. She unblocks him again.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    @Test
    public void blocksAndUnblocksAUser() throws Exception {
        Users users = new Users().start().lunch();
        users.main("Bob");
        users.settings();
        users.device.clickText("Blocked profiles");
        users.device.waitForActivity(BlacklistActivity.class);
        users.device.waitFor("Bob in the list", () -> users.device.shows("Met in Lunch"));
        // Only exact matches count, so texts that merely contain Ann's name do not make this fail.
        assertEquals("Ann can't block herself", 0, contactsShowing(users, "Ann"));

        users.device.clickText("Bob");
        users.device.waitFor("Bob blocked", () -> users.device.shows("Blocked. Tap to unblock."));
        users.device.waitFor("the block on the server", () -> "blacklist".equals(users.bobSeenByAnn().get("type")));
        // Two Backs are needed: the first leaves the blocked list, the second leaves the settings.
        users.device.back();
        users.device.back();
        users.device.waitForActivity(MainActivity.class);
        // Zero exact "Bob" texts means his contact row is gone, even if other texts containing his
        // name still show.
        users.device.waitFor("Bob out of the contacts", () -> contactsShowing(users, "Bob") == 0);

        users.settings();
        users.device.clickText("Blocked profiles");
        // The blocked row text on reopening shows that the block outlived leaving the list.
        users.device.waitFor("Bob in the list", () -> users.device.shows("Blocked. Tap to unblock."));
        users.device.clickText("Bob");
        users.device.waitFor("Bob unblocked", () -> users.device.shows("Met in Lunch"));
        // Unblocking must give back type met, not friend.
        users.device.waitFor("the unblock on the server", () -> "met".equals(users.bobSeenByAnn().get("type")));
    }

    /**
     * Counts the visible texts equal to name, adding one for each duplicate. It returns 0 when
     * none match.
     */
    private static int contactsShowing(Users users, String name) {
        int count = 0;
        for (String text : users.device.texts()) {
            count += text.equals(name) ? 1 : 0;
        }
        return count;
    }
}
