/*
 * Registers a new user through the whole phone onboarding and checks what the backend and the
 * settings hold afterwards. The backend has one user matched by the number, with the trimmed name
 * and the app's uid, and the full number is stored locally.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;

import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.OtherPhone;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A new user registers with name, phone number and the SMS code, and goes through to the app. */
@RunWith(RobolectricTestRunner.class)
public class RegisterWithPhoneTest {

    @Test
    public void registersWithTheCodeTheGatewaySent() throws Exception {
        Device device = new Device();
        AddressBook.add("Mum", "+12025550100", null);
        // The name is typed with a trailing space; the assertion below expects it trimmed.
        Onboarding.upToLastStep(device, "Anna Lee ", R.id.start_app_button);
        device.click(R.id.start_app_button);
        device.waitForActivity(MainActivity.class);

        OtherPhone bob = new OtherPhone(device.server(), BubblesApp.getInstance().getServerAddress(), "Bob", "+12025550199");
        // Matches by the hash of "m" plus the full number, through a second phone on the same
        // server.
        List<Map<String, Object>> found = OtherPhone.list(bob.call("/api/matchUsers",
                map("cidhs", Arrays.asList(IdUtils.getChannelIDHash("m" + Onboarding.MOBILE)))), "users");
        assertEquals(1, found.size());
        assertEquals("Anna Lee", found.get(0).get("name"));
        assertEquals(Settings.getInstance().getUid(), found.get(0).get("uid"));
        // The stored mobile is the country code prefix plus the national number that was typed.
        assertEquals(Onboarding.MOBILE, Settings.getInstance().getMobile());
    }
}
