/*
 * Sets up the process at launch by publishing itself and its application context through static
 * getters. It starts a Facebook access-token tracker that queues a user revalidation on every
 * token change, reads server settings from a bundled properties asset, and loads color schemas and
 * backgrounds. It then queues database-init and settings tasks on the shared task queue. The
 * server address and feature flags are read from the loaded properties, so callers depend on
 * onCreate having run first.
 */
package com.obtenor.online.apps.inc.vobeapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.orm.SugarApp;
import com.orm.SugarDbHelper;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.GetSettingsTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.InitDatabaseTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.ValidateFbUserTask;
import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

public class BubblesApp extends SugarApp {

    private static final Logger LOGGER = Logger.getLogger(BubblesApp.class);

    /**
     * Assigned in onCreate, so getInstance returns null before that.
     */
    private static BubblesApp INSTANCE;
    private static Context CONTEXT;
    private AccessTokenTracker accessTokenTracker;
    private Properties serverProperties = new Properties();

    /**
     * Delegates to the Sugar ORM helper for the database that the SugarApp superclass manages.
     */
    public static SQLiteDatabase getSQLiteDatabase() {
        return SugarDbHelper.getSugarDb().getDB();
    }

    public static Context getContext() {
        return CONTEXT;
    }

    public static BubblesApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        LOGGER.i("onCreate() flavor=production, debug=false, isProductionRelease=" + Constants.IS_PRODUCTION_RELEASE);
        super.onCreate();
        INSTANCE = this;
        // The Facebook SDK must be initialized before an AccessTokenTracker is constructed.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The tracker begins tracking as soon as it is constructed and is stopped only in
        // onTerminate. Any token change, including a logout where the new token is null, queues a
        // fresh ValidateFbUserTask.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                LOGGER.i("facebook::onCurrentAccessTokenChanged!");
                LOGGER.i("old access token:" + (oldAccessToken != null ? oldAccessToken.toString() : null));
                LOGGER.i("new access token: " + (currentAccessToken != null ? currentAccessToken.toString() : null));
                LOGGER.i("Access token changed -> revalidate facebook user login...");
                TaskQueueManager.getInstance().addToQueue(new ValidateFbUserTask(BubblesApp.getContext()));
            }
        };

        GoogleAnalytics.initializeTracker(this);


        // Properties are loaded before the tasks below are queued, so anything reading server
        // values afterwards sees the asset contents instead of the defaults.
        loadServerProperties();

        ColorSchemaManager.getInstance().loadColorSchemas(getAssets());
        BackgroundManager.getInstance().loadPredefinedBackgroundList(getResources());
        // getContext() returns null until this assignment, and both getAppVersion and the token
        // callback read the context through it.
        CONTEXT = getApplicationContext();

        TaskQueueManager.getInstance().addToQueue(new InitDatabaseTask(this));
        TaskQueueManager.getInstance().addToQueue(new GetSettingsTask(this));

        ImageUtils.initGlide(this);
        // Installs a process-wide default java.net Authenticator that answers every authentication
        // challenge with one fixed username and password pair.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("USERNAME", "PASSWORD".toCharArray());
            }
        });
    }

    /**
     * A missing or unreadable asset is only logged, which leaves serverProperties empty so every
     * getter falls back to its default.
     */
    private void loadServerProperties() {
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("server.properties");
            serverProperties.load(inputStream);
            LOGGER.i("loaded server properties with server address " + getServerAddress());
        } catch (IOException e) {
            LOGGER.e("unable to open server.properties", e);
        } finally {
            // If open throws, the stream was never assigned and stays null, so there is nothing to
            // close.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.e("unable to close input stream", e);
                }
            }
        }
    }


    @Override
    public void onTerminate() {
        LOGGER.i("onTerminate()");
        super.onTerminate();
        accessTokenTracker.stopTracking();
    }


    /**
     * Uses the built-in URL when server.properties has no "address" key.
     */
    public String getServerAddress() {
        return serverProperties.getProperty("address", "https://connect.service.example/");
    }

    /**
     * Only the text "true", in any letter case, enables this; a missing key or a value such as
     * "yes" gives false.
     */
    public boolean skipConfirmationAfterReg() {
        String value = serverProperties.getProperty("skipConfirmationAfterReg", "false");
        return "true".equalsIgnoreCase(value);
    }

    public Properties getServerProperties() {
        return serverProperties;
    }

    /**
     * Needs CONTEXT to be set, and returns null when the package lookup fails.
     */
    public static String getAppVersion() {
        String result;
        try {
            result = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.e("error reading version", e);
            result = null;
        }
        return result;
    }

}
