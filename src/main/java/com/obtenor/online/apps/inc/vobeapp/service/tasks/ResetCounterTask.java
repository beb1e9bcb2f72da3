/*
 * Resets the NON_CHAT counter of one poll through a fresh EventUpdate, then asks that same object
 * to send its broadcasts.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.logic.EventUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.CounterType;

public class ResetCounterTask extends Task {

    private String pid;

    public ResetCounterTask(Context context, String pid) {
        super(context);
        this.pid = pid;
    }

    @Override
    public void execute() {
         EventUpdate eventUpdate = new EventUpdate();

         eventUpdate.resetCounterForPoll(pid, CounterType.NON_CHAT);
         eventUpdate.sendBroadcasts();
    }
}
