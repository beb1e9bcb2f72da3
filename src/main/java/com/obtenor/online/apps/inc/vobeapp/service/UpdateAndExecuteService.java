/*
 * A started service that receives command Intents. It rebuilds each one into a CommandQueueItem
 * and puts it in the UpdateAndExecuteManager queue. Its return value asks Android to redeliver
 * Intents that were queued and not to restart for any others.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class UpdateAndExecuteService extends Service {
    private static final Logger LOGGER = Logger.getLogger(UpdateAndExecuteService.class);
    private final IBinder binder = new LocalBinder();

    public UpdateAndExecuteService() {
    }
    public class LocalBinder extends Binder {
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        boolean restartIntent = false;
        // Intents that are not command items, or that fail to rebuild, are not queued, which leads
        // to START_NOT_STICKY.
        if (CommandQueueItem.isCommandQueueItem(intent)) {
            CommandQueueItem commandQueueItem = null;
            try {
                commandQueueItem = CommandQueueItem.createFromIntent(intent, this, startId);
            } catch (Exception e) {
                LOGGER.e("could not create CommandQueueItem from intent", e);
            }
            if (commandQueueItem != null) {
                UpdateAndExecuteManager.getInstance().addToQueue(commandQueueItem);
                restartIntent = true;
            }
        }

        final int startMode;
        if (restartIntent) {
            // With START_REDELIVER_INTENT, if the process dies before this start is stopped,
            // Android restarts the service and delivers the same Intent again.
            startMode = START_REDELIVER_INTENT;
        } else {
            startMode = START_NOT_STICKY;
        }

        return startMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder has no methods, so binding gives only a handle to the running service.
        return binder;
    }
}
