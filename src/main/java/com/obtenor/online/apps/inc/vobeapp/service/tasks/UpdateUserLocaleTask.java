/*
 * Sends the device's default locale string to the server as an "updateUser" command, with nothing
 * stored locally.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;

import java.util.Locale;

public class UpdateUserLocaleTask extends Task {

	public UpdateUserLocaleTask(Context context) {
		super(context);
	}

	@Override
	public void execute() {
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updateUser");
		// The locale is read when execute runs, not when the task is built.
		commandQueueItem.setParameter("locale", Locale.getDefault().toString());
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
	}
}
