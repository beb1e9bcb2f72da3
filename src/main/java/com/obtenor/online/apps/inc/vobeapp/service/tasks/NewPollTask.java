/*
 * Creates a poll on the device first and then queues the matching server commands. execute
 * generates a global pid and a local creator aid. In one transaction it saves the poll, the
 * creator as participant and, for promo polls, one bubble per promo title. It then queues
 * createPoll, createParticipant and createBubble commands in that order, queues a
 * CreateParticipantTask per initial participant, and opens PollActivity for the new pid. Settings
 * supplies the creator's uid and name.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.promo.Promo;
import com.obtenor.online.apps.inc.vobeapp.promo.PromoHelper;
import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.CreatePollItem;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewPollTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(NewPollTask.class);

	private String title;
	private String color;
	private String bgimage;
	private Promo promo;
	private String templateId;
	/**
	 * A bit set decoded in execute, where null means defaults; promo polls always leave it and the
	 * deadline null.
	 */
	private Integer flags;
	private Date deadline;
	private List<BubbleRecord> initialBubbles;
	private List<UserRecord> initialParticipants;
	private String pid;
	private String aid;

	/**
	 * Takes the title, colour and background from the promo and derives the template id; flags and
	 * deadline stay null.
	 */
	public NewPollTask(Context context, Promo promo) {
		super(context);

		this.promo = promo;

		this.title = promo.getPollTitle();
		this.color = promo.getColor();
		this.bgimage = promo.getBgimage();
		this.templateId = PromoHelper.getTemplateId(promo);
	}

	public NewPollTask(Context context, String title, String color, String bgimage, String templateId, Integer flags, Date deadline) {
		super(context);

		this.title = title;
		this.color = color;
		this.bgimage = bgimage;
		this.templateId = templateId;
		this.flags = flags;
		this.deadline = deadline;
	}

	/**
	 * Must be called before execute to have any effect; each user later gets its own
	 * CreateParticipantTask.
	 */
	public void setInitialParticipants(List<UserRecord> initialParticipants) {
		this.initialParticipants = initialParticipants;
	}

	@Override
	public void execute() {
		Date created = new Date();
		String uid = Settings.getInstance().getUid();
		String name = Settings.getInstance().getName();

		pid = IdUtils.generateGlobalID();
		aid = IdUtils.generateLocalID();

		final PollRecord poll = new PollRecord();
		poll.setPid(pid);
		poll.setTitle(title);
		poll.setCreated(created);
		poll.setCreatoruid(uid);
		poll.setColor(color);
		poll.setBgimage(bgimage);
		poll.setServerAcknowledged(false);
		// Without flags, no lock is set, multi-select follows FeatureConfig.multiVote() and the
		// poll is not an example.
		if (flags == null) {
			poll.setCreateBubbleLocked(false);
			poll.setDeleteBubbleLocked(false);
			poll.setCreateParticipantLocked(false);
			poll.setMultiSelect(FeatureConfig.multiVote());
			poll.setExamplePoll(false);
		} else {
			// Bits: 1 locks adding participants, 2 adding bubbles, 4 deleting bubbles, 8 marks an
			// example poll, 0x40 enables multi-select. For example, flags 0x45 locks participants
			// and bubble deletion and enables multi-select.
			poll.setDeleteBubbleLocked((flags & 4) != 0);
			poll.setCreateBubbleLocked((flags & 2) != 0);
			poll.setCreateParticipantLocked((flags & 1) != 0);
			poll.setMultiSelect((flags & 0x40) != 0);
			poll.setExamplePoll((flags & 8) != 0);
		}
		poll.setDeadline(deadline);
		if (deadline != null) {
			// The deadline start time is the current time, taken just after created.
			poll.setDeadlineStarted(new Date());
		}

		final ParticipantRecord participant = new ParticipantRecord();
		participant.setPid(pid);
		participant.setAid(aid);
		participant.setName(name);
		participant.setFirstvisit(created);
		participant.setUid(uid);

		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				// save poll and current user as participant
				Cache.getInstance().savePoll(poll);
				Cache.getInstance().saveParticipant(participant);

				if (promo != null) {
					// Filled inside the transaction and read after it to queue one createBubble
					// command per saved bubble.
					initialBubbles = new ArrayList<>();
					// add the initial bubbles
					for (String title : promo.getBubbleTitles()) {
						BubbleRecord bubble = new BubbleRecord();
						bubble.setPid(pid);
						// Bubble ids are local ids, while the poll id is global.
						bubble.setBid(IdUtils.generateLocalID());
						bubble.setTitle(title);
						bubble.setCreatoraid(aid);
						bubble.setCreated(new Date());

						Cache.getInstance().saveBubble(bubble);
						initialBubbles.add(bubble);
					}
				}
			}
		});

		// send commands to server
		CommandQueueItem newPollQueueItem = new CreatePollItem(pid);
		newPollQueueItem.setParameter("title", title);
		newPollQueueItem.setParameter("color", color);
		newPollQueueItem.setParameter("bgimage", bgimage);
		newPollQueueItem.setParameter("templateId", templateId);
		newPollQueueItem.setParameter("creatorParticipantAid", aid);
		// Null flags are sent as 0; otherwise only the low seven bits are sent, so 0xC5 is sent as
		// 0x45.
		newPollQueueItem.setParameter("flags", flags == null ? 0 : (flags & 0x7f));
		if (deadline != null) {
			newPollQueueItem.setParameter("deadline", deadline);
		}
		UpdateAndExecuteManager.getInstance().addToService(context, newPollQueueItem);

		// create join command
		CommandQueueItem joinQueueItem = new CommandQueueItem("createParticipant");
		joinQueueItem.setParameter("pid", pid);
		joinQueueItem.setParameter("aid", aid);
		joinQueueItem.setParameter("name", name);
		joinQueueItem.setParameter("uid", uid);
		UpdateAndExecuteManager.getInstance().addToService(context, joinQueueItem);

		// Null for non-promo polls, so only promo polls queue bubble commands.
		if (initialBubbles != null) {
			for (BubbleRecord bubble : initialBubbles) {
				CommandQueueItem newBubbleQueueItem = new CommandQueueItem("createBubble");
				newBubbleQueueItem.setParameter("pid", pid);
				newBubbleQueueItem.setParameter("bid", bubble.getBid());
				newBubbleQueueItem.setParameter("title", bubble.getTitle());
				if (bubble.getDeadline() != null) {
					newBubbleQueueItem.setParameter("deadline", bubble.getDeadline());
				}
				UpdateAndExecuteManager.getInstance().addToService(context, newBubbleQueueItem);
			}
		}

		if (initialParticipants != null) {
			for (UserRecord userRecord : initialParticipants) {
				// send an invitation
				CreateParticipantTask createParticipantTask = new CreateParticipantTask(context, pid, userRecord.getUid(), userRecord.getName());
				// Invitations go through the task queue, not directly into the command service.
				TaskQueueManager.getInstance().addToQueue(createParticipantTask);
			}
		}

		// open PollActivity
		Intent intent = new Intent(context, PollActivity.class);
		intent.putExtra("pid", pid);
		context.startActivity(intent);
	}

}
