/*
 * Checks the push registration id end to end. After the first launch a non-empty id is stored in
 * the "StartActivity" preferences, and registration carries it to the backend for the user. An
 * invitation from a second phone is then pushed to that user with that id.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The first start registers the phone for push; once the user is registered, the backend pushes to that id. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void theBackendPushesToThePhonesRegistrationId() throws Exception {
        Device device = new Device();
        device.launch();
        String regid = RuntimeEnvironment.getApplication().getSharedPreferences("StartActivity", Context.MODE_PRIVATE)
                .getString("registration_id", null);
        assertTrue(regid != null && !regid.isEmpty());

        device.registerUser("Anna", Onboarding.MOBILE);
        String uid = Settings.getInstance().getUid();
        // Polls the backend's record of the user until its gcmregid field equals the id stored on
        // the phone.
        device.waitFor("the registration id at the backend", () -> regid.equals(device.server().user(uid).get("gcmregid")));
        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+12025550199");
        // Creates a vobe and adds the registered user to it as a participant; the newest push
        // logged afterwards is taken as its invitation.
        bob.execute(map("cmd", "createPoll", "pid", "pollpid01", "title", "Lunch", "creatorParticipantAid", "bobaid01"),
                map("cmd", "createParticipant", "pid", "pollpid01", "aid", "annaid01", "uid", uid, "name", "Anna"));
        List<Map<String, String>> pushes = device.server().pushLog();
        Map<String, String> invite = pushes.get(pushes.size() - 1);
        assertEquals(uid, invite.get("to"));
        assertEquals(regid, invite.get("gcmregid"));
    }
}
