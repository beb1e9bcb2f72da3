/*
 * Matches the user's Facebook friends against app users in two stages. An asynchronous Graph "me"
 * request fetches the friend ids, and its callback queues a second task. That task hashes the ids,
 * posts them to /api/matchUsers and merges the returned users into the cache, handing users for
 * which integrateUser returns true to FavoriteUsersManager. It then stores the user's own Facebook
 * id if none is set and sends a "match_fbusers_finished" broadcast. The ms field carries the start
 * time from execute into executeEndPoint.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.obtenor.online.apps.inc.vobeapp.service.FavoriteUsersManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.MatchUsersRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.IdUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ValueHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchFbUsersTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(MatchFbUsersTask.class);

	private AccessToken accessToken;

	/**
	 * Holds the start time after execute, then the elapsed milliseconds once executeEndPoint runs;
	 * the span includes the Graph call and the wait in the task queue.
	 */
	private long ms;

	public MatchFbUsersTask(Context context, AccessToken accessToken) {
		super(context);

		this.accessToken = accessToken;
	}

	@Override
	public void execute() {
		// If any permission was declined, nothing is requested and no finished broadcast is sent.
		if (!accessToken.getDeclinedPermissions().isEmpty()) {
			LOGGER.w("could not match facebook friends because user declined requested permission! :(");
		} else {
			ms = System.currentTimeMillis();

			// get the user's own data
			GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(final JSONObject json, GraphResponse response) {
					if (response.getError() == null) {
						final List<String> fbuids = new ArrayList<>();
						try {
							// Expects {"friends":{"data":[{"id":...}]}}; a missing key or
							// malformed entry aborts the whole match without any broadcast.
							JSONArray arr = json.getJSONObject("friends").getJSONArray("data");
							int arrLen = arr.length();
							for (int i = 0; i < arrLen; i++) {
								JSONObject obj = arr.getJSONObject(i);
								fbuids.add(obj.getString("id"));
							}
						} catch (JSONException e) {
							LOGGER.e("Failed parsing facebook newMeRequest JSON data", e);
							return;
						}

						// The server call runs as a separately queued task rather than inside the
						// Graph callback.
						TaskQueueManager.getInstance().addToQueue(new Task(context) {
							@Override
							public void execute() {
								executeEndPoint(accessToken.getUserId(), fbuids);
							}
						});
					} else {
						LOGGER.e("Failed facebook friends newMeRequest:" + response.getError().toString());
					}
				}
			});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "friends");
			graphRequest.setParameters(parameters);
			graphRequest.executeAsync();
		}
	}

	private void executeEndPoint(String ownFbuid, final List<String> fbuids) {
		final Settings settings = Settings.getInstance();
		final ValueHolder<Integer> matchedUserCount = new ValueHolder<>(0);

		ms = System.currentTimeMillis() - ms;
		LOGGER.i("fetching " + fbuids.size() + " facebook friends took " + ms + " msecs");
		GoogleAnalytics.trackTiming("MatchFbUsersTask", ms, "getFbFriends", null);
		GoogleAnalytics.trackEvent("MatchFbUsersTask", "getFbFriends", "friendCount", fbuids.size());

		final List<String> usersToMatch = new ArrayList<>(fbuids.size());
		if (!fbuids.isEmpty()) {
			for (String fbuid : fbuids) {
				// Each friend id gets an "f" prefix before hashing, e.g. id 123 is hashed as
				// "f123".
				usersToMatch.add(IdUtils.getChannelIDHash("f" + fbuid));
			}

			LOGGER.i(usersToMatch.size() + " facebook users to match for uid " + settings.getUid());

			MatchUsersRequest request = new MatchUsersRequest();
			request.setActor(settings.getUid());
			request.setAuthtoken(settings.getAuthtoken());
			request.setCidhs(usersToMatch);
			request.setActorFbuid(ownFbuid);

			try {
				EndpointConnection endpointConnection = new EndpointConnection();
				final ApiResponse response = endpointConnection.postRequest("/api/matchUsers", request, ApiResponse.class);

				// A null response or user list counts as zero matches; the fbuid is still saved
				// and the broadcast still sent.
				if (response == null || response.getUsers() == null) {
					LOGGER.i("matched no facebook user");
				} else {
					// The broadcast count is the number of users returned, not the number that
					// became favourites.
					matchedUserCount.set(response.getUsers().size());
					LOGGER.i("matched " + matchedUserCount + " users");

					final Set<String> favoriteUids = new HashSet<>();
					// All users are merged in one transaction; favourites are collected inside it
					// and handed over after it returns.
					DbUtils.doInTransaction(new Runnable() {
						@Override
						public void run() {
							// and add them to cache
							ModelUpdate modelUpdate = new ModelUpdate();
							long ms = System.currentTimeMillis();
							for (User serviceUser : response.getUsers()) {
								// Passes the user's own cidh as the second argument, where the
								// mobile matcher passes a phone contact id.
								if (modelUpdate.integrateUser(serviceUser, serviceUser.getCidh())) {
									favoriteUids.add(serviceUser.getUid());
								}
							}
							ms = System.currentTimeMillis() - ms;
							LOGGER.i("integrating " + response.getUsers().size() + " users took " + ms + " msecs");
							GoogleAnalytics.trackTiming("MatchFbUsersTask", ms, "integrateUser", null);
						}
					});

					if (!favoriteUids.isEmpty()) {
						FavoriteUsersManager.getInstance().addNewUsers(favoriteUids);
					}
				}

			} catch (Exception e) {
				// A failure in the request or the merge is only logged; the fbuid step and
				// broadcast still run, and the count keeps any value set before the failure.
				LOGGER.e("match facebook users request failed", e);
			}
		} else {
			LOGGER.i("no new facebook user to match");
		}

		// save the fbuid if we do not have one
		if (!Settings.getInstance().isFacebookUser()) {
			// Runs even when the friend list was empty or the request failed.
			Settings.getInstance().setFbuid(ownFbuid);
		}

		// inform listeners by broadcast
		Intent intent = createLocalBroadcast("match_fbusers_finished");
		intent.putExtra("matchedFbUserCount", matchedUserCount.get());
		sendLocalBroadcast(intent);
	}

}
