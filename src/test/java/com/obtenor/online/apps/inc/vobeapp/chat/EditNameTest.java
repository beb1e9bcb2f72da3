/*
 * Ann enters her name in the settings with spaces around it. The test expects the trimmed name on
 * screen, in the local settings, and in what the server gives Bob's phone.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ann opens the settings from the main screen and changes her name; Bob's phone sees the new name. */
@RunWith(RobolectricTestRunner.class)
public class EditNameTest {

    @Test
    public void newNameReachesTheServer() throws Exception {
        Users users = new Users().start();
        users.settings();
        users.device.click(R.id.name);
        // The spaces on both sides make the three checks below prove that the name is trimmed
        // before it is shown, stored and sent.
        users.device.type(R.id.editTextName, " Anna Lee ");
        users.device.click(R.id.okButton);

        users.device.waitFor("the name shown", () -> users.device.shows("Anna Lee"));
        assertEquals("Anna Lee", Settings.getInstance().getName());
        users.device.waitFor("the name on the server", () -> "Anna Lee".equals(users.userSeenByBob(users.ann).get("name")));
    }
}
