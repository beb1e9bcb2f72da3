/*
 * Base class for background work that TaskHandlerThread runs one task at a time. Each task keeps a
 * Context for sending local broadcasts. createLocalBroadcast builds an Intent with the action
 * "localBroadcast" and puts the event name in its "message" extra.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public abstract class Task {
    private static final Logger LOGGER = Logger.getLogger(Task.class);
    protected Context context;

    /**
     * Being private, this constructor forces every subclass to pass a context through the
     * protected constructor.
     */
    private Task() {
    }
    protected Task(final Context context) {
        this.context = context;
    }
    public static Intent createLocalBroadcast(final String message) {
        final Intent intent = new Intent("localBroadcast");
        intent.putExtra("message", message);
        return intent;
    }

    public void sendLocalBroadcast(final Intent intent) {
        // Logs the event name when the "message" extra is present, and the whole intent otherwise.
        LOGGER.d("sending local broadcast " + (intent.hasExtra("message") ? intent.getStringExtra("message") : intent.toString()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public abstract void execute();
}
