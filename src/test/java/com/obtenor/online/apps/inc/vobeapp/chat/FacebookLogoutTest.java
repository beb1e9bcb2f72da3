package com.obtenor.online.apps.inc.vobeapp.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.OnboardingActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.FbRegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/** A user registered through Facebook logs out in the settings and is back at the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLogoutTest {

    @Test
    public void logoutEndsTheFacebookSession() throws Exception {
        Users users = new Users();
        // Registration is done by hand below, so only the database is awaited before Settings is
        // fed.
        users.device.waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        // what RegisterFbUserTask does once Facebook's Graph API has answered (Facebook is out of reach here)
        FbRegistrationRequest request = new FbRegistrationRequest();
        request.setFbuid("100001");
        request.setFbname("Anna Lee");
        request.setLocale("en_US");
        request.setAccesstoken("token");
        // The order matters: Settings records the request before the server call, and only the
        // response and token hand-off complete the registration.
        Settings.getInstance().onFbRegistrationRequest(request);
        RegistrationResponse response = new EndpointConnection().postRequest("/api/registerFbUser", request, RegistrationResponse.class);
        // The token's user id matches fbuid 100001. Its expiry is 3600000 ms, one hour, from now,
        // so it is still valid when the logout runs.
        Settings.getInstance().onRegistrationSuccess(response, new AccessToken("token", FacebookSdk.getApplicationId(), "100001",
                Arrays.asList("public_profile"), null, null, new Date(System.currentTimeMillis() + 3600000), null));

        users.settings();
        users.device.click(R.id.facebook_logout_button);
        users.device.waitForActivity(OnboardingActivity.class);
        assertFalse(Settings.getInstance().isRegConfirmed());
        assertTrue(Settings.getInstance().isFacebookLogout());
        // A null current token shows that the SDK's session was cleared as well as the app's own
        // flags.
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
