/*
 * Registers the user with the app's server by mobile number, name and code, and sends the device
 * locale, device type and app version along. The request is recorded in Settings before it is
 * posted. A successful response is stored in Settings and announced. For a reactivated account,
 * this is followed by a possible profile image download and a queued fetch of profile settings.
 * Failures, whether reported by the server or thrown, end in a failure broadcast.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.network.ImageDownloadExecutor;
import com.obtenor.online.apps.inc.vobeapp.service.network.SelfImageDownload;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Locale;

public class RegisterUserTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(RegisterUserTask.class);
    private String mobile;
    private String name;
    private String code;

    public RegisterUserTask(Context context, String mobile, String name, String code) {
        super(context);
        this.mobile = mobile;
        this.name = name;
        this.code = code;
    }

    @Override
    public void execute() {
        Settings settings = Settings.getInstance();

        RegistrationRequest request = new RegistrationRequest();
        request.setMobile(mobile);
        request.setCode(code);
        request.setName(name);
        request.setLocale(Locale.getDefault().toString());
        request.setDevicetype("android");
        request.setVersion(BubblesApp.getAppVersion());

        settings.onRegistrationRequest(request);

        try {
            EndpointConnection endpointConnection = new EndpointConnection();
            RegistrationResponse response = endpointConnection.postRequest(
                    "/api/registerUser", request, RegistrationResponse.class);
            if (response.isSuccess()) {
                // No Facebook token exists on this path, so null is passed where the Facebook
                // registration passes its access token.
                settings.onRegistrationSuccess(response,null);
                LOGGER.i("registration succeeded");
                // The success broadcast goes out before the reactivation work below, so listeners
                // may react before the image download and the settings task are queued.
                sendLocalBroadcast(createLocalBroadcast("registration_success"));

                // view server saved profile pic
                if(response.isReactivated()) {
                    boolean imageFromOnboardingExists = ImageUtils.selfImageExists(this.context);
                    //only if no image exists from onboarding
                    if(!imageFromOnboardingExists) {
                        String iid = response.getImage();
                        if (iid != null) {
                            ImageDownloadExecutor.getInstance().submit(new SelfImageDownload(this.context, iid));
                        }
                    }
                    LOGGER.i("get profile settings from server on re-registration...");
                    TaskQueueManager.getInstance().addToQueue(new GetProfileSettingsTask(context));
                }
            } else {
                LOGGER.i("registration failed");
                Intent intent = createLocalBroadcast("registration_failure");
                if (response.getErrorMessage() != null) {
                    intent.putExtra("errorMessage", response.getErrorMessage() );
                }
                sendLocalBroadcast(intent);
            }
        } catch (Exception e) {
            LOGGER.e("user registration request failed", e);
            sendLocalBroadcast(createLocalBroadcast("registration_failure"));
        }
    }

}
