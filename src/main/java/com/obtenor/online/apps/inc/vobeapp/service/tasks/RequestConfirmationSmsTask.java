/*
 * Asks the server to send a confirmation SMS to a mobile number, with the device locale, device
 * type and a message type. The result the server reports is sent out as a success or failure local
 * broadcast. A thrown exception is only logged and passed to the optional callback. Tasks count as
 * equal when their mobile numbers match, whatever their message type or callback.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UniqueTask;
import com.obtenor.online.apps.inc.vobeapp.service.json.MessageType;
import com.obtenor.online.apps.inc.vobeapp.service.json.RequestConfirmationSmsRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RequestConfirmationSmsResponse;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Locale;

public class RequestConfirmationSmsTask extends Task implements UniqueTask {

    private static final Logger LOGGER = Logger.getLogger(RequestConfirmationSmsTask.class);
    /**
     * May be null; it is called only when the request throws, never for a failure reported by the
     * server.
     */
    private Callback callback;
    private String mobile;
    private MessageType messageType;

    public RequestConfirmationSmsTask(Context context, String mobile, MessageType messageType, Callback callback) {
        super(context);
        this.mobile = mobile;
        this.messageType = messageType;
        this.callback = callback;
    }

    @Override
    public void execute() {

        RequestConfirmationSmsRequest request = new RequestConfirmationSmsRequest();
        request.setMobile(mobile);
        request.setLocale(Locale.getDefault().toString());
        request.setDevicetype("android");
        request.setMessageType(messageType);

        try {
            EndpointConnection endpointConnection = new EndpointConnection();
            RequestConfirmationSmsResponse response = endpointConnection.postRequest(
                    "/api/requestConfirmationSms", request, RequestConfirmationSmsResponse.class);
            if (response.isSuccess()) {
                sendLocalBroadcast(createLocalBroadcast("request_confirmation_sms_success"));
                LOGGER.i("requesting confirmation sms succeeded");
            } else {
                Intent intent = createLocalBroadcast("request_confirmation_sms_failed");
                if (response.getErrorMessage() != null) {
                    intent.putExtra("errorMessage", response.getErrorMessage());
                }
                sendLocalBroadcast(intent);
                LOGGER.i("requesting confirmation sms failed");
            }
        } catch (Exception e) {
            LOGGER.e("requesting confirmation sms failed", e);
            // No broadcast is sent on this path, so a caller without a callback learns nothing of
            // the failure.
            if(null != callback) callback.onException(e);
        }

    }

    /**
     * Receives the exception from a failed request, on the same thread that runs execute.
     */
    public interface Callback {
        void onException(Exception e);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestConfirmationSmsTask)) return false;

        final RequestConfirmationSmsTask that = (RequestConfirmationSmsTask) o;

        // Only mobile is compared: two tasks for the same number with different message types or
        // callbacks are equal, and so are two with null numbers.
        if (mobile != null ? !mobile.equals(that.mobile) : that.mobile != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only mobile, using 0 for null.
        return mobile != null ? mobile.hashCode() : 0;
    }
}
