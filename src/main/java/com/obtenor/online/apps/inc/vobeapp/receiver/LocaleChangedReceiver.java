/*
 * Reacts to locale change broadcasts by queuing a task that updates the user's locale.
 */
package com.obtenor.online.apps.inc.vobeapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateUserLocaleTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

/**
 * Queues a user locale update when the locale changes.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = Logger.getLogger(LocaleChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, and every broadcast queues a fresh task.
        UpdateUserLocaleTask task = new UpdateUserLocaleTask(context);
        TaskQueueManager.getInstance().addToQueue(task);
    }
}
