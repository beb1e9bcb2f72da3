/*
 * Acts as a startup gate that waits for three conditions before leaving for the next screen: the
 * Cache database is ready, the GCM registration step has settled, and a background round trip has
 * finished. Many entry points call forward(): onStart, onResume, the "database_ready" broadcast,
 * the two async completions, the Play Services dialog cancel and onActivityResult. forward() does
 * nothing until all three conditions hold. The GCM registration id is kept in private
 * SharedPreferences together with the app version code, so installing a new version forces a new
 * registration. Each onCreate also queues a locale update task and a Facebook-user validation
 * task.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateUserLocaleTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.ValidateFbUserTask;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IntentUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

import java.io.IOException;
import java.util.Locale;

public class StartActivity extends BaseActivity {
	
	private static final Logger LOGGER = Logger.getLogger(StartActivity.class);

    /**
     * Created in onCreate only when Play Services are available; registerInBackground creates it
     * on the worker thread if it is still null.
     */
    private GoogleCloudMessaging gcm;

    /**
     * An empty string means there is no usable registration. It is filled from preferences, or
     * from gcm.register on the background thread.
     */
    private String regid;

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Two of the three conditions checked by forward(). gcmReady becomes true once a stored id is
     * found, background registration ends (with success or IOException), the Play Services dialog
     * is cancelled, or a result for request code 9000 arrives.
     */
    private boolean gcmReady = false;
    private boolean mapsReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated by hand so the same View reference can be searched and captured by the layout
        // listener below.
        final View contentView = getLayoutInflater().inflate(R.layout.activity_start, null, false);
        
		final ProgressBar progressBar = ViewUtils.findViewById(contentView, R.id.progress_bar);
        
        setContentView(contentView);

        progressBar.setVisibility(View.VISIBLE);
		
		// get the display height without system tray or other overlays
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					// The listener is never removed, so it runs on every layout pass and
					// overwrites the stored height each time.
					@Override
					public void onGlobalLayout() {
						// get real height of main root layout
						View rootLayout = ViewUtils.findViewById(contentView, R.id.start_root_layout);
						// The root id may be absent from the inflated layout, in which case no
						// height is recorded.
						if (rootLayout != null) {
							int h = rootLayout.getHeight();
							PollGeometry.getInstance().setRootLayoutHeight(h);
							LOGGER.i("rootLayout height=" + h
									+ ", display height="
									+ PollGeometry.getInstance().getHeight());
						}						
					}
				});
        
        // Without Play Services, gcmReady stays false and forward() cannot proceed until
        // onActivityResult gets request code 9000 or the error dialog is cancelled. On an
        // unrecoverable error the activity finishes instead.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);
            // getRegistrationId returns an empty string both when nothing was stored and when the
            // stored id belongs to another app version.
            if (regid.isEmpty()) {
                registerInBackground();
            }
            else
            	gcmReady = true;
        } else {
            LOGGER.i("No valid Google Play Services APK found.");
        }
        
 
        // doInBackground does no work, so mapsReady becomes true on the main thread as soon as the
        // task has passed through the executor, and onPostExecute then tries forward().
        new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				StartActivity.this.mapsReady = true;
				forward();
			}
        	
        }.execute();

    	// The application context is passed, so the queued tasks hold no reference to this
    	// activity. Both tasks are queued on every onCreate, whether or not forwarding happens.
    	TaskQueueManager.getInstance().addToQueue(new UpdateUserLocaleTask(this.getApplicationContext()));
    	
    	LOGGER.i("Sent user changed locale command. New Locale:" + Locale.getDefault().toString());
        
    	TaskQueueManager.getInstance().addToQueue(new ValidateFbUserTask(this.getApplicationContext()));

    }

    @Override
	protected void onLocalBroadcastReceived(Context context, String message, Intent intent) {

        // Supplies a trigger for the database condition. forward() checks Cache.isDatabaseReady()
        // itself, so the message alone proves nothing.
        if ("database_ready".equals(message)) {
            forward();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Covers the case where all conditions were already met before the activity became visible
        // again.
        forward();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        forward();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);

    }

    private void forward() {
        // All three conditions must be true. Otherwise the call returns silently and a later
        // trigger has to retry.
        if ((Cache.getInstance().isDatabaseReady()) && (gcmReady) && (mapsReady)) {
			LOGGER.i("forward()");
            Intent startIntent = getIntent();
            Intent targetIntent = null;
            // The next screen can be passed as a Parcelable Intent under "targetIntent". Without
            // that extra, the default routing below applies.
            if (startIntent != null && startIntent.hasExtra("targetIntent")) {
                targetIntent = startIntent.getParcelableExtra("targetIntent");
            }
            // Only an intent whose component is in this app's package uses the back-stack path. A
            // null intent, an intent without a component, or one for another package falls through
            // to the default routing.
            if (isOwnActivityIntent(targetIntent)) {

                // there is a target intent
                LOGGER.i("found targetIntent in extras: " + targetIntent.toString());
                // Clears the four URI-grant flags and keeps every other flag, so starting the
                // forwarded intent from here grants no URI read or write access.
                targetIntent.setFlags(targetIntent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

                // Adds the parent activity chain declared for the target component, so Back from
                // the target walks through its parents.
                stackBuilder.addParentStack(targetIntent
                        .getComponent());

                // in case it is a VoBe, put the pid as an extra to the PollActivity intent
                String pid = IntentUtils.getPidFromIntent(targetIntent);
                if (pid != null) {
                    // The last intent in the builder is the target's nearest parent. For example,
                    // if the target carries pid "p1" and that parent is PollActivity, the parent
                    // receives the extra pid="p1".
                    Intent pollActivityIntent = stackBuilder.editIntentAt(stackBuilder.getIntentCount() - 1);
                    String s = pollActivityIntent.getComponent().getClassName();
                    if (PollActivity.class.getName().equals(s)) {
                        pollActivityIntent.putExtra("pid", pid);
                    }
                }

                stackBuilder.addNextIntent(targetIntent);

                stackBuilder.startActivities();

            } else {

                // A missing property defaults to "false". Any other value, such as "true" or
                // "FALSE", takes the onboarding branch.
                if ("false".equals(BubblesApp.getInstance().getServerProperties().getProperty("showOnboarding", "false"))) {

                    Settings settings = Settings.getInstance();
                    boolean confirmed = settings.isRegConfirmed();
                    if (confirmed) {
                        // regular navigation
                        targetIntent = new Intent(StartActivity.this, MainActivity.class);
                    } else {
                        // onboarding required
                        targetIntent = new Intent(StartActivity.this, OnboardingActivity.class);
                    }
                } else {

                    // When set, the server-chosen onboarding class is stored as ONBOARDING_STEP
                    // inside a transaction before OnboardingActivity starts. When it is null, the
                    // stored step is left unchanged.
                    final String className = BubblesApp.getInstance().getServerProperties().getProperty(
                            "showOnboardingClass", null);
                    if (className != null) {
                        DbUtils.doInTransaction(new Runnable() {
                            @Override
                            public void run() {
                                Settings.getInstance().save(Settings.SettingName.ONBOARDING_STEP, className);
                            }
                        });
                    }

                    // onboarding required
                    targetIntent = new Intent(StartActivity.this, OnboardingActivity.class);
                }

                // NEW_TASK together with CLEAR_TASK replaces the whole task, including this
                // activity, so Back does not return here.
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(targetIntent);
            }
            // Runs after either branch, so both the back-stack start and the direct start use the
            // same slide-in animation.
            overridePendingTransition(R.anim.slide_in_from_bottom_pulllike, R.anim.do_nothing);
        }
    }

    private boolean isOwnActivityIntent(Intent intent) {
        return intent != null && intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName());
    }

    /**
     * Returns true only for SUCCESS. A recoverable error shows a dialog whose request code 9000
     * matches onActivityResult, and cancelling it counts the GCM step as settled. An unrecoverable
     * error finishes the activity and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean ok = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                gcmReady = true;
                                forward();
                            }
                        }).show();
            } else {
                LOGGER.i("This device is not supported.");
                finish();
            }
        } else ok = true;
        return ok;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code is accepted for request 9000, so the GCM step counts as settled whether
        // or not Play Services were repaired.
        if (requestCode == 9000) {
            gcmReady = true;
            forward();
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            LOGGER.i("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            LOGGER.i("App version changed.");
            return "";
        }
        return registrationId;
    }

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        // One private preferences file, named after this class's simple name, holds both the id
        // and the version.
        return getSharedPreferences(StartActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Looks up this app's own package, so NameNotFoundException is converted into an unchecked
     * RuntimeException instead of being returned as a value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * gcm.register runs on the AsyncTask worker thread. On success, the id is queued for the
     * backend and then stored with the current version. On IOException nothing is stored, so the
     * next launch finds no id and registers again. onPostExecute marks the GCM step settled in
     * both cases.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(StartActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    sendRegistrationIdToBackend();

                    storeRegistrationId(StartActivity.this, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                LOGGER.i(msg);
                gcmReady = true;
                forward();
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        // Hands an "updateUser" command carrying the new id as "gcmregid" to
        // UpdateAndExecuteManager.
        CommandQueueItem cmd = new CommandQueueItem("updateUser");
        cmd.setParameter("gcmregid", regid);
        UpdateAndExecuteManager.getInstance().addToService(this, cmd);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        LOGGER.i("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, which is acceptable because this runs on the background
        // thread.
        editor.commit();
    }
	
}
