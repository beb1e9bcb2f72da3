package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.facebook.AccessToken;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Checks, at start and whenever the Facebook access token changes, that a user registered through
 * Facebook still has a valid token. If not, the user is logged out as by the logout button
 * (Settings.onFbLogoutRequest), so that onboarding offers the Facebook login again.
 */
public class ValidateFbUserTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(ValidateFbUserTask.class);

    public ValidateFbUserTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        Settings settings = Settings.getInstance();
        if (settings.isFacebookUser()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null || accessToken.isExpired()) {
                LOGGER.i("facebook access token missing or expired, logging out");
                settings.onFbLogoutRequest();
            }
        }
    }
}
