/*
 * Matches phone-book contacts with app users and then clears stale contact links. It reads
 * contacts keyed by cidh and drops those already matched unless forced. It posts the rest to
 * /api/matchUsers, merges the returned users in a transaction and records the sent cidhs with
 * MatchedUsersManager. It then makes sure the cached users are loaded and removes the matched
 * contact id from any user whose contact is no longer in the phone book. A "match_users_finished"
 * broadcast reports how many users were returned.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.service.FavoriteUsersManager;
import com.obtenor.online.apps.inc.vobeapp.service.MatchedUsersManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.json.MatchUsersRequest;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.logic.ModelUpdate;
import com.obtenor.online.apps.inc.vobeapp.service.network.EndpointConnection;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.telephony.TelephonyHelper;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.ValueHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchMobileUsersTask extends Task {

	private static final Logger LOGGER = Logger.getLogger(MatchMobileUsersTask.class);

	/**
	 * When true, every contact is sent again, including ones MatchedUsersManager already knows;
	 * the one-argument constructor leaves it false.
	 */
	private boolean force;

	public MatchMobileUsersTask(Context context) {
		super(context);
	}

	public MatchMobileUsersTask(Context context, boolean force) {
		super(context);

		this.force = force;
	}

	@Override
	public void execute() {
		final Settings settings = Settings.getInstance();
		final ValueHolder<Integer> matchedUserCount = new ValueHolder<>(0);

		long ms = System.currentTimeMillis();
		final Map<String, TelephonyHelper.ContactInfo> cidhContactInfoMap = TelephonyHelper.getContactInfo(context);
		ms = System.currentTimeMillis() - ms;
		LOGGER.i("fetching " + cidhContactInfoMap.size() + " contact infos took " + ms + " msecs");
		GoogleAnalytics.trackTiming("MatchMobileUsersTask", ms, "getContactInfo", null);
		GoogleAnalytics.trackEvent("MatchMobileUsersTask", "getContactInfo", "contactCount", cidhContactInfoMap.size());

		// Copies the keys, so removing already matched cidhs leaves the contact map intact for the
		// merge and cleanup below.
		final List<String> usersToMatch = new ArrayList<>(cidhContactInfoMap.keySet());
		if (!force) {
			usersToMatch.removeAll(MatchedUsersManager.getInstance().getMatchedUsers());
		}
		// With nothing new to send, no request is made, but the cleanup and broadcast below still
		// run with a count of 0.
		if (!usersToMatch.isEmpty()) {
			LOGGER.i(usersToMatch.size() + " mobile users to match for uid " + settings.getUid());

			MatchUsersRequest request = new MatchUsersRequest();
			request.setActor(settings.getUid());
			request.setAuthtoken(settings.getAuthtoken());
			request.setCidhs(usersToMatch);

			try {
				final EndpointConnection endpointConnection = new EndpointConnection();
				final ApiResponse response = endpointConnection.postRequest("/api/matchUsers", request, ApiResponse.class);

				if (response == null || response.getUsers() == null) {
					LOGGER.i("matched no mobile user");
				} else {
					matchedUserCount.set(response.getUsers().size());
					LOGGER.i("matched " + matchedUserCount + " users");

					final Set<String> favoriteUids = new HashSet<>();
					DbUtils.doInTransaction(new Runnable() {
						@Override
						public void run() {
							// and add them to cache
							ModelUpdate modelUpdate = new ModelUpdate();
							long ms = System.currentTimeMillis();
							for (User serviceUser : response.getUsers()) {
								// Returned users whose cidh is not among the current contacts are
								// skipped, so only users tied to a known contact id are merged.
								TelephonyHelper.ContactInfo contactInfo = cidhContactInfoMap.get(serviceUser.getCidh());
								if (contactInfo == null) {
									continue;
								}
								if (modelUpdate.integrateUser(serviceUser, contactInfo.id)) {
									favoriteUids.add(serviceUser.getUid());
								}
							}
							ms = System.currentTimeMillis() - ms;
							LOGGER.i("integrating " + response.getUsers().size() + " mobile users took " + ms + " msecs");
							GoogleAnalytics.trackTiming("MatchMobileUsersTask", ms, "integrateUser", null);
						}
					});

					if (!favoriteUids.isEmpty()) {
						FavoriteUsersManager.getInstance().addNewUsers(favoriteUids);
					}
				}

				// remember the mobile users
				MatchedUsersManager.getInstance().addNewUsers(usersToMatch);

			} catch (Exception e) {
				LOGGER.e("match mobile users request failed", e);
			}
		} else {
			LOGGER.i("no new mobile user to match");
		}

		final Cache cache = Cache.getInstance();
		// load the users if not already loaded
		if (cache.getAllUsers() == null || cache.getAllUsers().isEmpty()) {
			DbUtils.doWithoutTransaction(new Runnable() {
				@Override
				public void run() {
					cache.loadAllUsers();
				}
			});
		}
		final List<UserRecord> userRecords = cache.getAllUsers();
		DbUtils.doInTransaction(new Runnable() {
			@Override
			public void run() {
				// check if we no longer use phonebook contacts that might have
				// been deleted on the phone
				for (UserRecord userRecord : userRecords) {
					// Records with no matched id, or whose matched id equals their own cidh, are
					// not checked against the phone book.
					if (userRecord.getMatchedContactId() == null
							|| userRecord.getMatchedContactId().equals(userRecord.getCidh())) {
						continue;
					}

					// check if we can find the contact
					if (cidhContactInfoMap.get(userRecord.getCidh()) == null) {
						LOGGER.i("removing match for user " + userRecord.getName());
						// Edits a clone and saves it through the cache rather than changing the
						// cached record in place.
						UserRecord clone = userRecord.clone();
						// remove the matched info
						clone.setMatchedContactId(null);

						cache.saveUser(clone);
					}
				}
			}
		});

		// inform listeners by broadcast
		Intent intent = createLocalBroadcast("match_users_finished");
		intent.putExtra("matchedUserCount", matchedUserCount.get());
		sendLocalBroadcast(intent);
	}

}
