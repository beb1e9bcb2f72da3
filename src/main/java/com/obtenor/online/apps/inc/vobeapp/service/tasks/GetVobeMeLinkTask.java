/*
 * Asks "/api/getVobeMeLink" for the user's link and stores it under VOBE_ME_LINK in Settings
 * within a database transaction. The request is a plain ApiRequest with only actor and auth token.
 * No broadcast is sent in either outcome, so anything needing the link must read the setting
 * afterwards.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetVobeMeLinkResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class GetVobeMeLinkTask extends Task {
    private static final Logger LOGGER = Logger.getLogger(GetVobeMeLinkTask.class);

    public GetVobeMeLinkTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        final Settings settings = Settings.getInstance();

        ApiRequest request = new ApiRequest();
        request.setActor(settings.getUid());
        request.setAuthtoken(settings.getAuthtoken());

        try {
            final EndpointConnection connection = new EndpointConnection();
            final GetVobeMeLinkResponse getVobeMeLinkResponse = connection.postRequest("/api/getVobeMeLink", request, GetVobeMeLinkResponse.class);
            //save the received link to the settings
            if (getVobeMeLinkResponse != null) {
                // Any non-null response is saved as it is; no success flag is checked before the
                // value is stored.
                DbUtils.doInTransaction(new Runnable() {
                    @Override
                    public void run() {

                        settings.save(Settings.SettingName.VOBE_ME_LINK, getVobeMeLinkResponse.getVobeMeLink());
                    }
                });
            } else {
                // Throwing here sends the null-response case into the catch below, so it is logged
                // like a network failure and the task ends without saving.
                throw new RuntimeException("Failed to retrieve Vobe me Link response object from server!");
            }
        }
        catch (Exception e) {
            LOGGER.e("get vobe me link failed", e);
        }
    }
}
