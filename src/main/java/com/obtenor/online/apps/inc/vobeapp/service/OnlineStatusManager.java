package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks which uids are online and the current poll id.
 */
public class OnlineStatusManager {
	private static final Logger LOGGER = Logger.getLogger(OnlineStatusManager.class);
	private static final OnlineStatusManager INSTANCE = new OnlineStatusManager();
	/**
	 * a mapping from uid to the timestamp when the corresponding user was last
	 * online
	 */
	private final Map<String, Long> uidOnlineStatusMap = new ConcurrentHashMap<String, Long>();
	private final AtomicReference<String> currentPid = new AtomicReference<String>();

	public static OnlineStatusManager getInstance() {
		return INSTANCE;
	}

	private OnlineStatusManager() {
	}

	public boolean isOnline(String uid) {
		if (uid == null) {
			return false;
		}
		// Presence in the map alone means online. Stale entries stay until
		// handleOnlineStatusExpiration removes them.
		return uidOnlineStatusMap.containsKey(uid);
	}

	/**
	 * Removes uids not refreshed for more than 10000 ms. For example, last online at t is kept at
	 * t+10000 and expired at t+10001.
	 */
	public void handleOnlineStatusExpiration(Context context) {
		long now = System.currentTimeMillis();
		List<String> expiredUids = new ArrayList<String>();
		for (String uid : uidOnlineStatusMap.keySet()) {
			Long lastOnline = uidOnlineStatusMap.get(uid);
			if (lastOnline != null && now - lastOnline > 10000) {
				// expired
				expiredUids.add(uid);
			}
		}
		for (String uid : expiredUids) {
			uidOnlineStatusMap.remove(uid);
		}

		// Broadcasts only when something expired and a context is given. Only "changed" is sent,
		// never "wentOnline".
		if (!expiredUids.isEmpty() && context != null) {
			String[] changedUids = expiredUids.toArray(new String[expiredUids.size()]);
			LocalBroadcastManager.getInstance(context).sendBroadcast(Task.createLocalBroadcast("online_status_updated").putExtra("changed", changedUids));
		}
	}

	/**
	 * Updates the OnlineStatus for the value of uidOnlineCollection. Users not
	 * contained in uidOnlineCollection are considered offline.
	 *
	 * @param uidOnlineCollection the uids of the users that are currently online
	 * @return a Intent containing the results of this processing. null is
	 * returned, if no change occurred.
	 */
	public Intent updateOnlineStatus(Collection<String> uidOnlineCollection) {
		// A null collection means every known uid goes offline. The caller sends the returned
		// intent.
		Set<String> changedUidSet = new HashSet<String>();
		Set<String> wentOnlineUidSet = new HashSet<String>();
		Set<String> onlineUidSet = new HashSet<String>();
		if (uidOnlineCollection != null) {
			onlineUidSet.addAll(uidOnlineCollection);
		}
		long now = System.currentTimeMillis();

		// build changedUidSet with uids that went offline
		for (String uid : uidOnlineStatusMap.keySet()) {
			if (!onlineUidSet.contains(uid)) {
				changedUidSet.add(uid);
			}
		}
		// remove those uids
		for (String uid : changedUidSet) {
			uidOnlineStatusMap.remove(uid);
		}

		// update status for onlineUids
		for (String uid : onlineUidSet) {
			Long oldValue = uidOnlineStatusMap.get(uid);
			if (oldValue == null) {
				// the user went online
				changedUidSet.add(uid);
				wentOnlineUidSet.add(uid);
			}
			// set lastOnline to now
			uidOnlineStatusMap.put(uid, now);
		}

		Intent intent;
		if (!changedUidSet.isEmpty()) {
			// build the local broadcast intent
			String[] changedUids = changedUidSet.toArray(new String[changedUidSet.size()]);
			String[] wentOnlineUids = wentOnlineUidSet.toArray(new String[wentOnlineUidSet.size()]);
			intent = Task.createLocalBroadcast("online_status_updated").putExtra("changed", changedUids).putExtra("wentOnline", wentOnlineUids);
		} else {
			intent = null;
		}
		return intent;
	}

	/**
	 * @param currentPid the new current poll id, may be null
	 * @return the previous current poll id
	 */
	public String setCurrentPid(String currentPid) {
		// The swap is atomic, so concurrent callers each get a distinct previous value.
		return this.currentPid.getAndSet(currentPid);
	}

	/**
	 * @return the current poll id, may be null
	 */
	public String getCurrentPid() {
		return currentPid.get();
	}
}
