/*
 * Collects a four-digit confirmation code, either typed on the number pad or prefilled from the
 * launching intent's "smscode" extra, and submits it by queueing a RegisterUserTask. The outcome
 * arrives later as local broadcasts, handled in onLocalBroadcastReceived, which move on to the
 * match-users screen or show an error dialog. On "registration_success", that move can wait until
 * a tutorial poll has been created. A 30-second timer posted on contentView opens a "no code
 * received" dialog offering a resend, a number correction or a return to entry, and most user
 * actions restart that timer. The field cursor counts filled digits and is shared by the pad
 * listener, the prefill loop and every path that re-enables the OK button.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.MessageType;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateTutorialPollWithSubObjectsTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RegisterUserTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.NumberPadView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.Date;

public class OnboardingSmsCodeFragment extends OnboardingFragment {
    private static final Logger LOGGER = Logger.getLogger(OnboardingSmsCodeFragment.class);

    /**
     * One TextView per code digit, bound in onCreateView; onDelete writes "_" back into a cleared
     * slot.
     */
    private TextView[] digits = new TextView[4];
    /**
     * Number of digits entered, which is also the index of the next slot to fill; the checks in
     * the pad listener and the prefill loop keep it within 0..4.
     */
    private int cursor = 0;
    private View progressBar;
    private NumberPadView numberPadView;
    private TextView description;
    private ViewGroup contentView;
    /**
     * Kept in a field so removeCallbacks can cancel the exact instance that postDelayed scheduled.
     */
    private Runnable resendCodeFadeIn;
    /**
     * restartResendCodeFadeInTimer reads this so the timer is not rearmed while the dialog is on
     * screen; item clicks set it back to null.
     */
    private AlertDialog noCodeReceivedDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_onboarding_sms_code, container, false);

        numberPadView = (NumberPadView) ViewUtils.findViewById(contentView, R.id.numberpad);
        numberPadView.setListener(new NumberPadView.Listener() {
            @Override
            public void onDelete() {
                // The guard stops cursor from going below 0; the pre-decrement clears the last
                // filled slot, e.g. with cursor 3 it clears digits[2] and leaves cursor at 2.
                if (cursor > 0) {
                    digits[--cursor].setText("_");
                    // After a delete at most three digits remain, so OK is disabled.
                    numberPadView.setOkButtonEnabled(false);
                    restartResendCodeFadeInTimer();
                }
            }

            @Override
            public void onOk() {
                // Submits only when all four slots are filled, whatever state the OK button is in.
                if(cursor >= 4){
                    GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_ok");
                    confirmRegistration();
                }
            }

            @Override
            public void onNumber(int number) {
                if (cursor < 4) {
                    // If a request timestamp is stored, the elapsed time is reported on the next
                    // digit typed and the setting is cleared, so later digits do not report again.
                    Date requestDate = Settings.getInstance().getDateValue(Settings.SettingName.SMS_CONFIRMATION_REQUEST_TIMESTAMP, null);
                    if (requestDate != null) {
                        // reset SMS confirmation request
                        Settings.getInstance().save(Settings.SettingName.SMS_CONFIRMATION_REQUEST_TIMESTAMP, null);
                        // calculate how long it took to enter SMS confirmation code
                        long duration = (new Date().getTime() - requestDate.getTime()) / 1000;
                        GoogleAnalytics.trackTiming("NewUser_FirstStart", duration, null, "enterSMSPin_Duration");
                    }
                    // Post-increment fills the current slot, then advances; OK is enabled only
                    // once the fourth digit is in place.
                    digits[cursor++].setText(Integer.toString(number));
                    numberPadView.setOkButtonEnabled(cursor == 4);
                    restartResendCodeFadeInTimer();
                }
            }
        });
        numberPadView.setOkButtonEnabled(false);

        // Slots are looked up by the resource names digit_0 to digit_3, so the layout must define
        // these ids.
        for (int i = 0; i < 4; i++) {
            digits[i] = (TextView) ViewUtils.findViewById(contentView, getResources().getIdentifier("digit_" + i, "id", getActivity().getPackageName()));
        }

        progressBar = ViewUtils.findViewById(contentView, R.id.progress);
        hideProgress(progressBar);

        description = (TextView) ViewUtils.findViewById(contentView, R.id.description);

        // Reset because onCreateView can run again on the same fragment instance while its fields
        // keep their old values.
        cursor = 0;
        numberPadView.setEnabled(true);

        // read SMS code from intent
        String smscode = getActivity().getIntent().getStringExtra("smscode");
        if (smscode != null) {
            int i = 0;
            while (i < smscode.length() && cursor < digits.length) {
                Character c = smscode.charAt(i);
                if (Character.isDigit(c)) {
                    digits[cursor++].setText(Character.toString(c));
                } else {
                    // error parsing verification code, don't sync any more digits
                    break;
                }
                i++;
            }
            numberPadView.setOkButtonEnabled(cursor == 4);
        }

        resendCodeFadeIn = new Runnable() {
            @Override
            public void run() {
                // The delayed callback can fire later than the screen's setup; the dialog only
                // opens when isRunning() is true.
                if (isRunning()) {
                    showNoCodeReceivedDialog();
                }
            }
        };

        ViewUtils.findViewById(contentView, R.id.smscode_message_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_info");
                new Dialogs(getActivity()).showPrivacyPolicyDialog();
            }
        });

        return contentView;
    }


    /**
     * Requests a new code of the given type; the Runnable is the request's error callback and
     * restores the pad and OK state when the request fails.
     */
    private void resendCode(MessageType messageType) {
        // Restarting here keeps the no-code dialog from returning within 30 s of a resend.
        restartResendCodeFadeInTimer();
        numberPadView.setOkButtonEnabled(false);

        // request for sending SMS
        new RequestConfirmationSms(
                getActivity(),
                progressBar,
                getSettings().getParsedPhoneNumber(),
                messageType,
                new Runnable() {
                    @Override
                    public void run() {
                        restartResendCodeFadeInTimer();
                        numberPadView.setEnabled(true);
                        numberPadView.setOkButtonEnabled(OnboardingSmsCodeFragment.this.cursor == 4);
                    }
                }
        ).execute();
    }


    /**
     * Formats the description with the stored mobile number, turns the HTML into spans, lets
     * autolink add URL spans, then makes those spans open the no-code dialog.
     */
    private void updateDescription() {
        String descriptionText = getResources().getString(R.string.onboarding_confirmation_code_description, Settings.getInstance().getMobile());
        // The mask must be set before setText, because TextView applies Linkify when text is set;
        // Linkify.ALL includes phone numbers.
        description.setAutoLinkMask(Linkify.ALL);
        description.setText(Html.fromHtml(descriptionText));
        // Reads back the linkified text so its URLSpans are available to
        // replaceMobileWithClickableSpan.
        description.setText(replaceMobileWithClickableSpan(description.getText()));
    }


    /**
     * For each URLSpan, adds a ClickableSpan over the same range that opens the no-code dialog;
     * the URLSpan itself is left in place.
     */
    private SpannableStringBuilder replaceMobileWithClickableSpan(CharSequence charSequence) {
        SpannableStringBuilder sp = new SpannableStringBuilder(charSequence);
        URLSpan[] urls = sp.getSpans(0, charSequence.length(), URLSpan.class);
        for (URLSpan currentSpan : urls) {
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    showNoCodeReceivedDialog();
                }
            };
            // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of the range joins the span,
            // while text inserted at its start does not.
            sp.setSpan(clickable, sp.getSpanStart(currentSpan), sp.getSpanEnd(currentSpan), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return sp;
    }


    /**
     * Rearms only when the no-code dialog is absent or hidden; removing the callback first leaves
     * at most one pending post, due 30000 ms later.
     */
    private void restartResendCodeFadeInTimer() {
        if (noCodeReceivedDialog == null || !noCodeReceivedDialog.isShowing()) {
            LOGGER.i("restartResendCodeFadeInTimer");
            contentView.removeCallbacks(resendCodeFadeIn);
            contentView.postDelayed(resendCodeFadeIn, 30000);
        }
    }


    /**
     * Hides the keyboard in two ways and keeps soft input hidden, since digits come from the
     * number pad; it also refreshes the description from the currently stored mobile number.
     */
    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.hideSoftKeyboard(getActivity());
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        updateDescription();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        restartResendCodeFadeInTimer();
    }


    /**
     * Expects all four slots to be filled, as onOk checks; the pad stays disabled until a
     * registration broadcast re-enables it.
     */
    public void confirmRegistration() {
        restartResendCodeFadeInTimer();
        showProgress(progressBar);
        numberPadView.setEnabled(false);
        String code = digits[0].getText().toString() + digits[1].getText().toString() + digits[2].getText().toString() + digits[3].getText().toString();
        Settings settings = Settings.getInstance();
        TaskQueueManager.getInstance().addToQueue(new RegisterUserTask(getActivity(), settings.getMobile(), settings.getName(), code));
    }


    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        // Unlisted actions are ignored.
        switch (action) {
            case "registration_success":
                // check if we have a poll tutorial PID
                String pollTutorialPid = Settings.getInstance().getValue(Settings.SettingName.POLL_TUTORIAL_PID);
                if (!TextUtils.isEmpty(pollTutorialPid)) {
                    TaskQueueManager.getInstance().addToQueue(new CreateTutorialPollWithSubObjectsTask(context, pollTutorialPid));
                } else {
                    hideProgress(progressBar);
                    show(OnboardingMatchUsersFragment.class);
                }
                break;


            case "create_tutorial_poll_finished":
                show(OnboardingMatchUsersFragment.class);
                break;


            case "request_confirmation_sms_success":
                hideProgress(progressBar);
                numberPadView.setOkButtonEnabled(cursor == 4);
                restartResendCodeFadeInTimer();
                break;


            case "registration_failure":
                // Cancels the timer so the no-code dialog cannot open over the error dialog; the
                // dismiss listener re-enables the pad and restarts the timer.
                contentView.removeCallbacks(resendCodeFadeIn);
                hideProgress(progressBar);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A message sent with the broadcast is preferred over the generic text that names
                // the mobile number.
                if (intent.hasExtra("errorMessage")) {
                    builder.setMessage(intent.getStringExtra("errorMessage"));
                } else {
                    builder.setMessage(getResources().getString(R.string.error_dialog_verification_code_message, Settings.getInstance().getMobile()));
                }
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        numberPadView.setEnabled(true);
                        numberPadView.setOkButtonEnabled(cursor == 4);
                        restartResendCodeFadeInTimer();
                    }
                });
                dialog.show();
                break;
        }
    }


    /**
     * The pending timer is cancelled first. The item list depends on VOICE_CALL_CONFIRMATION, and
     * each string array's order must match its switch: resend SMS, voice call (voice arrays only),
     * correct number, with any other index returning to code entry.
     */
    private void showNoCodeReceivedDialog() {
        contentView.removeCallbacks(resendCodeFadeIn);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_verification_code_title);
        if (Settings.getInstance().getBooleanValue(Settings.SettingName.VOICE_CALL_CONFIRMATION, false)) {
            //show Voice Call option in dialog
            builder.setItems(R.array.no_verification_code, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cleared so the check in restartResendCodeFadeInTimer passes for the actions
                    // below.
                    noCodeReceivedDialog = null;
                    switch (which) {
                        case 0:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_resend_code");
                            resendCode(MessageType.SMS);
                            break;
                        case 1:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_call_me");
                            resendCode(MessageType.VOICE);
                            break;
                        case 2:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_correct_phone_number");
                            show(OnboardingPhoneNumberFragment.class);
                            break;
                        default:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_enter_code");
                            hideProgress(progressBar);
                            numberPadView.setEnabled(true);
                            numberPadView.setOkButtonEnabled(cursor == 4);
                            restartResendCodeFadeInTimer();
                            break;

                    }
                }
            });
        } else {
            //don't show Voice Call option in dialog
            builder.setItems(R.array.no_verification_code_without_voice_call, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    noCodeReceivedDialog = null;
                    switch (which) {
                        case 0:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_resend_code");
                            resendCode(MessageType.SMS);
                            break;
                        case 1:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_correct_phone_number");
                            show(OnboardingPhoneNumberFragment.class);
                            break;
                        default:
                            GoogleAnalytics.trackButtonPress("onboarding_confirmation_code_enter_code");
                            hideProgress(progressBar);
                            numberPadView.setEnabled(true);
                            numberPadView.setOkButtonEnabled(cursor == 4);
                            restartResendCodeFadeInTimer();
                            break;

                    }
                }
            });
        }
        noCodeReceivedDialog = builder.create();
        // A touch outside dismisses the dialog without clearing the field; isShowing() is then
        // false, so the dismiss listener can still rearm the timer.
        noCodeReceivedDialog.setCanceledOnTouchOutside(true);
        noCodeReceivedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including item clicks and touches outside.
                restartResendCodeFadeInTimer();
            }
        });
        noCodeReceivedDialog.show();
    }
}
