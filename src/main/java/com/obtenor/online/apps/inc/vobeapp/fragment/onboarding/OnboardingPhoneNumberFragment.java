/*
 * Collects the user's phone number on a custom number pad, keeps the OK key enabled only while the
 * country code and number normalize, and asks for a confirmation SMS. Both EditTexts take digits
 * from NumberPadView callbacks rather than the soft keyboard, which onResume and onStop hide, and
 * one shared watcher reruns updateOkButton on every edit. onResume either leaves for the
 * match-users step when registration is already confirmed, or prefills the fields from
 * OnboardingSettings or, without settings, from the stored mobile number parsed off the UI thread.
 * OK writes the digits into the ParsedPhoneNumber kept in OnboardingSettings and starts
 * RequestConfirmationSms, and onLocalBroadcastReceived then moves on or shows the error as a
 * tooltip.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.MessageType;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateTutorialPollWithSubObjectsTask;
import com.obtenor.online.apps.inc.vobeapp.telephony.PhoneNumberException;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ParsedPhoneNumber;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.NumberPadView;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import java.util.Date;

public class OnboardingPhoneNumberFragment extends OnboardingFragment {

    private static final Logger LOGGER = Logger.getLogger(OnboardingPhoneNumberFragment.class);
    private ViewGroup contentView;
    /**
     * Hidden when the view is created and again when the SMS request fails.
     */
    private View progressBar;
    private NumberPadView numberPadView;
    /**
     * Anchor for the failure tooltip shown by onLocalBroadcastReceived.
     */
    private View numberEditBox;
    /**
     * Its focus, or that of phoneNumber, decides which field the number pad callbacks edit; when
     * neither has focus the pad does nothing.
     */
    private EditText countryCode;
    private EditText phoneNumber;

    public OnboardingPhoneNumberFragment() {
        LOGGER.i("OnboardingPhoneNumberFragment()");
    }

    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.onboarding_phone_number_fragment, container, false);
        progressBar = ViewUtils.findViewById(contentView, R.id.progress_bar);
        hideProgress(progressBar);
        // One watcher serves both fields, so a change to either one re-checks whether the OK key
        // may be enabled.
        TextWatcherAdapter watcher = new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable editable) {
                updateOkButton();
            }
        };
        numberPadView = (NumberPadView) ViewUtils.findViewById(contentView, R.id.number_pad_view);
        numberPadView.setListener(new NumberPadView.Listener() {
            // Works on whichever field has focus: a selected range is removed with the caret left
            // at its start, otherwise the single digit before the caret goes. With the caret at 0
            // or no focused field nothing changes. Example: "4915" with the caret at 2 becomes
            // "415" with the caret at 1.
            @Override public void onDelete() {
                Editable editable = null;
                EditText editText = null;
                int selectionStart = -1;
                int selectionEnd = -1;

                if (countryCode.hasFocus()) {
                    editText = countryCode;
                    editable = countryCode.getText();
                    selectionStart = countryCode.getSelectionStart();
                    selectionEnd = countryCode.getSelectionEnd();
                } else if (phoneNumber.hasFocus()) {
                    editText = phoneNumber;
                    editable = phoneNumber.getText();
                    selectionStart = phoneNumber.getSelectionStart();
                    selectionEnd = phoneNumber.getSelectionEnd();
                }
                if (editable != null && selectionStart >= 0) {
                    if (selectionEnd != -1 && selectionEnd != selectionStart) {
                        editable.replace(selectionStart, selectionEnd, "");
                        editText.setSelection(selectionStart);
                    } else {
                        if (selectionStart > 0) {
                            editable.replace(selectionStart - 1, selectionStart, "");
                            editText.setSelection(selectionStart - 1);
                        }
                    }
                }
            }

            @Override public void onOk() {
                GoogleAnalytics.trackButtonPress("onboarding_phone_number_ok");
                // Writes into the ParsedPhoneNumber held by the onboarding settings when there is
                // one, else builds a new one from the fields and stores it there for the later
                // steps (resend, call me); the request below reads that object.
                OnboardingSettings settings = getSettings();
                ParsedPhoneNumber parsedPhoneNumber = settings != null ? settings.getParsedPhoneNumber() : null;
                if (parsedPhoneNumber == null) {
                    parsedPhoneNumber = new ParsedPhoneNumber(countryCode.getText().toString(),
                            phoneNumber.getText().toString());
                    if (settings != null) {
                        settings.setParsedPhoneNumber(parsedPhoneNumber);
                    }
                } else {
                    parsedPhoneNumber.setCountryCode(countryCode.getText().toString());
                    parsedPhoneNumber.setPhoneNumber(phoneNumber.getText().toString());
                }
                // The OK key stays disabled while the request is under way, and the Runnable
                // handed to the request turns it back on when run.
                numberPadView.setOkButtonEnabled(false);
                new RequestConfirmationSms(getActivity(), progressBar,
                        parsedPhoneNumber, MessageType.SMS, new Runnable() {
                    @Override public void run() {
                        numberPadView.setOkButtonEnabled(true);
                    }
                }).execute();
            }

            // Puts the pressed digit into the focused field: appended when the caret is unknown or
            // at the end, inserted at a plain caret, or replacing a selected range. Example:
            // country code "49" with the caret at 1, pressing 1 gives "419" with the caret at 2.
            @Override public void onNumber(int number) {
                Editable editable = null;
                EditText editText = null;
                int selectionStart = -1;
                int selectionEnd = -1;
                int maxLength = 0;

                if (countryCode.hasFocus()) {
                    editText = countryCode;
                    editable = countryCode.getText();
                    selectionStart = countryCode.getSelectionStart();
                    selectionEnd = countryCode.getSelectionEnd();
                    maxLength = 4;
                } else if (phoneNumber.hasFocus()) {
                    editText = phoneNumber;
                    editable = phoneNumber.getText();
                    selectionStart = phoneNumber.getSelectionStart();
                    selectionEnd = phoneNumber.getSelectionEnd();
                    maxLength = 14;
                }
                if (editable != null) {
                    if (selectionStart == -1 || selectionStart == editable.length()) {
                        editable.append(Integer.toString(number));
                    } else if (selectionEnd == -1 || selectionStart == selectionEnd) {
                        editable.insert(selectionStart, Integer.toString(number));
                    } else {
                        editable.replace(selectionStart, selectionEnd, Integer.toString(number));
                    }
                    // The caret moves to one past the old start, capped at the field's limit (4 or
                    // 14). When a full field rejects the digit through its length filter, the cap
                    // keeps the caret inside the text: "1234" with the caret at 4 stays "1234"
                    // with the caret at 4.
                    editText.setSelection(selectionStart == -1 ? editable.length() : Math.min(selectionStart + 1, maxLength));
                }
            }
        });
        numberEditBox = ViewUtils.findViewById(contentView, R.id.number_edit_box);
        countryCode = (EditText) ViewUtils.findViewById(contentView, R.id.country_code);
        // Selectable text lets the caret be placed and ranges selected, which the pad callbacks
        // read; the number input type and the 4-character LengthFilter limit what the field
        // accepts.
        countryCode.setTextIsSelectable(true);
        countryCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        countryCode.addTextChangedListener(watcher);
        countryCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        phoneNumber = (EditText) ViewUtils.findViewById(contentView, R.id.phone_number);
        phoneNumber.setTextIsSelectable(true);
        phoneNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneNumber.addTextChangedListener(watcher);
        phoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        // Clears only the national number and moves focus there, so the next pad digits go into
        // that field.
        ViewUtils.findViewById(contentView, R.id.delete_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GoogleAnalytics.trackButtonPress("onboarding_phone_number_clear");
                phoneNumber.setText("");
                phoneNumber.requestFocus();
            }
        });
        ViewUtils.findViewById(contentView, R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GoogleAnalytics.trackButtonPress("onboarding_phone_number_info");
                new Dialogs(getActivity()).showPrivacyPolicyDialog();
            }
        });
        // set Terms of Use link
        TextView privacyHint = ViewUtils.findViewById(contentView, R.id.privacy_policy, TextView.class);
        String termsOfUse = getResources().getString(R.string.terms_of_use_notice);
        privacyHint.setText(Html.fromHtml(termsOfUse));
        // The whole notice is a single click target that opens the terms-of-use URL through an
        // ACTION_VIEW intent.
        privacyHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(LinkUtils.getTermsOfUseUrl()));
                getActivity().startActivity(intent);
            }
        });
        return contentView;
    }

    /**
     * Parses the mobile number stored in Settings on a background thread, logging the error and
     * yielding null when parsing fails. onPostExecute fills the fields only on success, then
     * refreshes the OK key and focuses the country code if it is still empty, else the number.
     */
    private void fetchMobileAsync() {
        new AsyncTask<Void, Void, ParsedPhoneNumber>() {
            @Override protected ParsedPhoneNumber doInBackground(Void... params) {
                ParsedPhoneNumber parsedPhoneNumber = null;
                try {
                    parsedPhoneNumber = ParsedPhoneNumber.parse(Settings.getInstance().getMobile(), getActivity());
                } catch (NumberParseException e) {
                    LOGGER.e("unable to parse phone number", e);
                }
                return parsedPhoneNumber;
            }

            @Override protected void onPostExecute(ParsedPhoneNumber parsedPhoneNumber) {
                if (parsedPhoneNumber != null) {
                    countryCode.setText(parsedPhoneNumber.getCountryCode());
                    phoneNumber.setText(parsedPhoneNumber.getPhoneNumber());
                }
                updateOkButton();
                if (TextUtils.isEmpty(countryCode.getText())) {
                    countryCode.requestFocus();
                } else {
                    phoneNumber.requestFocus();
                }
            }
        }.execute();
    }

    /**
     * With onboarding settings present, only an already parsed number is copied in and nothing is
     * fetched, so the fields stay as they are when none is stored. The stored mobile is parsed
     * only when there are no settings.
     */
    private void fetchMobile() {
        if (getSettings() != null) {
            // fill with the already parsed phone number if available
            ParsedPhoneNumber parsedPhoneNumber = getSettings().getParsedPhoneNumber();
            if (parsedPhoneNumber != null) {
                countryCode.setText(parsedPhoneNumber.getCountryCode());
                phoneNumber.setText(parsedPhoneNumber.getPhoneNumber());
            }
        } else {
            fetchMobileAsync();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * OK is enabled only when both fields are non-empty and a new ParsedPhoneNumber built from
     * them normalizes without a PhoneNumberException. This throwaway object is separate from the
     * one onOk stores.
     */
    private void updateOkButton() {
        boolean enabled = !TextUtils.isEmpty(countryCode.getText()) && !TextUtils.isEmpty(phoneNumber.getText());

        if (enabled) {
            ParsedPhoneNumber parsedPhoneNumber = new ParsedPhoneNumber(countryCode.getText().toString(),
                    phoneNumber.getText().toString());
            try {
                parsedPhoneNumber.normalizePhoneNumber(getActivity());
                numberPadView.setOkButtonEnabled(true);
            } catch (PhoneNumberException e) {
                numberPadView.setOkButtonEnabled(false);
            }
        } else {
            numberPadView.setOkButtonEnabled(false);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Checked on every resume, so a user who returns after confirmation skips this screen.
        if (Settings.getInstance().isRegConfirmed()) {
            // registration is already confirmed, upload the tutorial poll if there is one
            String pollTutorialPid = Settings.getInstance().getValue(Settings.SettingName.POLL_TUTORIAL_PID);
            if (!TextUtils.isEmpty(pollTutorialPid)) {
                TaskQueueManager.getInstance().addToQueue(new CreateTutorialPollWithSubObjectsTask(getActivity(), pollTutorialPid));
            }
            show(OnboardingMatchUsersFragment.class);
        } else {
            // Input comes only from the number pad, so the soft keyboard is suppressed in three
            // ways: through the helper, by hiding it from the focused view's window, and by
            // setting a hidden soft-input mode on the window.
            ViewUtils.hideSoftKeyboard(getActivity());
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The fields are filled before the OK check and the focus choice below, which both
            // read them. When the async path runs, its onPostExecute repeats both steps once
            // parsing is done.
            fetchMobile();
            updateOkButton();
            if (TextUtils.isEmpty(countryCode.getText())) {
                countryCode.requestFocus();
            } else {
                phoneNumber.requestFocus();
            }
        }
    }

    @Override public void onStop() {
        super.onStop();
        ViewUtils.hideSoftKeyboard(getActivity());
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        // Only these two actions are handled; any other action has no effect.
        switch (action) {
            case "request_confirmation_sms_success":
                // When confirmation is skipped, MainActivity starts in a new task that clears the
                // existing one. Otherwise the request time is saved before moving on to code
                // entry.
                if (BubblesApp.getInstance().skipConfirmationAfterReg()) {
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    Settings.getInstance().saveDateValue(Settings.SettingName.SMS_CONFIRMATION_REQUEST_TIMESTAMP, new Date());
                    show(OnboardingSmsCodeFragment.class);
                }
                break;
            case "request_confirmation_sms_failed":
                hideProgress(progressBar);
                String msg;
                // An errorMessage extra, when present, is shown instead of the generic failure
                // text.
                if (intent.hasExtra("errorMessage")) {
                    msg = intent.getStringExtra("errorMessage");
                } else {
                    msg = getResources().getString(R.string.onboarding_phone_number_failure);
                }

                // The tooltip sits below the number box, with a TouchOutside close policy and 5000
                // ms.
                TooltipManager.getInstance(getActivity())
                        .create(0)
                        .text(msg)
                        .anchor(numberEditBox, TooltipManager.Gravity.BOTTOM)
                        .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 5000L)
                        .show();
                break;
        }
    }
}
