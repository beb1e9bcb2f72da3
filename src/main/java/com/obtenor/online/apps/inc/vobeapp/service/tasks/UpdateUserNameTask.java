/*
 * Stores a new user name locally and then queues an "updateUser" command carrying the same name
 * for UpdateAndExecuteManager to send. Both steps happen in execute, with the local save first.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class UpdateUserNameTask extends Task {

    private String name;

    public UpdateUserNameTask(Context context, String name) {
        super(context);
        this.name = name;
    }

    @Override
    public void execute() {
        // The local save finishes before the command is queued. The name is not checked, so a null
        // or empty name is stored and sent as given.
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                Settings.getInstance().save(Settings.SettingName.NAME, name);
            }
        });

        CommandQueueItem commandQueueItem = new CommandQueueItem("updateUser");
        commandQueueItem.setParameter("name", name);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
    }

}
