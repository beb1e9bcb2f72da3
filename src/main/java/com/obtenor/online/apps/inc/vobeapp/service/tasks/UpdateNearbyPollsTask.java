/*
 * Synchronises the local cache with polls published near a location. When the task is built with
 * coordinates and a radius, execute posts a getNearbyPolls request with the stored uid and auth
 * token and passes the returned list to updateNearbyPolls; the no-argument constructor passes an
 * empty list instead, which leaves only the pruning of stale nearby polls. updateNearbyPolls does
 * all cache writes in one transaction, creating missing creators and polls and copying changed
 * fields through updatePollIfNeeded. It collects broadcasts in a list that is sent only after the
 * transaction returns.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetNearbyPollsRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.GetNearbyPollsResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.NearbyPoll;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFactory;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DateTimeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateNearbyPollsTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(UpdateNearbyPollsTask.class);

	/**
	 * Boxed so that null can mark a task built without a location; the constructors set all three
	 * to null or all three to values.
	 */
	private final Double radius;
	private final Double latitude;
	private final Double longitude;

	public UpdateNearbyPollsTask(Context context,
			double longitude, double latitude, double radius) {
		super(context);

		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	/**
	 * With no location, execute skips the network call and runs the update with an empty list.
	 */
	public UpdateNearbyPollsTask(Context context) {
		super(context);

		this.radius = null;
		this.latitude = null;
		this.longitude = null;
	}

	@Override
	public void execute() {
		if (longitude != null && latitude != null && radius != null) {
			EndpointConnection endpointConnection = new EndpointConnection();

			Settings settings = Settings.getInstance();

			GetNearbyPollsRequest request =
					new GetNearbyPollsRequest();
			request.setActor(settings.getUid());
			request.setAuthtoken(settings.getAuthtoken());
			request.setLongitude(longitude);
			request.setLatitude(latitude);
			request.setRadius(radius);

			try {
				GetNearbyPollsResponse endpointResponse =
						endpointConnection.postRequest("/api/getNearbyPolls", request,
								GetNearbyPollsResponse.class);
				// An unsuccessful response leaves the cache unchanged. An IOException is only
				// logged, so no pruning happens on that run either.
				if (endpointResponse.isSuccess()) {
					List<NearbyPoll> nearbyPolls = endpointResponse.getNearbyPolls();
					updateNearbyPolls(nearbyPolls);
				}
			} catch (IOException e) {
				LOGGER.d("get nearby polls request failed", e);
			}
		} else {
			// With an empty list, no cached nearby poll is in the seen set, so each one that is
			// terminated or at least 30 days old is deleted.
			updateNearbyPolls(Collections.<NearbyPoll>emptyList());
		}
	}

	private void updateNearbyPolls(
			final List<NearbyPoll> nearbyPolls) {
		// Intents are gathered here and sent after doInTransaction returns, so none goes out while
		// the transaction is still open.
		final List<Intent> broadcastList =
				new ArrayList<>(nearbyPolls.size());
		final List<String> newPolls = new ArrayList<>();

		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				Cache cache = Cache.getInstance();
				// Pids of nearby polls present in this response; the pruning loop below keeps
				// these.
				Set<String> nearbyPollPids =
						new HashSet<>();
				for (NearbyPoll nearbyPoll : nearbyPolls) {
					String pid = nearbyPoll.getPid();
					String creatorUid =
							nearbyPoll.getCreatoruid();

					// The creator is ensured before the poll, so a new poll's creatoruid refers to
					// a cached user.
					createCreatorIfNeeded(cache, nearbyPoll, creatorUid);

					PollRecord poll =
							cache.getPollForUpdate(pid);

					boolean isnew = false;
					// A pid not yet cached becomes a new poll marked as nearby, with created, last
					// update and last event all set to the server's creation time.
					if (poll == null) {
						poll = new PollRecord();
						poll.setPid(pid);
						poll.setCreatoruid(creatorUid);

						poll.setCreated(nearbyPoll.getCreated());
						poll.setLastupdate(nearbyPoll.getCreated());
						poll.setLastevent(poll.getLastupdate());
						poll.setLasteventdesc(EventFactory.serializeEvent(EventFactory.createEvent_NewNearbyVobe(poll.getLastupdate(), creatorUid)));

						poll.setNearbyPoll(true);

						newPolls.add(pid);
						isnew = true;
					}

					// A pid already cached as a regular, non-nearby poll is left untouched and is
					// not added to the seen set.
					if (poll.isNearbyPoll()) {
						nearbyPollPids.add(poll.getPid());

						updatePollIfNeeded(cache, nearbyPoll, pid, poll, isnew, broadcastList);
					}
				}

				// A nearby poll missing from this response is deleted only if it is terminated or
				// calcDaysBetween from its published date to now reaches 30; at 29 days it is kept
				// until a later run.
				for (PollRecord pollRecord : cache.getAllPolls(false, false, false)) {
					String pid = pollRecord.getPid();
					if (pollRecord.isNearbyPoll() && !nearbyPollPids.contains(pid)) {
						if (pollRecord.isTerminated() ||
								new DateTimeUtils(pollRecord.getPublished(), new Date()).calcDaysBetween() >= 30) {
							cache.deletePollWithSubObjects(pid);
							broadcastList.add(createLocalBroadcast("poll_deleted").putExtra("pid", pid));
						}
					}
				}
			}
		});

		for (Intent broadcast : broadcastList) {
			sendLocalBroadcast(broadcast);
		}

		// One summary broadcast lists every newly created pid as a String array.
		if (!newPolls.isEmpty()) {
			sendLocalBroadcast(createLocalBroadcast("new_polls_added").
					putExtra("pids", newPolls.toArray(new String[newPolls.size()])));
		}
	}

	/**
	 * Copies each differing server field into the record and sets updated; the save and the
	 * broadcast happen only if the publish guard below passes.
	 */
	private void updatePollIfNeeded(Cache cache, NearbyPoll nearbyPoll, String pid,
			PollRecord poll, boolean isnew, List<Intent> broadcastList) {
		boolean updated = false;
		{
			if (!Objects.equals(poll.getTitle(), nearbyPoll.getTitle())) {
				poll.setTitle(nearbyPoll.getTitle());
				updated = true;
			}
			if (!Objects.equals(poll.getDeadline(), nearbyPoll.getDeadline())) {
				poll.setDeadline(nearbyPoll.getDeadline());
				// The deadline start is reset to now only for a non-null deadline on a poll that
				// is not terminated; clearing the deadline leaves deadlineStarted as it was.
				if (poll.getDeadline() != null && !poll.isTerminated()) {
					poll.setDeadlineStarted(new Date());
				}
				updated = true;
			}
			if (!Objects.equals(poll.getBgimage(), nearbyPoll.getBgimage())) {
				poll.setBgimage(nearbyPoll.getBgimage());
				updated = true;
			}
			if (!Objects.equals(poll.getColor(), nearbyPoll.getColor())) {
				poll.setColor(nearbyPoll.getColor());
				updated = true;
			}
			if (!Objects.equals(poll.getLongitude(), nearbyPoll.getLongitude())) {
				poll.setLongitude(nearbyPoll.getLongitude());
				updated = true;
			}
			if (!Objects.equals(poll.getLatitude(), nearbyPoll.getLatitude())) {
				poll.setLatitude(nearbyPoll.getLatitude());
				updated = true;
			}
			if (poll.isWithConfirm() !=
					nearbyPoll.isWithconfirm()) {
				poll.setWithConfirm(nearbyPoll.isWithconfirm());
				updated = true;
			}

			// A poll marked deleted locally stays deleted while the server's published date equals
			// the stored one; a different date revives it. Terminated polls are never saved here,
			// so the field changes above are not stored for them.
			if (!(poll.isDeleted() &&
					nearbyPoll.getPublished().equals(poll.getPublished()))
					&& !poll.isTerminated()) {
				if (!Objects.equals(poll.getPublished(), nearbyPoll.getPublished())) {
					poll.setPublished(nearbyPoll.getPublished());
					updated = true;
				}
				if (poll.isDeleted()) {
					poll.setDeleted(false);
					updated = true;
				}

				// Existing polls are saved and announced only when something changed; new polls
				// are saved without a poll_updated broadcast, because new_polls_added covers them.
				if (!isnew && updated) {
					broadcastList.add(createLocalBroadcast("poll_updated").putExtra("pid", pid));
					cache.savePoll(poll);
				} else if (isnew) {
					cache.savePoll(poll);
				}
			}
		}
	}

	/**
	 * Looks up the creator and, if absent, stores a minimal user built from the name and image in
	 * the nearby poll, dated now; an existing user is left unchanged.
	 */
	private void createCreatorIfNeeded(Cache cache, NearbyPoll nearbyPoll, String creatorUid) {
		UserRecord creator =
				cache.getUserForUpdate(creatorUid);
		if (creator == null) {
			UserRecord newCreator = new UserRecord();
			newCreator.setUid(creatorUid);
			newCreator.setName(nearbyPoll.getCreator());
			newCreator.setCreated(new Date());
			newCreator.setImage(nearbyPoll.getCreatorimage());

			cache.saveUser(newCreator);
		}
	}
}
