/*
 * Marks a participant's first visit to a poll. In one database transaction it stores the visit
 * date on the cached participant and clears the poll's new and example markers, then queues server
 * commands that mirror those changes. The anonymous Runnable writes the flags and
 * resetExamplePollFlag fields, and execute reads them after the transaction to decide whether a
 * second "updatePoll" command is queued.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

import java.util.Date;

public class SetFirstVisitTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(SetFirstVisitTask.class);

	private String pid;
	private String aid;
	private Date firstvisit;

	/**
	 * API flag bits computed inside the transaction; meaningful only when resetExamplePollFlag is
	 * true.
	 */
	private int flags;
	private boolean resetExamplePollFlag;

	public SetFirstVisitTask(Context context,
			String pid, String aid, Date firstvisit) {
		super(context);

		this.pid = pid;
		this.aid = aid;
		this.firstvisit = firstvisit;
	}

	@Override
	public void execute() {
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				ParticipantRecord participant =
						Cache.getInstance().getParticipantForUpdate(pid, aid);
				participant.setFirstvisit(firstvisit);
				Cache.getInstance().saveParticipant(participant);

				PollRecord poll =
						Cache.getInstance().getPollForUpdate(pid);
				// The poll is saved once at the end, and only if at least one of the two markers
				// changed.
				boolean savePoll = false;
				if (poll.isNewpoll()) {
					poll.setNewpoll(false);
					savePoll = true;
				}

				if (poll.isExamplePoll()) {
					poll.setExamplePoll(false);
					savePoll = true;
					resetExamplePollFlag = true;

					// Flags are read after setExamplePoll(false), so they already reflect the
					// cleared state; for example 0x4B masked with 0x77 gives 0x43.
					flags = PollUtils.convertPollRecordFlagsToApi(poll);
					// clear the example poll flag and all bits above 0x40
					flags &= 0x77;
				}

				if (savePoll) {
					Cache.getInstance().savePoll(poll);
				}
			}
		});

		// Queued only after doInTransaction returns, so the local participant record is written
		// before the server command exists.
		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updateParticipant");
		commandQueueItem.setParameter("pid", pid);
		commandQueueItem.setParameter("aid", aid);
		commandQueueItem.setParameter("firstvisit", firstvisit);
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

		// True only when the poll had been an example poll; flags then holds the masked value
		// computed in the transaction.
		if (resetExamplePollFlag) {
			commandQueueItem =
					new CommandQueueItem("updatePoll");
			commandQueueItem.setParameter("pid", pid);
			commandQueueItem.setParameter("flags", flags);
			UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
		}
	}
}
