package com.obtenor.online.apps.inc.vobeapp.onboarding;

import android.content.Intent;
import android.net.Uri;

import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ConfirmationActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.LinkActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Links opened from outside the app. Before registration an invalid link does nothing and the link in the SMS
 * brings the user back to the code step with the code filled in; after it, a vobe link opens its invitation and
 * anything else the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void routesLinksByRegistration() {
        Device device = new Device();
        device.launch(link("vobe://tooshort"));
        device.waitFor("the link screen to close", () -> device.current() == null);

        Onboarding.upToSmsCode(device, "Anna");
        device.launch(link("http://short-link.example/" + device.server().lastSmsCode(Onboarding.MOBILE)));
        device.waitForActivity(OnboardingActivity.class);
        device.waitFor("the login buttons", () -> device.view(R.id.button_register_with_phone).hasOnClickListeners());
        device.click(R.id.button_register_with_phone);
        device.click(R.id.ok_button);
        device.waitFor("the registration", () -> Settings.getInstance().isRegConfirmed());

        device.launch(link("vobe://me/x"));
        device.waitForActivity(MainActivity.class);
        device.launch(link("vobe://abcdefghij"));
        device.waitForActivity(ConfirmationActivity.class);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), LinkActivity.class);
    }
}
