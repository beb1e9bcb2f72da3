/*
 * Mutes a poll: queues a "mutePoll" command for the server, sets the muted flag on the cached poll
 * inside a transaction, then broadcasts "poll_updated" with the pid.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

public class MutePollTask extends Task {

	private final String pid;

	public MutePollTask(Context context, String pid) {
		super(context);

		this.pid = pid;
	}

	@Override
	public void execute() {
		// send command to server
		CommandQueueItem commandQueueItem = new CommandQueueItem("mutePoll");
		commandQueueItem.setParameter("pid", pid);
		// The server command is queued before the local change is written, so it is queued even if
		// the local update fails.
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

		// mute it locally too
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				Cache cache = Cache.getInstance();
				// Takes the poll for update and writes it back with savePoll in the same
				// transaction.
				PollRecord poll = cache.getPollForUpdate(pid);
				poll.setMuted(true);
				cache.savePoll(poll);
			}
		});

		// inform listeners by broadcast
		sendLocalBroadcast(createLocalBroadcast("poll_updated").putExtra("pid", pid));
	}

}
