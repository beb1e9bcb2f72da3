/*
 * Renames a bubble of a poll. The new title is written to the cached bubble inside a database
 * transaction, and then an "updateBubble" command with the poll id, bubble id and title is queued
 * for the server. No local broadcast is sent.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class UpdateBubbleTitleTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(UpdateBubbleTitleTask.class);

	private String pid;
	private String bid;
	private String title;

	public UpdateBubbleTitleTask(Context context, String pid, String bid, String title) {
		super(context);

		this.pid = pid;
		this.bid = bid;
		this.title = title;
	}

	@Override
	public void execute() {
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				// A record must exist for this pid and bid, because it is dereferenced without a
				// null check.
				BubbleRecord record =
						Cache.getInstance().getBubbleForUpdate(pid, bid);
				record.setTitle(title);
				Cache.getInstance().saveBubble(record);
			}
		});

		// Queued only after the local write returns, and it carries the same three values that
		// were applied locally.
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updateBubble");
		commandQueueItem.setParameter("pid", pid);
		commandQueueItem.setParameter("bid", bid);
		commandQueueItem.setParameter("title", title);
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
	}
}
