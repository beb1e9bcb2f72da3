package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertTrue;

import com.facebook.FacebookActivity;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Facebook login button starts the Facebook SDK's login; its sign-in needs Facebook's servers, which this
 * machine cannot reach, so the user backs out of it and gets the login buttons again.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void startsFacebooksLoginAndComesBackOnCancel() {
        Device device = new Device();
        device.launch();
        device.waitForActivity(OnboardingActivity.class);
        device.waitFor("the login buttons", () -> device.view(R.id.login_button_facebook).hasOnClickListeners());
        device.click(R.id.login_button_facebook);
        device.waitForActivity(FacebookActivity.class);
        device.back();
        device.waitForActivity(OnboardingActivity.class);
        device.waitFor("the login buttons again", () -> device.view(R.id.login_container).isShown());
        assertTrue(device.view(R.id.button_register_with_phone).isShown());
    }
}
