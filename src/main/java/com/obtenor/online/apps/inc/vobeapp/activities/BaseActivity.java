/*
 * Base activity that wraps every content view in a FrameLayout root so that one ConnectionBar,
 * shared by all activities, can sit on top of it. It also logs each lifecycle step through a
 * logger cached per class, and reports start, stop and destroy to ActivityManager. Local
 * broadcasts with action "localBroadcast" are received only between onResume and onPause;
 * "set_connection_status" refreshes the bar, and every message is passed on to
 * onLocalBroadcastReceived. setContentView must run before onResume, because onResume and onPause
 * use the root and the bar it sets up. It also builds toasts from custom layouts and shows or
 * hides an optional progress view.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.ActivityManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.ConsumeNotificationTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ConnectionBar;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollGeometry;

import java.util.HashMap;

@SuppressLint("Registered")
public class BaseActivity extends Activity {

    private View progressBar;
    private FrameLayout screenRootView;
    /**
     * Static, so every activity moves the same bar between roots instead of creating its own.
     */
    private static volatile ConnectionBar connectionBar;
    private boolean isRunning;

    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            // The bar is refreshed only while it is shown, but the message is forwarded to
            // subclasses either way.
            if ("set_connection_status".equals(message) && showsConnectionBar()) {
                BaseActivity.connectionBar.setConnectionStatus();
            }
            BaseActivity.this.onLocalBroadcastReceived(context, message, intent);
        }
    };

    /**
     * Hook for subclasses; message is null when the intent has no "message" extra.
     */
    protected void onLocalBroadcastReceived(Context context, String message, Intent intent) {
        //no-op
    }

    private final Settings settings;
    /**
     * Keyed by class name and counts constructions over the process lifetime; nothing here ever
     * decrements it.
     */
    private static final HashMap<String, Integer> INSTANCE_COUNTS = new HashMap<String, Integer>();
    private static final HashMap<String, Logger> LOGGER_MAP = new HashMap<>();
    private Logger logger;

    /**
     * Runs before onCreate, so settings and the logger exist for every lifecycle callback. The
     * count starts at 1 for a class's first instance, so the third construction of one class logs
     * "created activity instance nr. 3".
     */
    public BaseActivity() {
        settings = Settings.getInstance();

        final String clazzName = getClass().getName();
        Integer instanceCount = INSTANCE_COUNTS.get(clazzName);
        if (null == instanceCount) {
            instanceCount = 1;
        } else {
            ++instanceCount;
        }
        INSTANCE_COUNTS.put(clazzName, instanceCount);

        logger = LOGGER_MAP.get(clazzName);
        if (null == logger) {
            logger = Logger.getLogger(getClass());
            LOGGER_MAP.put(clazzName, logger);
        }
        logger.i("created activity instance nr. " + instanceCount);

        ++instanceCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.i("onCreate()");
        super.onCreate(savedInstanceState);
        // Display metrics are refreshed on each create, before subclasses inflate their poll
        // views.
        PollGeometry.getInstance().setDisplayMetrics(this);
        // The window feature has to be requested before content is set; subclasses call
        // super.onCreate before setContentView, which keeps this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onStart() {
        logger.i("onStart()");
        super.onStart();
        ActivityManager.getInstance().activityStarted(this);
        // Runs on every start, but the extras are removed after the first run, so each
        // notification intent is consumed only once.
        checkForConsumedNotificationCommand();
    }

    @Override
    protected void onRestart() {
        logger.i("onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        logger.i("onResume()");
        super.onResume();
        GoogleAnalytics.activityResumed(this);
        // Paired with the unregister in onPause, so only the resumed activity reacts to
        // broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter("localBroadcast"));
        // Re-attaches the shared bar if another activity's onPause detached it from its own root.
        if (connectionBar.getParent() == null && showsConnectionBar()) {
            screenRootView.addView(connectionBar);
        }
        isRunning = true;
    }

    @Override
    protected void onPause() {
        logger.i("onPause()");
        // Cleared first so isRunning() is false for the rest of the pause.
        isRunning = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        // Detaches the shared bar so the next activity to resume can add it to its own root.
        screenRootView.removeView(connectionBar);
        super.onPause();
    }

    @Override
    protected void onStop() {
        logger.i("onStop()");
        ActivityManager.getInstance().activityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logger.i("onDestroy()");
        super.onDestroy();
        ActivityManager.getInstance().activityDestroyed(this);
    }

    /**
     * The connection bar shows only once registration is confirmed, and never on onboarding.
     */
    private boolean showsConnectionBar() {
        return settings.isRegistered() && settings.isRegConfirmed() && getClass() != OnboardingActivity.class;
    }

    public void showToast(String msg, boolean longDuration) {
        showToast(msg, longDuration, null);
    }

    public void showToast(int stringId, boolean longDuration) {
        showToast(getResources().getString(stringId), longDuration, null);
    }

    /**
     * Inflates poll_toast, puts msg into its pollText view and lets positionToast place it; a null
     * view gives a centred toast.
     */
    public void showToast(String msg, boolean longDuration, View view) {
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.poll_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        final Toast toast = new Toast(this);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(layout);
        final TextView pollTextView = (TextView) toast.getView().findViewById(R.id.pollText);
        pollTextView.setText(msg);
        positionToast(toast, view);
        toast.show();
    }

    /**
     * Centres the toast horizontally just below view, in coordinates relative to the visible
     * display frame. Example: view at window (100, 300), frame top 50, view 200x40, toast width
     * 120: xOffset = 100 + (200-120)/2 = 140 and yOffset = 300 - 50 + 40 = 290.
     */
    protected void positionToast(Toast toast, View view) {
        if (view == null) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            Window window = getWindow();
            Rect rect = new Rect();
            View content = window.getDecorView();
            content.getWindowVisibleDisplayFrame(rect);
            int left = rect.left;
            int top = rect.top;
            int[] viewCoords = new int[2];
            view.getLocationInWindow(viewCoords);
            int targetLeft = viewCoords[0] - left;
            int targetTop = viewCoords[1] - top;

            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // UNSPECIFIED measures the toast at its natural size; the pixel sizes only fill the
            // spec.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED);
            toast.getView().measure(widthMeasureSpec, heightMeasureSpec);

            int toastWidth = toast.getView().getMeasuredWidth();
            // Integer division, so an odd size difference rounds toward zero.
            int xOffset = (targetLeft + (view.getWidth() - toastWidth) / 2);
            int yOffset = (targetTop + view.getHeight());

            toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset, yOffset);
        }
    }

    /**
     * Same as showToast but uses the alert_toast layout and its alertText view, and the toast is
     * always centred.
     */
    public void showAlertToast(int stringId, boolean longDuration) {
        final String msg = getResources().getString(stringId);
        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.alert_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        final Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT);
        toast.setView(layout);
        final TextView pollTextView = (TextView) toast.getView().findViewById(
                R.id.alertText);
        pollTextView.setText(msg);
        toast.show();
    }

    /**
     * Inflates without a parent and goes through setContentView(View), so resource layouts get the
     * same wrapping.
     */
    @Override
    public void setContentView(int layoutResID) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // A new root is built on each call, so calling this again replaces the whole hierarchy.
        screenRootView = new FrameLayout(this);
        screenRootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The first activity to set content creates the bar, using the application as its context.
        if (connectionBar == null) {
            // Built with the application context so the shared bar holds no reference to the first
            // activity.
            connectionBar = new ConnectionBar(getApplicationContext());
            connectionBar.setVisibility(View.INVISIBLE);
        }

        screenRootView.addView(view);

        if (showsConnectionBar()) {
            // A view can have only one parent, so the bar is taken out of the previous activity's
            // root before adding it here.
            if (connectionBar.getParent() != null) {
                if (connectionBar.getParent() instanceof ViewGroup) {
                    ((ViewGroup) connectionBar.getParent()).removeView(connectionBar);
                }
            }
            screenRootView.addView(connectionBar);
            connectionBar.setConnectionStatus();
        }

        super.setContentView(screenRootView);
        // Looked up only in the supplied content view; layouts without progress_bar leave it null,
        // which makes showProgress and hideProgress do nothing.
        progressBar = view.findViewById(R.id.progress_bar);
        if (progressBar != null) {
            ViewUtils.initProgress(progressBar);
        }
    }

    /**
     * When the activity was opened from a notification, queues a ConsumeNotificationTask with the
     * event, mpncid and ulc_cause extras, then removes those extras from the intent itself so a
     * later onStart does not queue the task again.
     */
    private void checkForConsumedNotificationCommand() {
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (extras.getBoolean("from_notification")) {
                final ConsumeNotificationTask task = new ConsumeNotificationTask(
                        this,
                        extras.getString("event"),
                        extras.getString("mpncid"),
                        extras.getString("ulc_cause"));
                TaskQueueManager.getInstance().addToQueue(task);
                getIntent().removeExtra("from_notification");
                getIntent().removeExtra("event");
                getIntent().removeExtra("mpncid");
                getIntent().removeExtra("ulc_cause");
            }
        }
    }

    public void showProgress() {
        if (progressBar != null) {
            ViewUtils.showProgress(progressBar);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            ViewUtils.hideProgress(progressBar);
        }
    }
}
