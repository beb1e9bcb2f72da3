/*
 * Unmutes a poll. It queues an "unmutePoll" server command, clears the muted flag on the cached
 * poll inside a transaction, and then sends a "poll_updated" broadcast carrying the pid.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class UnmutePollTask extends Task {

	private final String pid;

	public UnmutePollTask(Context context, String pid) {
		super(context);

		this.pid = pid;
	}

	@Override
	public void execute() {
		// Unlike the other update tasks here, the server command is queued before the local write.
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("unmutePoll");
		commandQueueItem.setParameter("pid", pid);
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				Cache cache = Cache.getInstance();
				PollRecord pollRecord =
						cache.getPollForUpdate(pid);
				pollRecord.setMuted(false);
				cache.savePoll(pollRecord);
			}
		});

		// Sent after the transaction, so a receiver that reloads the poll sees muted already
		// cleared.
		sendLocalBroadcast(createLocalBroadcast("poll_updated").putExtra("pid", pid));
	}
}
