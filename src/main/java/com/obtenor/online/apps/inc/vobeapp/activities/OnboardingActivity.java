/*
 * Runs the sign-up flow: a background task loads the stored name and mobile number, then the login
 * choices are shown and the user picks Facebook or phone sign-in. Each step is an
 * OnboardingFragment created on first use by showFragment and cached per class. Every cached
 * fragment shares one listener, through which it asks for the next step, and one
 * OnboardingSettings object. Each step shown, except the resume choice, has its class name stored
 * as ONBOARDING_STEP, so resumeOnboarding can rebuild it later, and the poll tutorial is stored
 * the same way. Facebook sign-in queues a registration task, and the "registration_success"
 * broadcast then moves a Facebook user on to the next step.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.i18n.phonenumbers.NumberParseException;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingMainMenuFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingMatchUsersFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingNameFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingPhoneNumberFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingProfilePictureFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingResumeFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingSettings;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.OnboardingSmsCodeFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.RegisterFbUserTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.LinkUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ParsedPhoneNumber;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OnboardingActivity extends BaseActivity {
    private static final Logger LOGGER = Logger.getLogger(OnboardingActivity.class);

    /**
     * Inflated root of the layout, kept so that onPostExecute and its click handlers can look up
     * the logo, login and button views after the background load.
     */
    private View contentView;
    private ProgressBar progressBar;
    /**
     * Stays null until the background load finishes, which is why onActivityResult checks it
     * before forwarding results.
     */
    private CallbackManager callbackManager;

    /**
     * Given to each fragment created in showFragment; a fragment requests the next step through
     * onShow, and any instantiation failure is logged rather than passed back to the fragment.
     */
    private OnboardingFragment.Listener listener = new OnboardingFragment.Listener() {
        @Override
        public void onShow(OnboardingFragment fragment, Class<?
                extends OnboardingFragment> clazz) {
            try {
                showFragment(clazz);
            } catch (Exception e) {
                LOGGER.e("unable to instantiate fragment", e);
            }
        }
    };

    /**
     * Holds one fragment per step class, so going back to a step reuses the same object and its
     * state; nothing is ever removed from the map.
     */
    private Map<Class<? extends OnboardingFragment>, OnboardingFragment>
            classOnboardingFragmentMap = new HashMap<>();

    /**
     * Shared by all cached fragments; filled with the name and parsed phone number in
     * onPostExecute and given the name again on "registration_success".
     */
    private OnboardingSettings settings = new OnboardingSettings();

    /**
     * The step is saved before the transaction, so resumeOnboarding can rebuild it with
     * Class.forName from the stored name; the resume choice itself is not saved as a step, so it
     * can resume the step before it. newInstance needs a public no-argument constructor and
     * throws the declared exceptions otherwise.
     */
    private void showFragment(final Class<? extends OnboardingFragment> clazz)
            throws IllegalAccessException, InstantiationException {
        // The save runs in its own transaction before the fragment lookup, so the step name is
        // already stored when newInstance is reached.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                LOGGER.i("show: onboarding step class=" + clazz.getName());
                if (clazz != OnboardingResumeFragment.class)
                    Settings.getInstance().save(Settings.SettingName.ONBOARDING_STEP, clazz.getName());
            }
        });
        FragmentManager fragmentManager = getFragmentManager();
        LOGGER.i("showNextFragment: clazz=" + clazz.getSimpleName());
        OnboardingFragment nextFragment =
                classOnboardingFragmentMap.get(clazz);
        // Listener and settings are attached only when the instance is first created; cached
        // instances keep the ones they already have.
        if (nextFragment == null) {
            nextFragment = clazz.newInstance();
            nextFragment.setListener(listener);
            nextFragment.setSettings(settings);
            classOnboardingFragmentMap.put(clazz, nextFragment);
        }
        GoogleAnalytics.trackScreenName(this, nextFragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // Replaces the current content without adding to the back stack, so these step changes do
        // not raise the count that onBackPressed checks.
        transaction.replace(R.id.content, nextFragment);
        transaction.commit();

    }

    /**
     * The layout is inflated with no parent, which this lint warning flags; any layout params on
     * the root are ignored.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = getLayoutInflater().inflate(R.layout.activity_onboarding, null, false);
        progressBar = (ProgressBar) ViewUtils.findViewById(contentView, R.id.progress);

        setContentView(contentView);

        // The login views stay hidden behind the progress bar until the background task below
        // completes.
        startOnboarding();
    }

    private void startOnboarding() {
        // Reading settings and parsing the number run off the UI thread; onPostExecute then wires
        // up all login views on the UI thread.
        new AsyncTask<Void, Void, NameAndMobile>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected NameAndMobile doInBackground(Void... params) {
                // Stays null if parsing throws, and that null is passed on to the shared settings.
                ParsedPhoneNumber parsedPhoneNumber = null;
                final Settings settings = Settings.getInstance();
                String mobile = settings.getMobile();
                try {
                    parsedPhoneNumber = ParsedPhoneNumber.parse(mobile, OnboardingActivity.this);
                } catch (NumberParseException e) {
                    LOGGER.e("unable to parse phone number", e);
                }
                // An empty UID is replaced by the placeholder "onboarding" before onboarding
                // continues.
                if (TextUtils.isEmpty(settings.getUid())) {
                    DbUtils.doInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            settings.save(Settings.SettingName.UID, "onboarding");
                        }
                    });
                }
                return new NameAndMobile(settings.getName(), parsedPhoneNumber);
            }

            @Override
            protected void onPostExecute(NameAndMobile nameAndMobile) {
                // These are the only values copied from the background result; everything else in
                // this method is view setup.
                settings.setName(nameAndMobile.name);
                settings.setParsedPhoneNumber(nameAndMobile.parsedPhoneNumber);
                final ViewGroup logoContainer =
                        (ViewGroup) ViewUtils.findViewById(contentView, R.id.logo_container);
                final View vobeSlogan =
                        ViewUtils.findViewById(contentView, R.id.vobe_slogan);
                final ViewGroup loginContainer =
                        (ViewGroup) ViewUtils.findViewById(contentView, R.id.login_container);
                final View mobileSignInButton =
                        ViewUtils.findViewById(contentView, R.id.button_register_with_phone);
                final ViewGroup facebookLoginButton =
                        (ViewGroup) contentView
                                .findViewById(R.id.login_button_facebook);
                // Asks Facebook for read permissions only, here the public profile and the friend
                // list.
                facebookLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login via facebook
                        GoogleAnalytics.trackNewUserButtonPress("registerWithFacebook_Button");
                        LoginManager.getInstance()
                                .logInWithReadPermissions(OnboardingActivity.this,
                                        Arrays.asList("public_profile", "user_friends"));
                    }
                });
                final View welcomeToBubbles =
                        ViewUtils.findViewById(contentView, R.id.welcome_to_bubbles);
                // Hides the progress bar and welcome view and reveals the login buttons in one
                // animation.
                AnimatorUtils.crossfade(new View[]{
                                progressBar, welcomeToBubbles},
                        new View[]{loginContainer}
                );
                // Created before any login can finish, because Facebook delivers its result
                // through onActivityResult into this manager.
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Logo and slogan fade out and the progress bar replaces the login
                                // buttons; the progress bar is faded out again in the
                                // "registration_success" handler.
                                AnimatorUtils.fadeOut(new View[]{
                                        logoContainer,
                                        vobeSlogan}, false);
                                AnimatorUtils.crossfade(loginContainer, progressBar);
                                // Registration runs through the shared task queue, with the
                                // Facebook access token from this login.
                                TaskQueueManager.getInstance()
                                        .addToQueue(
                                                new RegisterFbUserTask(OnboardingActivity.this,
                                                        loginResult.getAccessToken()));
                            }

                            @Override
                            public void onCancel() {
                                // Cancel and error both restore the login screen exactly as it was
                                // before the button press, differing only in the log message.
                                AnimatorUtils.fadeIn(logoContainer);
                                AnimatorUtils.fadeIn(vobeSlogan);
                                AnimatorUtils.crossfade(progressBar, loginContainer);
                                LOGGER.i("Facebook login attempt canceled.");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                AnimatorUtils.fadeIn(logoContainer);
                                AnimatorUtils.fadeIn(vobeSlogan);
                                AnimatorUtils.crossfade(progressBar, loginContainer);
                                LOGGER.i("Facebook login attempt failed.");
                            }
                        });
                mobileSignInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Sign in via mobile
                        // first check if user has logged out from facebook
                        if (Settings.getInstance().isFacebookLogout()) {
                            TooltipManager.getInstance(OnboardingActivity.this).create(0)
                                    .anchor(mobileSignInButton, TooltipManager.Gravity.TOP)
                                    .text(R.string.logged_out_tooltip)
                                    .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 20000L)
                                    .show();
                            return;
                        }

                        GoogleAnalytics.trackNewUserButtonPress("registerWithPhone_Button");
                        AnimatorUtils.fadeOut(new View[]{
                                        logoContainer,
                                        vobeSlogan},
                                false);
                        AnimatorUtils.fadeOut(loginContainer);

                        Settings settings = Settings.getInstance();
                        // A confirmed registration skips onboarding unless the server property
                        // "showOnboarding" is set to something other than "false"; a missing
                        // property counts as "false".
                        if (settings.isRegConfirmed() && "false".equals(BubblesApp
                                .getInstance().getServerProperties()
                                .getProperty("showOnboarding",
                                        "false"))) {
                            Intent intent =
                                    new Intent(OnboardingActivity.this,
                                            MainActivity.class);
                            // Clearing the task means Back from the main screen does not return
                            // here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            overridePendingTransition(
                                    R.anim.move_right_in_activity,
                                    R.anim.move_left_out_activity);
                        } else {
                            // A user who is not registered, has no name and has no saved step
                            // counts as new and starts at the name step; everyone else goes
                            // through the link or resume choice below.
                            boolean hasOnboardingStep =
                                    settings.getValue(Settings.SettingName.ONBOARDING_STEP) != null;
                            if (!settings.isRegistered()
                                    && TextUtils.isEmpty(settings.getName())
                                    && !hasOnboardingStep) {
                                showFirstOnboardingFragment();
                            } else {
                                try {
                                    String dataString =
                                            getIntent().getDataString();
                                    // A launch link carrying exactly a 4-character code goes
                                    // straight to SMS code entry. The code is passed on as the
                                    // "smscode" intent extra. Any other link or any exception
                                    // falls back to the name step; with no link the user chooses
                                    // to start over or to resume.
                                    if (dataString != null) {
                                        String code =
                                                LinkUtils.splitCode(dataString);
                                        if (!TextUtils.isEmpty(code)
                                                && code.length() == 4) {
                                            getIntent().putExtra("smscode", code);
                                            showFragment(OnboardingSmsCodeFragment.class);
                                        } else {
                                            showFirstOnboardingFragment();
                                        }
                                    } else {
                                        showFragment(OnboardingResumeFragment.class);
                                    }
                                } catch (Exception e) {
                                    showFirstOnboardingFragment();
                                }
                            }
                        }
                    }
                }
                );
            }
        }.execute();
    }

    /**
     * Picks the step to rebuild from the stored ONBOARDING_STEP; for example, a stored
     * OnboardingSmsCodeFragment class name is loaded by Class.forName and shown again, while the
     * tutorial's activity name restarts the tutorial.
     */
    public void resumeOnboarding(Settings settings) {
        String onboardingStep =
                settings.getValue(Settings.SettingName.ONBOARDING_STEP);
        if (onboardingStep != null && !"".equals(onboardingStep)) {
            if (PollTutorialActivity.class.getName().equals(onboardingStep)) {
                LOGGER.i("resuming poll tutorial");
                startTutorial();
            } else {
                try {
                    // The cast is unchecked; if the stored name is not an OnboardingFragment,
                    // newInstance in showFragment throws ClassCastException, which the catch below
                    // turns into the name step.
                    Class<? extends OnboardingFragment> clazz = (Class<? extends OnboardingFragment>)
                            Class.forName(onboardingStep);
                    if (clazz != null) {
                        showFragment(clazz);
                    } else {
                        showFragment(OnboardingNameFragment.class);
                    }
                } catch (Exception e) {
                    LOGGER.e("unable to find onboarding class " + onboardingStep);

                    showFirstOnboardingFragment();
                }
            }
        } else {
            try {
                // With no saved step, the state picks the step: a confirmed registration goes to
                // user matching, a registered but unconfirmed one goes to the SMS code, and
                // otherwise an empty self image version goes to the profile picture and a present
                // one to the phone number.
                showFragment(
                        (settings.isRegConfirmed() ? OnboardingMatchUsersFragment.class :
                                (settings.isRegistered() ? OnboardingSmsCodeFragment.class :
                                        (TextUtils.isEmpty(settings.getSelfImageVersion()) ?
                                                OnboardingProfilePictureFragment.class :
                                                OnboardingPhoneNumberFragment.class)))
                );
            } catch (Exception e) {
                showFirstOnboardingFragment();
            }
        }
    }

    /**
     * Exceptions are swallowed, so if the name step cannot be created the current screen stays as
     * it is.
     */
    private void showFirstOnboardingFragment() {
        try {
            showFragment(OnboardingNameFragment.class);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        // Only "registration_success" is handled; any other action falls through with no effect.
        switch (action) {
            case "registration_success":
                AnimatorUtils.fadeOut(progressBar);
                // Copies the name stored during registration into the settings shared by the
                // fragments.
                settings.setName(Settings.getInstance().getName());

                // For a user who is not a Facebook user only the progress bar is hidden; a
                // Facebook relogin goes to the main menu, and a new Facebook user goes on to phone
                // number entry.
                if (Settings.getInstance().isFacebookUser()) {
                    try {
                        if (Settings.getInstance().isFacebookRelogin()) {
                            showFragment(OnboardingMainMenuFragment.class);
                        } else {
                            showFragment(OnboardingPhoneNumberFragment.class);
                        }
                    } catch (Exception e) {
                        LOGGER.e("unable to instantiate fragment", e);
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getFragmentManager();
        // With an empty back stack the default handling leaves the activity; otherwise only the
        // top back stack entry is popped.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
    }

    public void startTutorial() {
        LOGGER.i("startTutorial");
        // The tutorial's activity name is saved as the step, so resumeOnboarding restarts the
        // tutorial instead of a fragment.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Settings.getInstance().save(Settings.SettingName.ONBOARDING_STEP,
                        PollTutorialActivity.class.getName());
            }
        });
        Intent intent =
                new Intent(OnboardingActivity.this,
                        PollTutorialActivity.class);
        // Request code 3 must match the case in onActivityResult that continues onboarding.
        startActivityForResult(intent, 3);
        overridePendingTransition(R.anim.move_right_in_activity,
                R.anim.move_left_out_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the poll tutorial
            case 3:
                try {
                    showFragment(OnboardingPhoneNumberFragment.class);
                } catch (Exception e) {
                    LOGGER.e("unable to start phone number fragment", e);
                }
                break;
            default:
                // Every other request code goes to the superclass and then, once it exists, to the
                // Facebook callback manager, which is how login results reach the callback
                // registered in onPostExecute.
                super.onActivityResult(requestCode, resultCode, data);
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }

    }

    /**
     * Carries the two values read in doInBackground to onPostExecute, because AsyncTask passes
     * only one result object.
     */
    private static class NameAndMobile {
        String name;
        ParsedPhoneNumber parsedPhoneNumber;

        private NameAndMobile(String name, ParsedPhoneNumber parsedPhoneNumber) {
            this.name = name;
            this.parsedPhoneNumber = parsedPhoneNumber;
        }
    }
}
