/*
 * Bob asks the server for his vobe.me link, and Ann opens it and confirms the contact request. The
 * test checks the toast on the main screen, then waits until the server reports each of them as
 * the other's friend.
 */
package com.obtenor.online.apps.inc.vobeapp.chat;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ConfirmationActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Ann opens the vobe.me link of Bob, whom she met in a vobe, and adds him as a contact; both become contacts on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddVobeMeContactTest {

    @Test
    public void linkMakesBobAContact() throws Exception {
        Users users = new Users().start().lunch();
        // The link is taken from the server's answer rather than assembled here, so the test
        // follows whatever format the server issues.
        String link = (String) users.bob.call("/api/getVobeMeLink", map()).get("vobeMeLink");
        users.main("Bob");

        users.openLink(link);
        users.device.waitForActivity(ConfirmationActivity.class);
        users.device.waitFor("who wants to be a contact", () -> users.device.shows("Bob") && users.device.shows("wants to be your contact"));
        users.device.click(R.id.ok_button);

        users.device.waitForActivity(MainActivity.class);
        // The toast has its own view, so its text is read from the pollText view inside it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.pollText);
        assertEquals("Bob is now one of your contacts.", toast.getText().toString());
        // Both directions are awaited, because Bob's view of Ann and Ann's view of Bob are read
        // from the server separately.
        users.device.waitFor("Ann as Bob's contact", () -> "friend".equals(users.userSeenByBob(users.ann).get("type")));
        users.device.waitFor("Bob as Ann's contact", () -> "friend".equals(users.bobSeenByAnn().get("type")));
    }
}
