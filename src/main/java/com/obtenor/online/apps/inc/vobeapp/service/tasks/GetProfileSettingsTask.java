/*
 * Requests the user's push-notification opt-in and opt-out settings from
 * "/api/getProfileSettings". A successful, non-empty result is passed to
 * PushNotificationSettingsManager.loadSettingsServer. Only IOException is caught here; it is
 * logged, and the manager is left as it was.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetProfileSettingsRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetProfileSettingsResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.profile.settings.PushNotificationSettingsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetProfileSettingsTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(GetProfileSettingsTask.class);

    public GetProfileSettingsTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {

        final EndpointConnection connection = new EndpointConnection();

        try {
            final GetProfileSettingsRequest request = new GetProfileSettingsRequest();
            final Settings settings = Settings.getInstance();
            final PushNotificationSettingsManager pnManager = PushNotificationSettingsManager.getInstance();

            request.setActor(settings.getUid());
            request.setAuthtoken(settings.getAuthtoken());

            // Only these two keys are asked for; any further profile setting must be listed here
            // to be requested.
            List<String> keyList = new ArrayList<>();
            keyList.add("optInPnTypes");
            keyList.add("optOutPnTypes");
            request.setKeys(keyList);

            final GetProfileSettingsResponse response = connection.postRequest(
                    "/api/getProfileSettings", request, GetProfileSettingsResponse.class);
            // Logged before the success check, so the settings of failed responses are logged too.
            LOGGER.i("settings: " + response.getSettings());

            // An empty settings collection is skipped, leaving the push-notification manager
            // untouched.
            if (response.isSuccess() && !response.getSettings().isEmpty()) {
                pnManager.loadSettingsServer(response.getSettings());
            }
        }
        catch (IOException ioe) {
            LOGGER.e("unable to get profile settings", ioe);
        }
    }
}
