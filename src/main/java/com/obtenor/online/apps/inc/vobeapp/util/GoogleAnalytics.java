/*
 * Static wrapper around one shared Google Analytics Tracker. initializeTracker creates the tracker
 * once from the release tracker XML and routes the library's log output to the app Logger. The
 * track methods then build event, timing or screen-view hits and send them. Most of them drop hits
 * silently until the tracker exists. activityResumed and trackScreenName use the tracker directly,
 * so initializeTracker must have run before them. Screen names are derived from the activity or
 * fragment class and cached per class.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static final Logger LOGGER = Logger.getLogger(GoogleAnalytics.class);

    /**
     * Created lazily by initializeTracker and read by every track method.
     */
    private static Tracker tracker = null;

    private static final Map<Class<?>, String> CLASS_SCREEN_NAME_MAP = new HashMap<>();

	/**
	 * Only the first call uses the context. Later calls return the existing tracker.
	 */
	public static Tracker initializeTracker(final Context context) {
        if(tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
            analytics.setDryRun(false);
            // This adapter just forwards each level to the app Logger. logLevel is only stored for
            // the getter and filters nothing.
            analytics.setLogger(new com.google.android.gms.analytics.Logger() {
                private int logLevel = 0;
                @Override
                public void verbose(final String msg) {
                    LOGGER.v(msg);
                }

                @Override
                public void info(final String msg) {
                    LOGGER.i(msg);
                }

                @Override
                public void warn(final String msg) {
                    LOGGER.w(msg);
                }

                @Override
                public void error(final String msg) {
                    LOGGER.e(msg);
                }

                @Override
                public void setLogLevel(final int level) {
                    logLevel = level;
                }

                @Override
                public int getLogLevel() {
                    return logLevel;
                }
            });
            analytics.getLogger().setLogLevel(2);
            LOGGER.i("Google Analytics using RELEASE ANALYTICS PROFILE.");
            final int useProfile = R.xml.analytics_release_tracker;
            tracker = analytics.newTracker(useProfile);
        }
        return tracker;
	}
	
	/**
	 * The only check is that the tracker exists.
	 */
	private static boolean canSend() {
		return tracker != null;
	}

	public static void trackButtonPress(final String labelText) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel(labelText).build());
        }
	}

	public static void trackLongButtonPress(final String labelText) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("long_button_press")
                    .setLabel(labelText).build());
        }
	}

	/**
	 * Same event as the single-argument form, with logData attached as the event value.
	 */
	public static void trackButtonPress(final String labelText, final long logData) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel(labelText).setValue(logData).build());
        }
	}

	public static void trackLongButtonPress(final String labelText, final long logData) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("long_button_press")
                    .setLabel(labelText).setValue(logData).build());
        }
	}
	
	/**
	 * Poll events share one category, and the caller supplies both action and label.
	 */
	public static void trackPollAction(final String actionText, final String labelText){
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("poll_action")
                    .setAction(actionText).setLabel(labelText).build());
        }
	}
	
	/**
	 * Builds a user-timing hit: ts is the timing value, timeType the variable name and timeLabel
	 * the label.
	 */
	public static void trackTiming(final String categories, final long ts, final String timeType, final String timeLabel) {
        if (canSend()) {
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                    .setCategory(categories)
                    .setValue(ts)
                    .setVariable(timeType)
                    .setLabel(timeLabel);
            tracker.send(timingBuilder.build());
        }
	}

	/**
	 * Generic event for callers that need their own category and action.
	 */
	public static void trackEvent(final String category, final String action, final String label, final long value) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
	}
	
	public static void trackNewUserButtonPress(final String labelText) {
        if (canSend()) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("NewUser_FirstStart")
                    .setAction("button_press")
                    .setLabel(labelText).build());
        }
	}

    /**
     * No canSend check is made here. For example, a MainActivity with no SCREEN_NAME field is
     * reported as "VobeApp.Main".
     */
    public static void activityResumed(final BaseActivity baseActivity) {
        final String screenName = getScreenName(baseActivity);
        tracker.setScreenName("VobeApp." + screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The name is looked up in the cache first. Otherwise it is the simple class name with a
     * trailing Activity or Fragment removed, replaced by a non-null SCREEN_NAME field declared on
     * that exact class when the field can be read. Any reflection failure, such as a missing field
     * or a private one, keeps the stripped name. Either result is cached, and a null instance
     * gives null.
     */
    private static String getScreenName(final Object instance) {
        final String screenName;
        if(instance != null) {
            final Class<?> clazz = instance.getClass();
            String screenNameX = CLASS_SCREEN_NAME_MAP.get(clazz);
            if(screenNameX == null) {
                screenNameX = clazz.getSimpleName();
                if(screenNameX.endsWith("Activity")) {
                    // lastIndexOf targets the suffix itself, so "ActivityLogActivity" becomes
                    // "ActivityLog".
                    screenNameX = screenNameX.substring(0, screenNameX.lastIndexOf("Activity"));
                } else if(screenNameX.endsWith("Fragment")) {
                    screenNameX = screenNameX.substring(0, screenNameX.lastIndexOf("Fragment"));
                }
                try {
                    final Object fieldX = clazz.getDeclaredField("SCREEN_NAME").get(instance);
                    if(fieldX != null) {
                        screenNameX = fieldX.toString();
                    }
                } catch (final Exception ex) {
                    // ignore
                }
                // Caching per class means the reflection lookup runs at most once per class.
                CLASS_SCREEN_NAME_MAP.put(clazz, screenNameX);
            }
            screenName = screenNameX;
        } else {
            screenName = null;
        }
        return screenName;
    }

    public static void trackScreenName(final BaseActivity baseActivity, final BaseFragment baseFragment) {
        final String activityScreenName = getScreenName(baseActivity);
        final String fragmentScreenName = getScreenName(baseFragment);
        // A null fragment gives a null name, which counts as empty, so only the activity is
        // reported. With a fragment the name looks like "VobeApp.Main.Chat".
        if(TextUtils.isEmpty(fragmentScreenName)) {
            tracker.setScreenName("VobeApp." + activityScreenName);
        } else {
            tracker.setScreenName("VobeApp." + activityScreenName + "." + fragmentScreenName);
        }
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The flag is saved before any other check, so only the first call can ever send. The event
     * goes out only when a confirm date exists and at most 7 days have passed by DateTimeUtils'
     * count. In every other case the flag is still set and nothing is sent.
     */
    public static void trackFirstUserAction(final String labelText) {
        final Settings settings = Settings.getInstance();
        if(!settings.getBooleanValue(Settings.SettingName.FIRST_USER_ACTION_TRACKED, false)) {
            settings.save(Settings.SettingName.FIRST_USER_ACTION_TRACKED, true);
            final Date confirmDate = settings.getConfirmDate();
            if(confirmDate != null) {
                final DateTimeUtils dateTimeUtils = new DateTimeUtils(confirmDate, new Date());
                final long daysSinceConfirm = dateTimeUtils.calcDaysBetweenWithZeroTime();
                if(daysSinceConfirm <= 7) {
                    if (canSend()) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("NewUser_FirstStart")
                                .setAction("button_press")
                                .setLabel(labelText).build());
                    }
                }
            }
        }
    }
}
