/*
 * Registers the user with the app's server using a Facebook login. execute first asks the Graph
 * API, asynchronously, for the user's id, name and locale. The completion callback builds a
 * registration request from these, the access token and a profile picture address, then queues a
 * second task that posts it. executeEndPoint records the request in Settings and posts it; on
 * success it stores the result, may fetch the profile image and the server's profile settings, and
 * reports the outcome with a local broadcast.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.FbRegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.network.ImageDownloadExecutor;
import com.obtenor.online.apps.inc.vobeapp.service.network.SelfImageDownload;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFbUserTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(RegisterFbUserTask.class);
    /**
     * Kept for the whole flow: its token string goes into the request, and the object itself is
     * handed to Settings on success.
     */
    private AccessToken accessToken;

    public RegisterFbUserTask(Context context, AccessToken accessToken) {
        super(context);
        this.accessToken = accessToken;
    }

    @Override
    public void execute() {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        // When the Graph call fails, nothing is queued and no broadcast is sent,
                        // so listeners waiting for a registration result get none.
                        if (response.getError() == null) {

                            final FbRegistrationRequest request = new FbRegistrationRequest();

                            try {
                                request.setFbuid(object.getString("id"));
                                request.setFbname(object.getString("name"));
                                request.setLocale(object.getString("locale"));
                                request.setAccesstoken(accessToken.getToken());
                                request.setFbImageURL("https://graph.facebook.com/"+request.getFbuid()+"/picture?type=large&width=512");
                            } catch (JSONException e) {
                                LOGGER.e("Failed parsing facebook newMeRequest JSON data", e);
                                return;
                            }

                            request.setDevicetype("android");
                            request.setVersion(BubblesApp.getAppVersion());

                            // The post is done by a separate queued task, not inside this
                            // callback; that task reads accessToken and context from the outer
                            // task.
                            TaskQueueManager.getInstance().addToQueue(new Task(context) {
                                @Override
                                public void execute() {
                                    executeEndPoint(request);
                                }
                            });
                        } else {
                            LOGGER.e("Failed facebook newMeRequest:"+ response.getError().toString());
                        }

                    }

                });
        // request user's id, display name and locale
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,locale");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void executeEndPoint(FbRegistrationRequest request) {
        final Settings settings = Settings.getInstance();
        // Settings sees the request before the post, so it is recorded even if the call below
        // fails or throws.
        settings.onFbRegistrationRequest(request);
        try {
            EndpointConnection endpointConnection = new EndpointConnection();
            RegistrationResponse response = endpointConnection.postRequest(
                    "/api/registerFbUser", request, RegistrationResponse.class);
            if (response.isSuccess()) {
                settings.onRegistrationSuccess(response, accessToken);

                //only if fb image exists
                if(((!response.isReactivated() || !ImageUtils.selfImageExists(this.context)) && request.getFbImageURL() != null )) {
                    ImageDownloadExecutor.getInstance().submit(new SelfImageDownload(context, request.getFbImageURL()));
                }

                if(response.isReactivated()) {
                    LOGGER.i("get profile settings from server on re-registration...");
                    TaskQueueManager.getInstance().addToQueue(new GetProfileSettingsTask(context));
                }
                // The relogin flag mirrors the reactivated state on every success, so a fresh
                // registration clears it.
                Settings.getInstance().setFacebookRelogin(response.isReactivated());

                LOGGER.i("facebook registration succeeded");
                sendLocalBroadcast(createLocalBroadcast("registration_success"));
            } else {
                LOGGER.i("registration failed");
                Intent intent = createLocalBroadcast("registration_failure");
                // The server's error text is passed on only when present; otherwise listeners get
                // the bare failure action.
                if (response.getErrorMessage() != null) {
                    intent.putExtra("errorMessage", response.getErrorMessage());
                }
                sendLocalBroadcast(intent);
            }
        } catch (Exception e) {
            LOGGER.e("user registration request failed", e);
            sendLocalBroadcast(createLocalBroadcast("registration_failure"));
        }
    }
}
