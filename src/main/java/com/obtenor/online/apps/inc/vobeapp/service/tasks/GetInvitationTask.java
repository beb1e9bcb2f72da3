/*
 * Looks up an invitation code at "/api/getInvitation" and forwards the server's raw response text,
 * unparsed, in a "code_metadata_received" local broadcast tagged with link type VOBE_IT and the
 * code. Any exception in the request or broadcast instead leads to a "code_metadata_failed"
 * broadcast, so listeners hear about either outcome.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetInvitationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class GetInvitationTask extends Task {
    private static final Logger LOGGER = Logger.getLogger(GetInvitationTask.class);

    final private String code;

    public GetInvitationTask(Context context, String code) {
        super(context);
        this.code = code;
    }

    @Override
    public void execute() {
        final Settings settings = Settings.getInstance();

        GetInvitationRequest request = new GetInvitationRequest();
        request.setActor(settings.getUid());
        request.setAuthtoken(settings.getAuthtoken());
        request.setCode(code);

        try {
            final EndpointConnection connection = new EndpointConnection();
            String responseText = connection.postRequest("/api/getInvitation", request);
            Intent intent = Task.createLocalBroadcast("code_metadata_received");
            // The link type lets receivers of this action, which GetVobeMeContactTask also sends,
            // tell which kind of code the body belongs to.
            intent.putExtra("linkType", LinkUtils.LinkType.VOBE_IT.name());
            intent.putExtra("code", code);
            intent.putExtra("responseBody", responseText);
            sendLocalBroadcast(intent);
        }
        catch (Exception e) {
            LOGGER.e("get invitation data request failed", e);
            // The failure broadcast carries no code or link type, so it alone does not say which
            // request failed.
            sendLocalBroadcast(Task.createLocalBroadcast("code_metadata_failed"));
        }
    }
}
