/*
 * Asks for a confirmation message of the given MessageType for one phone number. It normalizes the
 * number, saves it as the MOBILE setting in a database transaction, then queues a
 * RequestConfirmationSmsTask. The progress view is shown at the start. If parsing fails, or the
 * task reports an exception, the progress view is hidden, a toast is shown and the optional
 * onError callback runs. Success is not handled here, so the progress view stays visible until
 * other code hides it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.MessageType;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RequestConfirmationSmsTask;
import com.obtenor.online.apps.inc.vobeapp.telephony.PhoneNumberException;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ParsedPhoneNumber;

public class RequestConfirmationSms {
    private static final Logger LOGGER = Logger.getLogger(RequestConfirmationSms.class);

    private Activity activity;
    private View progressBar;
    private ParsedPhoneNumber parsedPhoneNumber;
    /**
     * Optional and may be null; runs on the UI thread after a parse failure or a task exception.
     */
    private Runnable onError;
    private MessageType messageType;


    public RequestConfirmationSms(Activity activity, View progressBar, ParsedPhoneNumber parsedPhoneNumber, MessageType messageType, Runnable onError) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.parsedPhoneNumber = parsedPhoneNumber;
        this.messageType = messageType;
        this.onError = onError;
    }


    /**
     * The activity must be a BaseActivity, because both failure paths cast it to show a toast.
     */
    public void execute(){
        showProgress(progressBar);
        try {
            // normalize the phone number
            final String mobile = parsedPhoneNumber.normalizePhoneNumber(activity);

            // The normalized number is saved before the task is queued, so later reads of the
            // stored mobile number see this value.
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    Settings.getInstance().save(Settings.SettingName.MOBILE, mobile);
                }
            });

            TaskQueueManager.getInstance().addToQueue(new RequestConfirmationSmsTask(activity, mobile, messageType, new RequestConfirmationSmsTask.Callback() {
                @Override
                public void onException(Exception e) {
                    // The task callback may run off the UI thread, so view and toast work is
                    // posted through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(progressBar);
                            ((BaseActivity)activity).showToast(R.string.message_verification_code_failed, true);
                            if (onError != null)
                                onError.run();
                        }
                    });
                }
            }));
        } catch (PhoneNumberException e) {
            LOGGER.e("unable to parse phone number", e);
            hideProgress(progressBar);
            ((BaseActivity) activity).showToast(R.string.message_phone_number_parse_error, true);
            if (onError != null)
                onError.run();
        }
    }



    /**
     * Also starts the background animation when the drawable is Animatable; hideProgress stops it
     * and uses INVISIBLE, so the view keeps its layout space.
     */
    protected void showProgress(View progressBar) {
        progressBar.setVisibility(View.VISIBLE);
        if (progressBar.getBackground() instanceof Animatable) {
            ((Animatable) progressBar.getBackground()).start();
        }
    }


    protected void hideProgress(View progressBar) {
        progressBar.setVisibility(View.INVISIBLE);
        if (progressBar.getBackground() instanceof Animatable) {
            ((Animatable) progressBar.getBackground()).stop();
        }
    }
}
