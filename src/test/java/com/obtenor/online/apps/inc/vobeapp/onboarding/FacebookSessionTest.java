/*
 * Rebuilds a Facebook registration without reaching Facebook. It fills an FbRegistrationRequest,
 * gives it to Settings, posts it to /api/registerFbUser through EndpointConnection, and passes the
 * response together with an AccessToken to onRegistrationSuccess. The token expires at new
 * Date(1000), one second after the epoch, so it is already expired when the test waits for the
 * Facebook logout flag. After relaunching, the onboarding screen is shown; tapping phone
 * registration brings up a tooltip, and the registration stays unconfirmed.
 */
package com.obtenor.online.apps.inc.vobeapp.onboarding;

import static org.junit.Assert.assertFalse;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.obtenor.online.apps.inc.vobeapp.Device;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.FbRegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * A user registered through Facebook whose Facebook session has ended is logged out (ValidateFbUserTask), lands
 * on the onboarding and is asked to log in with Facebook again rather than with a phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSessionTest {

    @Test
    public void anEndedSessionLogsTheUserOut() throws Exception {
        Device device = new Device();
        // Settings and the record saves need the database.
        device.waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        // what RegisterFbUserTask does once Facebook's Graph API has answered (Facebook is out of reach here)
        FbRegistrationRequest request = new FbRegistrationRequest();
        request.setFbuid("100001");
        request.setFbname("Anna Lee");
        request.setLocale("en_US");
        request.setAccesstoken("token");
        // Settings receives the request before the response, in the same order the registration
        // task uses.
        Settings.getInstance().onFbRegistrationRequest(request);
        // The post goes through the app's own connection to the test server.
        RegistrationResponse response = new EndpointConnection().postRequest("/api/registerFbUser", request, RegistrationResponse.class);
        // The user id 100001 matches the request's fbuid. The expiry new Date(1000) lies long in
        // the past.
        Settings.getInstance().onRegistrationSuccess(response, new AccessToken("token", FacebookSdk.getApplicationId(), "100001",
                Arrays.asList("public_profile"), null, null, new Date(1000), null));
        device.waitFor("the logout", () -> Settings.getInstance().isFacebookLogout());

        device.launch();
        device.waitForActivity(OnboardingActivity.class);
        device.waitFor("the login buttons", () -> device.view(R.id.button_register_with_phone).hasOnClickListeners());
        device.click(R.id.button_register_with_phone);
        // The first tooltip being non-null is taken as the sign that the hint to log in with
        // Facebook is showing.
        device.waitFor("the hint to log in with Facebook", () -> TooltipManager.getInstance(device.current()).get(0) != null);
        assertFalse(Settings.getInstance().isRegConfirmed());
    }
}
