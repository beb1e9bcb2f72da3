/*
 * Keeps named string settings in Cache behind one process-wide instance and holds the registration
 * state in volatile flags. Every write ends in save(), which runs inside DbUtils.doInTransaction.
 * It loads the record for update, skips the write when the value is unchanged and creates the
 * record when none exists. Typed getters parse the stored strings back: booleans through
 * Boolean.valueOf, and longs and dates as epoch milliseconds. loadAllSettings fills the cache and
 * derives isRegistered, isRegConfirmed and the update interval; the flags stay false until it or
 * onRegistrationSuccess runs. The registration methods store the profile first, then the
 * credentials on success, and clear Facebook data on logout.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.FbRegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.RegistrationResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.ServerSettings;
import com.obtenor.online.apps.inc.vobeapp.service.json.Setting;
import com.obtenor.online.apps.inc.vobeapp.service.records.SettingsRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.GetVobeMeLinkTask;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {
    private static final Logger LOGGER = Logger.getLogger(Settings.class);
    /**
     * Created eagerly when the class loads, so the constructor's Cache.getInstance() call happens
     * at that point.
     */
    private static final Settings INSTANCE = new Settings();
    private final Cache cache;
    /**
     * Both flags are derived from the stored uid and confirmdate in loadAllSettings and set
     * directly on registration success or Facebook logout. Because they are volatile, reads from
     * other threads see the latest write.
     */
    private volatile boolean isRegistered, isRegConfirmed;
    /**
     * Held in memory only and never written to storage, so it resets to false when the process
     * restarts.
     */
    private volatile boolean facebookRelogin;
    /**
     * In this class only the update interval is read or written here. It starts as a fresh object
     * so getUpdateInterval can never dereference null.
     */
    private volatile ServerSettings serverSettings = new ServerSettings();


    public static Settings getInstance() {
        return INSTANCE;
    }

    private Settings() {
        cache = Cache.getInstance();
    }

    public void onRegistrationRequest(final RegistrationRequest registrationRequest) {
        // Name and mobile are written inside one doInTransaction call.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                //uid, authtoken, secret and confirmdate are set in onRegistrationSuccess(...)
                save(SettingName.NAME, registrationRequest.getName());
                save(SettingName.MOBILE, registrationRequest.getMobile());
            }
        });
    }

    public void onFbRegistrationRequest(final FbRegistrationRequest fbRegistrationRequest) {
        // The Facebook name, image URL and FBUID are written inside one doInTransaction call.
        // MOBILE is left untouched, which is what isFacebookUser checks.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                //uid, authtoken, secret and confirmdate are set in onRegistrationSuccess(...)
                save(SettingName.NAME, fbRegistrationRequest.getFbname());
                save(SettingName.FB_IMAGE_URL, fbRegistrationRequest.getFbImageURL());
                save(SettingName.FBUID, fbRegistrationRequest.getFbuid());
            }
        });
    }

    public void onFbLogoutRequest() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // The Facebook SDK is logged out first. Then the confirm date, name, FBUID and
                // self image version are cleared and FB_LOGOUT is stored as "true". UID, AUTHTOKEN
                // and SECRET remain stored.
                LoginManager.getInstance().logOut();
                save(SettingName.CONFIRMDATE, null);
                save(SettingName.NAME, null);
                save(SettingName.FBUID, null);
                save(SettingName.SELF_IMAGE_VERSION, null);
                save(SettingName.FB_LOGOUT, Boolean.TRUE.toString());
                // Only the in-memory flags are reset here; the stored values above decide what
                // loadAllSettings computes later.
                isRegConfirmed = false;
                isRegistered = false;
            }

        });
    }

    public void onRegistrationSuccess(final RegistrationResponse registrationConfirmed, final com.facebook.AccessToken fBaccessToken) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                save(SettingName.UID, registrationConfirmed.getUid());
                save(SettingName.AUTHTOKEN, registrationConfirmed.getAuthtoken());
                save(SettingName.SECRET, registrationConfirmed.getSecret());
                // The confirmation time is stored as an epoch-millisecond string, which
                // getConfirmDate parses back.
                save(SettingName.CONFIRMDATE, Long.toString(new Date().getTime()));

                // isFacebookUser reads FBUID and MOBILE from storage. The token is applied, and
                // FB_LOGOUT reset to "false", only for a stored FBUID with no mobile; for a
                // phone-registered user a passed token is ignored.
                if (fBaccessToken != null && Settings.this.isFacebookUser()) {
                    AccessToken.setCurrentAccessToken(fBaccessToken);
                    save(SettingName.FB_LOGOUT, Boolean.FALSE.toString());
                }
                isRegConfirmed = true;
                isRegistered = true;
            }
        });
    }

    public void onUpdate(final Date newLastUpdate) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // Stored as epoch milliseconds, the format getLastupdate parses.
                String value = Long.toString(newLastUpdate.getTime());
                save(SettingName.LASTUPDATE, value);
            }
        });
    }

    public void onSelfImageTaken(final Date timestamp) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                String value = Long.toString(timestamp.getTime());
                save(SettingName.SELF_IMAGE_VERSION, value);
                // The "self_image_taken" broadcast is sent from inside the transaction, right
                // after the new version is saved.
                LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(Task.createLocalBroadcast("self_image_taken"));
            }
        });
    }

    public String getValue(final SettingName name) {
        SettingsRecord settings = cache.getSettings(name.getSettingName());
        // Returns null both when no record exists and when the record holds a null value.
        return settings == null ? null : settings.getValue();
    }

    public void save(SettingName settingName, boolean value) {
        save(settingName, Boolean.toString(value));
    }

    /**
     * value must be non-null, because getTime() is called on it.
     */
    public void saveDateValue(SettingName settingName, Date value) {
        save(settingName, Long.toString(value.getTime()));
    }

    public void save(final SettingName name, final String value) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // The stored and new values are compared with null handled on both sides. For
                // example, stored "true" and new "true" returns without writing, and stored null
                // with new null also returns. A missing record is always created, even when the
                // new value is null.
                SettingsRecord setting = cache.getSettingsForUpdate(name.getSettingName());
                if (setting == null) {
                    setting = new SettingsRecord();
                    setting.setName(name.getSettingName());
                }
                else {
                    if (setting.getValue() == null ? value == null : setting.getValue().equals(value))
                        return;
                }
                setting.setValue(value);
                cache.saveSettings(setting);
            }
        });
    }

    public void saveCoachmark(final String page, final String value) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                // One record is kept per page under the key "coachmark:" plus the page, for
                // example page "main" gives "coachmark:main". The same compare-and-skip logic as
                // save() applies.
                String settingName = SettingName.COACHMARK.getSettingName() + ":" + page;
                SettingsRecord setting = cache.getSettingsForUpdate(settingName);
                if (setting == null) {
                    setting = new SettingsRecord();
                    setting.setName(settingName);
                }
                else {
                    if (setting.getValue() == null ? value == null : setting.getValue().equals(value))
                        return;
                }
                setting.setValue(value);
                cache.saveSettings(setting);
            }
        });
    }

    public String getCoachmark(final String page, final String defaultValue) {
        String settingName = SettingName.COACHMARK.getSettingName() + ":" + page;
        SettingsRecord settingsRecord = cache.getSettings(settingName);
        // defaultValue is used only when no record exists; a record whose value is null yields
        // null.
        return settingsRecord != null ? settingsRecord.getValue() : defaultValue;
    }

    public String getVobeMeLink(final Context context) {
        final SettingsRecord vobeMeLinkSetting = cache.getSettings(SettingName.VOBE_ME_LINK.settingName);
        String result;
        // When no link is stored yet, a GetVobeMeLinkTask is queued and null is returned, so
        // callers must handle null and ask again later. TaskQueueManager drops the task as a
        // duplicate only if it is a UniqueTask already waiting.
        if (vobeMeLinkSetting == null) {
            TaskQueueManager.getInstance().addToQueue(new GetVobeMeLinkTask(context));
            result = null;
        }
        else {
            result = vobeMeLinkSetting.getValue();
        }
        return result;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public boolean isRegConfirmed() {
        return isRegConfirmed;
    }

    public boolean isFacebookUser() {
        // A Facebook user is one with a stored FBUID and no stored mobile number.
        return getFbUid() != null && getMobile() == null;
    }

    public String getUid() {
        return getValue(SettingName.UID);
    }
    public String getName() {
        return getValue(SettingName.NAME);
    }
    public String getMobile() {
        return getValue(SettingName.MOBILE);
    }
    public String getFbUid() {
        return getValue(SettingName.FBUID);
    }
    public boolean isFacebookLogout() {
        // Returns false when FB_LOGOUT was never stored.
        return getBooleanValue(SettingName.FB_LOGOUT,false);
    }
    public void setFacebookRelogin(boolean facebookRelogin) {
        this.facebookRelogin = facebookRelogin;
    }

    public boolean isFacebookRelogin() {
        return this.facebookRelogin;
    }

    public String getAuthtoken() {
        return getValue(SettingName.AUTHTOKEN);
    }
    public String getSecret() {
        return getValue(SettingName.SECRET);
    }

    /**
     * A missing or unparsable value yields the epoch, new Date(0), rather than null.
     */
    public Date getLastupdate() {
        Date result;
        String lastupdate = getValue(SettingName.LASTUPDATE);
        if (lastupdate == null) {
            result = new Date(0L);
        }
        else {
            try {
                result = new Date(Long.parseLong(lastupdate));
            } catch (NumberFormatException e) {
                LOGGER.e("could not parse lastupdate", e);
                result = new Date(0L);
            }
        }
        return result;
    }

    public String getSelfImageVersion() {
        return getValue(SettingName.SELF_IMAGE_VERSION);
    }

    public Date getConfirmDate() {
        Date result = null;
        final String confirmDate = getValue(SettingName.CONFIRMDATE);
        // When the app skips confirmation after registration and no confirm date is stored, any
        // non-empty uid counts as confirmed now, and a new Date is returned on each call.
        if (BubblesApp.getInstance().skipConfirmationAfterReg() && confirmDate == null) {
            String uid = getUid();
            if (uid != null && uid.length() > 0)
                return new Date();
        }
        // A null result means registration is not confirmed, and loadAllSettings relies on that.
        if (confirmDate != null) {
            try {
                result = new Date(Long.parseLong(confirmDate));
            } catch (NumberFormatException e) {
                LOGGER.e("could not parse confirmdate", e);
                // use result == null to signal that registration is not confirmed
            }
        }
        return result;
    }

    public void loadAllSettings() {
        cache.loadAllSettings();
        String uid = getUid();
        // An empty uid and the uid "onboarding" both count as not registered. For example,
        // "onboarding" gives false and "42" gives true.
        isRegistered = uid != null && uid.length() > 0 && !"onboarding".equals(uid);
        isRegConfirmed = getConfirmDate() != null;
        if (serverSettings == null)
            serverSettings = new ServerSettings();

        // The stored interval may be missing or unparsable, which gives null; in that case the
        // fixed fallback of 4000 is used, the same value getUpdateInterval falls back to.
        serverSettings.setUpdateinterval(getLongValue(SettingName.GET_UPDATE_INTERVAL));
        if (serverSettings.getUpdateinterval() == null)
            serverSettings.setUpdateinterval(4000L);
    }

    /**
     * Returns null when the value is missing or not a valid long. Parse errors are logged, not
     * thrown.
     */
    Long getLongValue(SettingName settingName) {
        Long result = null;
        String value = getValue(settingName);
        if (value != null) {
            try {
                result = Long.valueOf(value);
            }
            catch (NumberFormatException e) {
                LOGGER.e("error parsing to long:", e);
            }
        }
        return result;
    }

    Long getLongValue(SettingName settingName, Long defaultValue) {
        Long result = getLongValue(settingName);
        return result != null ? result : defaultValue;
    }

    public Boolean getBooleanValue(final SettingName name, final Boolean defaultValue) {
        Boolean result = defaultValue;
        final String value = getValue(name);
        if (value != null) {
            // Boolean.valueOf treats only "true", in any letter case, as true; for example "yes"
            // gives false.
            result = Boolean.valueOf(value);
        }
        return result;
    }

    public Date getDateValue(final SettingName settingName, final Date defaultValue) {
        Date result = defaultValue;
        final String value = getValue(settingName);
        if (value != null) {
            // The stored value is read as epoch milliseconds.
            result = new Date(Long.parseLong(value));
        }
        return result;
    }

    /**
     * Only the update interval is applied. It is saved to storage and also copied into the
     * in-memory serverSettings, so getUpdateInterval sees it without a reload. A null argument, or
     * a null interval, changes nothing.
     */
    public void onUpdateSettings(final ServerSettings settings) {
        if (settings != null) {
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    if (settings.getUpdateinterval() != null) {
                        final String value = String.valueOf(settings.getUpdateinterval());
                        save(SettingName.GET_UPDATE_INTERVAL, value);
                        Settings.this.serverSettings.setUpdateinterval(settings.getUpdateinterval());
                        LOGGER.i("Setting " + SettingName.GET_UPDATE_INTERVAL + " new value from Server:" + Settings.this.serverSettings.getUpdateinterval());
                    }
                }
            });
        }
    }

    public void onUpdateFeatures(final List<Setting> settings) {
        // settings must be non-null. An empty list writes nothing, not even the timestamp.
        if (!settings.isEmpty()) {
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    for (Setting feature: settings) {
                        // Names that map to no SettingName are skipped, and so are constants not
                        // marked as server settings, so the server can only change constants built
                        // with serverSetting true.
                        final SettingName settingName = SettingName.valueOfName(feature.getName());
                        if (settingName != null && settingName.isServerSetting())
                            save(settingName, feature.getValue());
                    }
                    // Written on every non-empty list, even when no entry matched a server
                    // setting.
                    save(SettingName.LAST_FEATURE_CONFIG_UPDATE, String.valueOf(new Date().getTime()));
                }
            });
        }
    }

    public long getUpdateInterval() {
        return serverSettings.getUpdateinterval() != null ? serverSettings.getUpdateinterval() : 4000L;
    }

    /**
     * The stored value is a bitmask. For example, flags 5 (binary 101) with flag 4 gives true, and
     * with flag 2 gives false.
     */
    public boolean tutorialHintSeen(final long flag) {
        long flags = getLongValue(SettingName.TUTORIAL_HINT_FLAGS, 0L);
        return (flags & flag) != 0;
    }

    /**
     * For example, flags 5 with flag 2 turned on becomes 7, and flags 5 with flag 4 turned off
     * becomes 1.
     */
    public void setTutorialHintFlag(final long flag, boolean on) {
        long flags = getLongValue(SettingName.TUTORIAL_HINT_FLAGS, 0L);
        if (on)
            flags |= flag;
        else
            flags &= ~flag;
        // A final copy is needed because the anonymous Runnable can only capture effectively final
        // locals.
        final long newFlags = flags;
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                save(SettingName.TUTORIAL_HINT_FLAGS, Long.toString(newFlags));
            }
        });
    }

    public long getDbVersion() {
        // Returns 0 when no version has been stored.
        return getLongValue(SettingName.DB_VERSION, 0L);
    }

    public void setDbVersion(long dbVersion) {
        save(SettingName.DB_VERSION, Long.toString(dbVersion));
    }
    public boolean getSwipeHintDisabled() {
        return getBooleanValue(SettingName.SWIPE_HINT_DISABLED, false);
    }
    public void setSwipeHintDisabled(final boolean b) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                save(SettingName.SWIPE_HINT_DISABLED, Boolean.toString(b));
            }
        });
    }
    public boolean getInviteHintDisabled() {
        return getBooleanValue(SettingName.INVITE_HINT_DISABLED, false);
    }
    public void setInviteHintDisabled(final boolean b) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                save(SettingName.INVITE_HINT_DISABLED, Boolean.toString(b));
            }
        });
    }
    public void setFbuid(final String fbuid) {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                save(SettingName.FBUID, fbuid);
            }
        });
    }

    /**
     * Maps each constant to its storage key. The two-argument constructor marks the constants the
     * server may overwrite through onUpdateFeatures.
     */
    public enum SettingName {
        NAME("name"),
        MOBILE("mobile"),
        FBUID("fbuid"),
        FB_IMAGE_URL("fbimageurl"),
        FB_LOGOUT("fblogout"),
        UID("uid"),
        AUTHTOKEN("authtoken"),
        SECRET("secret"),
        CONFIRMCODE("confirmcode"),
        CONFIRMDATE("confirmdate"),
        LASTUPDATE("lastupdate"),
        FAVORITE_USERS("favorite_users"),
        SELF_IMAGE_VERSION("selfImageVersion"),
        MATCHED_USERS("matched_users"),
        GET_UPDATE_INTERVAL("get_update_interval", true),
        WEB_PAGE_URL("web_page_url", true),
        POLL_TUTORIAL_PID("poll_tutorial_pid"),
        MATCH_USERS_ALLOWED("match_users_allowed"),
        ONBOARDING_STEP("onboarding_step"),
        TUTORIAL_HINT_FLAGS("tutorial_hint_flags"),
        VOICE_CALL_CONFIRMATION("voice_call_confirmation", true),
        LAST_FEATURE_CONFIG_UPDATE("last_feature_config_update"),
        DB_VERSION("db_version"),
        PUSH_NOTIFICATIONS_OPT_OUT("push_notifications_opt_out"),
        PUSH_NOTIFICATIONS_OPT_IN("push_notifications_opt_in"),
        VOBE_ME_LINK("vobeMeLink"),
        COACHMARK("coachmark"),
        SWIPE_HINT_DISABLED("swipe_hint_disabled"),
        INVITE_HINT_DISABLED("invite_hint_disabled"),
        VOBE_DEADLINE("vobe_deadline", true),
        VOBE_TERMINATE("vobe_terminate", true),
        NEARBY_VOBE("nearby_vobe", true),
        MAIN_RECORD_ADAPTER_SHOW_NEARBY_VOBES("main_record_adapter_show_nearby_vobes"),
        MULTI_VOTE("multi_vote", true),
        SMS_CONFIRMATION_REQUEST_TIMESTAMP("sms_confirmation_request_timestamp", false),
        FIRST_USER_ACTION_TRACKED("first_user_action_tracked", false);
        /**
         * A reverse lookup from storage key to constant. It is filled in the static block, which
         * runs after all constants exist.
         */
        private static final Map<String, SettingName> SETTING_NAME_MAP = new HashMap<String, SettingName>();
        private String settingName;
        /**
         * Defaults to false; only constants built with true are server settings.
         */
        private boolean serverSetting = false;

        static {
            SettingName[] values = SettingName.values();
            for (SettingName value : values) {
                SETTING_NAME_MAP.put(value.getSettingName(), value);
            }
        }

        private SettingName(String settingName) {
            this.settingName = settingName;
        }

        private SettingName(String settingName, boolean serverSetting) {
            this.settingName = settingName;
            this.serverSetting = serverSetting;
        }

        public String getSettingName() {
            return settingName;
        }

        public boolean isServerSetting() {
            return serverSetting;
        }

        public static SettingName valueOfName(String name) {
            // Returns null for a key that no constant uses.
            return SETTING_NAME_MAP.get(name);
        }
    }
}
