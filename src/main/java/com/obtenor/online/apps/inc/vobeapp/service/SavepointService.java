package com.obtenor.online.apps.inc.vobeapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Receives {@link Savepoint}s and queues them for writing to the cached local
 * copy of the poll. All requests will be written in the order they are received.
 */
public class SavepointService extends Service {
    private static final Logger LOGGER = Logger.getLogger(SavepointService.class);
    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Savepoint.isSavepoint(intent)) {
            Savepoint savepoint = null;
            try {
                savepoint = Savepoint.createFromIntent(intent, this, startId);
            } catch (Exception e) {
                LOGGER.e("could not create Savepoint from intent", e);
            }
            if (savepoint != null) {
                SavepointManager.getInstance().addToQueue(savepoint);
                return START_REDELIVER_INTENT;
            }
        }
        // discard
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods.
        return binder;
    }
}
