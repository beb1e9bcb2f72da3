/*
 * Waits until a poll and its sub-objects are in the cache, checking every half second and waking
 * the update manager on the first miss, then tells GlobalState the poll is loaded; if it never
 * appears, a "poll_deleted" broadcast is sent instead.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.GlobalState;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class LoadPollTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(LoadPollTask.class);

	private String pid;
	/**
	 * Set only when a poll is found and kept afterwards, so ensurePollIsLoaded returns null until
	 * the first success.
	 */
	private PollRecord fullyLoadedPoll;

	public LoadPollTask(Context context, String pid) {
		super(context);

		this.pid = pid;
	}

	@Override
	public void execute() {
		int counter = 0;
		// With 500 ms sleeps, the poll gets 21 checks, about 10.5 seconds, before the task gives
		// up at counter 20.
		while (ensurePollIsLoaded(pid) == null) {
			if (counter == 0) {
				LOGGER.i("waiting for data of pid " + pid);
				UpdateAndExecuteManager.getInstance().wakeUp();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			if (counter == 20) {
				LOGGER.e("pid " + pid + " not found, failed");

				// poll could not be loaded, report it as deleted
				Intent intent = createLocalBroadcast("poll_deleted");
				intent.putExtra("pid", pid);
				sendLocalBroadcast(intent);
				return;
			}
			counter++;
		}

		GlobalState.getInstance().onPollLoaded(context, pid);
	}

	private PollRecord ensurePollIsLoaded(final String pid) {
		DbUtils.doWithoutTransaction(new Runnable() {
			@Override
			public void run() {
				Cache cache = Cache.getInstance();
				PollRecord poll = cache.getPoll(pid);
				if (poll == null) {
					cache.loadPoll(pid);
					poll = cache.getPoll(pid);
				}
				if (poll != null) {
					cache.ensureSubObjectsAreLoaded(pid);
					fullyLoadedPoll = poll;
				}
			}
		});
		return fullyLoadedPoll;
	}

}
