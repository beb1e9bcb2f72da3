package com.obtenor.online.apps.inc.vobeapp.onboarding;

import com.facebook.FacebookActivity;
import com.obtenor.online.apps.inc.vobeapp.AddressBook;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user not connected to Facebook finds the "Find your Facebook friends" row on the contacts tab; it starts the
 * Facebook SDK's login (which needs Facebook's servers, out of reach here), and after backing out the row stays.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsTest {

    @Test
    public void theRowStartsFacebooksLoginAndStaysOnCancel() {
        Device device = new Device();
        AddressBook.add("Mum", "+12025550100", null);
        device.launch();
        device.registerUser("Anna", Onboarding.MOBILE);
        device.launch();
        device.waitForActivity(MainActivity.class);
        device.clickText("Contacts");
        device.waitFor("the Facebook row", () -> device.current().findViewById(R.id.fbFriends_connect_button) != null);
        device.click(R.id.fbFriends_connect_button);
        device.waitForActivity(FacebookActivity.class);
        device.back();
        device.waitForActivity(MainActivity.class);
        device.waitFor("the Facebook row again", () -> device.view(R.id.fbFriends_connect_button).isShown());
    }
}
