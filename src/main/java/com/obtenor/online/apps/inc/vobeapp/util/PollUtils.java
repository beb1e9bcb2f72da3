package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.content.res.Resources;

import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.VoteRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.NewPollTask;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;
import com.obtenor.online.apps.inc.vobeapp.view.poll.Ball;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantBallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.ParticipantState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An instance serves text and colour lookups for one poll. The static helpers work against Cache
 * and the uid held in Settings.
 */
public class PollUtils {

	private static final Logger LOGGER = Logger.getLogger(PollUtils.class);

	/** the Poll we are working with */
	private final PollRecord pollRecord;

	/** access to resources for string lookups */
	private final Resources resources;

	/**
	 * @param pollRecord
	 *            the Poll we are working with
	 * @param resources
	 *            access to resources for string lookups (must not be null)
	 */
	public PollUtils(PollRecord pollRecord, Resources resources) {
		this.pollRecord = pollRecord;
		this.resources = resources;
	}

	/**
	 * Helping method to get the poll title.
	 * 
	 * @return The title text of the poll.
	 */
	public String getTitle() {
		return VobeTextUtils.getPollTitleWithFallback(resources, pollRecord);
	}

	/**
	 * Helping method to get the poll subline.
	 * 
	 * @return The subline text of the poll record. Can return null!
	 */
	public String getSubline() {
		// A null poll gives a null subline. getTitle has no such guard.
		return (pollRecord != null) ? VobeTextUtils.getPollSubline(resources, pollRecord) : null;
	}

	/**
	 * Helping method to get the bubbles color of the poll's color schema.
	 * 
	 * @return The bubbles color.
	 */
	public int getBubblesColor() {
		return ColorSchemaManager.getInstance().getSchema(pollRecord).getBubblesColor();
	}

	/**
	 * Checks whether the ParticipantRecord given corresponds to the current user
	 * 
	 * @param participant
	 *            to check
	 * @return true if the participant is the current user
	 */
	public static boolean isCurrentUser(ParticipantRecord participant) {
		// The Settings uid must be non-null. A participant with a null uid is never the current
		// user.
		return (Settings.getInstance().getUid().equals(participant.getUid()));
	}

	/**
	 * Searches for the participant of the given poll which corresponds to the current user.
	 * 
	 * @param poll
	 *            to search in
	 * @return the participant (or null if not in the poll)
	 */
	public static ParticipantRecord findCurrentUser(PollRecord poll) {
		if (poll != null) {
			List<ParticipantRecord> participants = Cache.getInstance().getParticipantsOfPoll(poll.getPid());
			for (ParticipantRecord participant : participants) {
				if (PollUtils.isCurrentUser(participant)) {
					return participant;
				}
			}
		}
		return null;
	}

	/**
	 * This method finds the inviter of the current user.
	 * 
	 * @param poll
	 *            to get ParticipantRecord of Current User.
	 * @return Participant record of the inviter, or null.
	 */
	public static ParticipantRecord findInviterOfCurrentUser(PollRecord poll) {
		// Unlike findCurrentUser, poll must not be null here. The inviter is matched by aid, not
		// by uid.
		List<ParticipantRecord> participants = Cache.getInstance().getParticipantsOfPoll(poll.getPid());
		ParticipantRecord currentUser = null;
		for (ParticipantRecord participant : participants) {
			if (isCurrentUser(participant)) {
				currentUser = participant;
				break;
			}
		}
		if (currentUser != null) {
			String inviterAid = currentUser.getInviteraid();
			if (inviterAid != null) {
				for (ParticipantRecord pr : participants) {
					if (inviterAid.equals(pr.getAid())) {
						return pr;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks whether the given Poll corresponds to the Poll created by the current user
	 * 
	 * @param poll
	 *            to check
	 * @return true if the user is the creator
	 */
	public static boolean isCurrentUserPollCreator(PollRecord poll) {
		return (Settings.getInstance().getUid().equals(poll.getCreatoruid()));
	}

	/**
	 * Searches for the participant with the given uid in the poll with the given pid.
	 * 
	 * @param pid
	 * @param uid
	 * @return the participant, or null
	 */

	public static ParticipantRecord getParticipantByUid(String pid, String uid) {
		ParticipantRecord participant = null;
		List<ParticipantRecord> participants = Cache.getInstance().getParticipantsOfPoll(pid);
		for (ParticipantRecord pR : participants) {
			// uid must be non-null. The first matching participant wins.
			if (uid.equals(pR.getUid())) {
				participant = pR;
				break;
			}
		}
		return participant;
	}

	/**
	 * Checks if current user can finish and decide the poll. Only the creator of the poll can. A poll that is already
	 * decided counts as decide-able; otherwise the poll must be terminated and have at least one undeleted bubble.
	 * 
	 * @param poll
	 * @return
	 */
	public static boolean isDecideAble(PollRecord poll) {
		// True only for the creator, when the poll is either already decided or terminated with at
		// least one undeleted bubble.
		boolean decideable = true;
		if (!Settings.getInstance().getUid().equals(poll.getCreatoruid())) {
			decideable = false; // only creator can finish/decide the poll
		} else if (poll.isDecided()) {
			decideable = true; // already decided
		} else {
			List<BubbleRecord> bubbleList = Cache.getInstance().getUndeletedBubblesOfPoll(poll.getPid());
			if (!poll.isTerminated()) {
				decideable = false; // poll must be terminated (finished)
			} else if (bubbleList.size() <= 0) {
				decideable = false; // there must be at least one bubble to decide
			}
		}

		return decideable;
	}

	public static boolean isInviteLocked(PollRecord pollRecord) {
		// A null poll is never locked, and the creator is never locked out.
		return (pollRecord != null) && pollRecord.isCreateParticipantLocked()
				&& !Settings.getInstance().getUid().equals(pollRecord.getCreatoruid());
	}

	/**
	 * A ball counts as hit when pos lies within its current radius plus maxSelectionDistance. With
	 * radius 20 and distance 10, that means within 30, compared as 900 in squared form. Squared
	 * distances avoid a square root. Returns null when no ball is in range. On a tie, the earlier
	 * ball is kept because the comparison is strict.
	 */
	public static BallRef findNearestBall(Vec2 pos, float maxSelectionDistance, Collection<? extends BallRef> ballRefList) {

		BallRef nearestRef = null;
		float distance2 = Float.MAX_VALUE;

		// find nearest ball (considering each ball's radius and maxSelectionDistance)
		Vec2 tmp = new Vec2(); // reusable vector
		for (BallRef ballRef : ballRefList) {

			Ball ball = ballRef.getBall();
			if (ball == null) {
				continue;
			}

			float radius = ball.getCurrentRadius() + maxSelectionDistance;
			tmp.set(ball.getPos());
			tmp.sub(pos);

			float currentDistance2 = tmp.length2();

			if (currentDistance2 <= radius * radius) {
				if (currentDistance2 < distance2) {
					distance2 = currentDistance2;
					nearestRef = ballRef;
				}
			}

		}

		return nearestRef;
	}

	public static List<ParticipantBallRef> getParticipantBallRefList(List<ParticipantRecord> participantRecordList) {
		// collect participant states
		List<ParticipantBallRef> result = new ArrayList<ParticipantBallRef>(participantRecordList.size());
		for (ParticipantRecord participantRecord : participantRecordList) {
			for (ParticipantState participantState : participantRecord.getStates()) {
				result.add(new ParticipantBallRef(participantRecord, participantState));
			}
		}
		return result;
	}

	public static List<ParticipantBallRef> getParticipantBallRefList(List<ParticipantRecord> participantRecordList, String voteId) {
		// collect participant states
		List<ParticipantBallRef> result = new ArrayList<ParticipantBallRef>(participantRecordList.size());
		for (ParticipantRecord participantRecord : participantRecordList) {
			for (ParticipantState participantState : participantRecord.getStates()) {
				// A null voteId selects states with no vote. Otherwise only states whose vote
				// equals voteId are selected.
				if (voteId == null && participantState.getVote() == null) {
					result.add(new ParticipantBallRef(participantRecord, participantState));
				} else if (voteId != null && voteId.equals(participantState.getVote())) {
					result.add(new ParticipantBallRef(participantRecord, participantState));
				}
			}
		}
		return result;
	}

	/**
	 * Bit layout: 0 participant lock, 1 bubble create lock, 2 bubble delete lock, 3 example, 4
	 * decided, 5 vote lock, 6 multi-select. Decided plus multi-select gives 16 + 64 = 80.
	 */
	public static int convertPollRecordFlagsToApi(PollRecord pollRecord) {
		int flags = 0;
		if (pollRecord.isCreateParticipantLocked()) {
			flags |= 1 << 0;
		}
		if (pollRecord.isCreateBubbleLocked()) {
			flags |= 1 << 1;
		}
		if (pollRecord.isDeleteBubbleLocked()) {
			flags |= 1 << 2;
		}
		if (pollRecord.isExamplePoll()) {
			flags |= 1 << 3;
		}
		if (pollRecord.isDecided()) {
			flags |= 1 << 4;
		}
		if (pollRecord.isVoteLocked()) {
			flags |= 1 << 5;
		}
		if (pollRecord.isMultiSelect()) {
			flags |= 1 << 6;
		}

		return flags;
	}

	private static boolean dateBefore(Date d1, Date d2) {
		// A null on either side never counts as before.
		return (d1 != null) && (d2 != null) && d1.before(d2);
	}

	public static PollRecord seenInPoll(final String uid) {
		// A holder lets the anonymous Runnable hand its result back.
		final ValueHolder<PollRecord> earliestUpdatedPoll = new ValueHolder<PollRecord>();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
				try {
					Cache cache = Cache.getInstance();
					Iterator<ParticipantRecord> participantRecords = ParticipantRecord
							.findAsIterator(ParticipantRecord.class, "uid = ?", uid);

					while (participantRecords.hasNext()) {
						ParticipantRecord participant = participantRecords.next();
						PollRecord poll = cache.getPoll(participant.getPid());
						if (poll == null) {
							// A poll missing from the cache is loaded once and read again. If it
							// is still absent, it is skipped.
							cache.loadPoll(participant.getPid());
							poll = cache.getPoll(participant.getPid());
						}
						if (poll != null) {
							// Keeps the poll with the earliest lastupdate. A later candidate
							// replaces the current one only when both dates are set. Errors are
							// logged and whatever was found so far is returned, possibly null.
							if ((earliestUpdatedPoll.get() == null)
									|| dateBefore(poll.getLastupdate(), earliestUpdatedPoll.get().getLastupdate())) {
								earliestUpdatedPoll.set(poll);
							}
						}
					}
				} catch (Error | Exception e) {
					LOGGER.e("Could not fill seenInPoll because of database error", e);
				}
			}
		});
		return earliestUpdatedPoll.get();
	}
	
	/**
	 * Unlike seenInPoll, exceptions here are not caught.
	 */
	public static List<PollRecord> pollsOfUid(final String uid) {
		final List<PollRecord> polls = new ArrayList<PollRecord>();
		DbUtils.doWithoutTransaction(new Runnable() {

			@Override
			public void run() {
					Cache cache = Cache.getInstance();
					Iterator<ParticipantRecord> participantRecords = ParticipantRecord
							.findAsIterator(ParticipantRecord.class, "uid = ?", uid);

					while (participantRecords.hasNext()) {
						ParticipantRecord participant = participantRecords.next();
						PollRecord poll = cache.getPoll(participant.getPid());
						if (poll == null) {
							cache.loadPoll(participant.getPid());
							poll = cache.getPoll(participant.getPid());
						}
						if (poll != null) {
							polls.add(poll);
						}
					}
			}
		});
		return polls;
	}
	
	public static void startNewQuickVobe(Context mContext) {
		PollUtils.startNewQuickVobe(mContext, Collections.<String>emptyList());
	}

	public static void startNewQuickVobe(Context mContext, Collection<String> participantUids) {
		// hand over all participants as initial participants
		List<UserRecord> participantRecords = new ArrayList<>(participantUids.size());
		Cache cache = Cache.getInstance();
		for (String participantUid : participantUids) {
			UserRecord user = cache.getUser(participantUid);
			if (user != null) {
				participantRecords.add(user);
			}
		}
		startNewQuickVobe(mContext, participantRecords);
	}

	public static void startNewQuickVobe(Context context, List<UserRecord> participantRecords) {

		// prepare poll record
		PollRecord pollRecord = new PollRecord();
		
		// choose random background image
		BackgroundManager backgroundManager = BackgroundManager.getInstance();
		List<String> names = backgroundManager.getBackgroundNames();
		// The chosen index must be a valid position in names.
		int index = BackgroundManager.getInstance().chooseRandomBackgroundIndex();
		String bgImage = names.get(index);
		pollRecord.setBgimage(bgImage);
		
		// choose random color scheme
		pollRecord.setColor(ColorSchemaManager.getInstance().chooseRandomColor().getName());
		
		// poll MultiVote set True
		if (FeatureConfig.multiVote()) {
			pollRecord.setMultiSelect(true);
		}
		
		// prepare poll creation task
		NewPollTask newPollTask = new NewPollTask(context, pollRecord.getTitle(), pollRecord.getColor(), pollRecord.getBgimage(), null, PollUtils.convertPollRecordFlagsToApi(pollRecord), null);
		newPollTask.setInitialParticipants(participantRecords);
		// create poll
		TaskQueueManager.getInstance().addToQueue(newPollTask);
	}
	
	public static int countVotesOfParticipant(PollRecord pollRecord, String participantUid) {
		String participantAid = Cache.getInstance().getParticipantAidByUid(pollRecord.getPid(), participantUid);

		boolean multiSelectEnabled = pollRecord.isMultiSelect();
		// Multi-select counts every vote record carrying the participant's aid. Single-select
		// yields 0 or 1 from the participant's own vote.
		if (multiSelectEnabled) {
			int numLocalVotes = 0;
			List<VoteRecord> votes = Cache.getInstance().getVotesOfPoll(pollRecord.getPid());
			for (VoteRecord vote : votes) {
				if (vote.getAid().equals(participantAid)) {
					++numLocalVotes;
				}
			}
			return numLocalVotes;
		} else {
			String vote = Cache.getInstance().getParticipantUncached(pollRecord.getPid(), participantAid).getVote();
			return (vote != null) ? 1 : 0;
		}
	}
}
