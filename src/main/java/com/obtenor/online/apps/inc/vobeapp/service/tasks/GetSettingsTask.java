/*
 * Fetches feature configuration from "/api/getSettings". The request sends the stored
 * LAST_FEATURE_CONFIG_UPDATE value as its last-update time, and a successful, non-empty result is
 * handed to Settings.onUpdateFeatures. IOExceptions are logged and leave the settings unchanged.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetSettingsRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetSettingsResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;

public class GetSettingsTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(GetSettingsTask.class);

    public GetSettingsTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {

        final EndpointConnection connection = new EndpointConnection();

        try {
            final GetSettingsRequest request = new GetSettingsRequest();
            final Settings settings = Settings.getInstance();

            // An absent or non-numeric stored value is sent as null. For example, "abc" gives null
            // and "1500" gives 1500.
            Long lastUpdate = valueOfLongSafe(settings.getValue(Settings.SettingName.LAST_FEATURE_CONFIG_UPDATE));
            request.setLastUpdate(lastUpdate);

            final GetSettingsResponse response = connection.postRequest("/api/getSettings", request, GetSettingsResponse.class);
            LOGGER.i("settings: " + response.getSettings());
            if (response.isSuccess() && !response.getSettings().isEmpty()) {
                settings.onUpdateFeatures(response.getSettings());
            }
        }
        catch (IOException ioe) {
            LOGGER.e("unable to get feature config", ioe);
        }
    }

    /**
     * Returns null instead of throwing for null or unparseable input; Long.valueOf(null) throws
     * NumberFormatException, which the empty catch swallows.
     */
    private Long valueOfLongSafe(String s) {
        Long result = null;
        try {
            result = Long.valueOf(s);
        } catch (Exception e) {}
        return result;
    }
}
