/*
 * Queues an "unpublishNearbyPoll" server command for one poll id through UpdateAndExecuteManager;
 * it changes no cached state and sends no broadcast.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;

public class UnpublishNearbyPoll extends Task {

	private final String pid;

	public UnpublishNearbyPoll(Context context, String pid) {
		super(context);

		this.pid = pid;
	}

	@Override
	public void execute() {
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("unpublishNearbyPoll");
		// The pid is the only parameter sent.
		commandQueueItem.setParameter("pid", pid);
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
	}
}
