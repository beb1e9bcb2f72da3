package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Startup sequence: ensures indexes, loads settings and cached data, then marks the cache ready
 * and broadcasts "database_ready".
 */
public class InitDatabaseTask extends Task  {
    private static final Logger LOGGER = Logger.getLogger(InitDatabaseTask.class);

    public InitDatabaseTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        final SQLiteDatabase database = BubblesApp.getSQLiteDatabase();
        // Logged for diagnosis only; the version is read again below for the comparison.
        LOGGER.i("database version is " + database.getVersion());

        //create indexes if they don't exist.  They would exist in a new database, but creating them won't fail since
        //the if not exists clause is added to the create statement.  This is not related to version
        try {
            // All statements share one try, so the first failure skips every index after it; the
            // error is only logged and startup continues.
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_BUBBLE_PID ON BUBBLE_RECORD (PID)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_BUBBLE_PID_BID ON BUBBLE_RECORD (PID, BID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_PARTICIPANT_PID ON BUBBLE_RECORD (PID)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_PARTICIPANT_PID_AID ON PARTICIPANT_RECORD (PID, AID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_PARTICIPANT_UID ON PARTICIPANT_RECORD (UID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_NOTE_PID ON NOTE_RECORD (PID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_USER_RECORD_MATCHED_CONTACT_ID ON USER_RECORD (MATCHED_CONTACT_ID)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS IDX_MESSAGE_MID ON MESSAGE_RECORD (MID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_CONTEXT ON MESSAGE_RECORD (CONTEXT)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_PARTNER ON MESSAGE_RECORD (PARTNER)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_PID ON MESSAGE_RECORD (PID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_FED ON MESSAGE_RECORD (FED)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_SENT ON MESSAGE_RECORD (SENT)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_MESSAGE_ACK_MID_UID ON MESSAGE_ACK_RECORD (MID, UID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_JOIN_POLL_REQUEST_PID_UID ON JOIN_POLL_REQUEST_RECORD (PID, UID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_USER_GROUP_GID ON USER_GROUP_RECORD (GID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_USER_GROUP_MEMBER_GID_UID ON USER_GROUP_MEMBER_RECORD (GID,UID)");
            database.execSQL("CREATE INDEX IF NOT EXISTS IDX_VOTE_PID ON VOTE_RECORD (PID)");
        }
        catch (SQLException e) {
            LOGGER.e("index creation failed", e);
        }

        //load settings
        //TODO when we get a good lifecycle model, we don't want to have to call load every time
        Settings.getInstance().loadAllSettings();

        //update lastUpdate timestamp if database version is different than last user of the database
        final Settings settings = Settings.getInstance();
        final int dbVersion = BubblesApp.getSQLiteDatabase().getVersion();

        // Relies on the settings load above having run before getDbVersion() is read.
        if (settings.getDbVersion() != dbVersion) {
            LOGGER.i("DB version changed from " + settings.getDbVersion() + " to " + dbVersion);
            DbUtils.doInTransaction(new Runnable() {
                @Override
                public void run() {
                    // The new version and the cleared LASTUPDATE are saved in one transaction, so
                    // neither persists without the other.
                    settings.setDbVersion(dbVersion);
                    // Saving null clears the last-update timestamp whenever the database version
                    // differs from the stored one.
                    settings.save(Settings.SettingName.LASTUPDATE,null);
                }
            });
        }

        //load users
        Cache.getInstance().loadAllUsers();

        //load user counters
        Cache.getInstance().loadAllCounters();

        //cache count of polls with new events (for parent activities to display)
        GlobalState.getInstance().updateCountOfPollsWithNews();

        //load polls
        Cache.getInstance().loadAllPolls();

        //get command queue manager instance (this will reload persisted queue items)
        UpdateAndExecuteManager.getInstance();

        // Set only after settings, users, counters, polls and the command queue are loaded, and
        // before the broadcast, so receivers find the cache ready.
        Cache.getInstance().setDatabaseReady();

        sendLocalBroadcast(Task.createLocalBroadcast("database_ready"));
    }
}
