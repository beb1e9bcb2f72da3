/*
 * Applies an edit to a poll both locally and on the server. Title, color, bgimage and flags are
 * optional: a null leaves the cached value alone and omits the parameter from the "updatePoll"
 * command, while deadline is always applied and sent. The cache write happens in a transaction
 * before the command is queued, and a "poll_updated" broadcast with the pid follows.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;

public class UpdatePollTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(UpdatePollTask.class);

	private String pid;
	private String title;
	private String color;
	private String bgimage;
	/**
	 * Bit mask: 0x01 participant creation lock, 0x02 bubble creation lock, 0x04 bubble deletion
	 * lock, 0x08 example poll, 0x10 decided, 0x20 vote lock, 0x40 multi-select.
	 */
	private Integer flags;
	private Date deadline;

	public UpdatePollTask(Context context,
			String pid, String title, String color, String bgimage,
			Integer flags, Date deadline) {
		super(context);

		this.pid = pid;
		this.title = title;
		this.color = color;
		this.bgimage = bgimage;
		this.flags = flags;
		this.deadline = deadline;
	}

	@Override
	public void execute() {
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				PollRecord poll =
						Cache.getInstance().getPollForUpdate(pid);
				if (title != null) {
					poll.setTitle(title);
				}
				if (color != null) {
					poll.setColor(color);
				}
				if (bgimage != null) {
					poll.setBgimage(bgimage);
				}
				// Each of the seven bits sets one boolean. For example, flags 0x22 locks voting
				// and bubble creation and clears the other five.
				if (flags != null) {
					poll.setDeleteBubbleLocked((flags & 0x04) != 0);
					poll.setCreateBubbleLocked((flags & 0x02) != 0);
					poll.setCreateParticipantLocked((flags & 0x01) != 0);
					poll.setExamplePoll((flags & 0x08) != 0);
					poll.setDecided((flags & 0x10) != 0);
					poll.setVoteLocked((flags & 0x20) != 0);
					poll.setMultiSelect((flags & 0x40) != 0);
				}
				// deadlineStarted restarts only when the deadline actually changes. Sending the
				// same deadline again keeps the running start time, and a null deadline clears it.
				if (deadline != null && !deadline.equals(poll.getDeadline())) {
					poll.setDeadlineStarted(new Date());
				} else if (deadline == null) {
					poll.setDeadlineStarted(null);
				}
				poll.setDeadline(deadline);
				Cache.getInstance().savePoll(poll);
			}
		});

		CommandQueueItem commandQueueItem =
				new CommandQueueItem("updatePoll");
		commandQueueItem.setParameter("pid", pid);
		if (title != null) {
			commandQueueItem.setParameter("title", title);
		}
		if (color != null) {
			commandQueueItem.setParameter("color", color);
		}
		if (bgimage != null) {
			commandQueueItem.setParameter("bgimage", bgimage);
		}
		// For example, flags 0x88 is sent as 0x08.
		if (flags != null) {
			// only the low seven flag bits are sent
			commandQueueItem.setParameter("flags", flags & 0x7f);
		}
		// Always sent: a null deadline clears the server's copy as well.
		commandQueueItem.setParameter("deadline", deadline);
		UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);

		// Sent even when no optional field was given, since the deadline is always rewritten.
		sendLocalBroadcast(createLocalBroadcast("poll_updated").putExtra("pid", pid));
	}
}
