/*
 * Resolves a contact code at "/api/getVobeMeContact" and forwards the raw response text, unparsed,
 * in a "code_metadata_received" local broadcast tagged with link type VOBE_ME and the code. Any
 * exception instead leads to a "code_metadata_failed" broadcast, so listeners hear about either
 * outcome.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetVobeMeContactRequest;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class GetVobeMeContactTask extends Task {
    private static final Logger LOGGER = Logger.getLogger(GetVobeMeContactTask.class);

    final private String code;

    public GetVobeMeContactTask(Context context, String code) {
        super(context);
        this.code = code;
    }

    @Override
    public void execute() {
        final Settings settings = Settings.getInstance();

        GetVobeMeContactRequest request = new GetVobeMeContactRequest();
        request.setActor(settings.getUid());
        request.setAuthtoken(settings.getAuthtoken());
        request.setCode(code);

        try {
            final EndpointConnection connection = new EndpointConnection();
            String responseText = connection.postRequest("/api/getVobeMeContact", request);
            Intent intent = Task.createLocalBroadcast("code_metadata_received");
            // VOBE_ME separates this result from the VOBE_IT broadcasts that GetInvitationTask
            // sends under the same action.
            intent.putExtra("linkType", LinkUtils.LinkType.VOBE_ME.name());
            intent.putExtra("code", code);
            intent.putExtra("responseBody", responseText);
            sendLocalBroadcast(intent);
        }
        catch (Exception e) {
            LOGGER.e("get vobe.me contact request failed", e);
            // As in GetInvitationTask, the failure broadcast carries no code, so it alone does not
            // say which request failed.
            sendLocalBroadcast(Task.createLocalBroadcast("code_metadata_failed"));
        }
    }
}
