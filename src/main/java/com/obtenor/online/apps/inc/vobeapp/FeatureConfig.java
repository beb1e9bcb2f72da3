/*
 * Answers feature switches as static checks, most of which OR the app Settings value with the
 * same-named key in server.properties. Either source alone can turn a feature on, and neither can
 * turn it off while the other says true. The trailing static fields are flags fixed in code.
 * Reading server properties requires BubblesApp.onCreate to have run.
 */
package com.obtenor.online.apps.inc.vobeapp;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;

public class FeatureConfig {

    public static boolean nearbyVobe() {
        return isFeatureEnabled(Settings.SettingName.NEARBY_VOBE);
    }

    public static boolean multiVote() {
        return isFeatureEnabled(Settings.SettingName.MULTI_VOTE);
    }

    /**
     * Boolean.valueOf treats "true" in any case as true. For example, a setting of false with a
     * property value of "TRUE" gives true.
     */
    private static boolean isFeatureEnabled(Settings.SettingName settingName) {
        return Settings.getInstance().getBooleanValue(settingName, false)
                || Boolean.valueOf(BubblesApp.getInstance().getServerProperties().getProperty(settingName.getSettingName(), Boolean.FALSE.toString()));
    }

    /**
     * Same either-source rule as isFeatureEnabled, spelled out for the deadline setting.
     */
    public static boolean vobeDeadline() {
        return Settings.getInstance().getBooleanValue(Settings.SettingName.VOBE_DEADLINE, false)
                || Boolean.valueOf(BubblesApp.getInstance().getServerProperties().getProperty(Settings.SettingName.VOBE_DEADLINE.getSettingName(), Boolean.FALSE.toString()));
    }

    public static boolean vobeTerminate() {
        return Settings.getInstance().getBooleanValue(Settings.SettingName.VOBE_TERMINATE, false)
                || Boolean.valueOf(BubblesApp.getInstance().getServerProperties().getProperty(Settings.SettingName.VOBE_TERMINATE.getSettingName(), Boolean.FALSE.toString()));
    }

    /**
     * Always false in a production release, whatever the properties say.
     */
    public static boolean simulateSlowConnection() {
        //simulate only for DEV release
        return !Constants.IS_PRODUCTION_RELEASE && Boolean.valueOf(BubblesApp.getInstance().getServerProperties().getProperty("simulate_slow_connection", Boolean.FALSE.toString()));
    }

    /**
     * Public and non-final, so any class can flip these at runtime.
     */
    public static boolean PARTICIPANT_LIST_ICON_ON_BENCH = false;

    public static boolean TABS_SWIPE_IN_MAIN_ACTIVITY = true;

    public static boolean NEW_INVITATION_FRAGMENT = true;

    public static boolean USER_GROUPS = true;

}
