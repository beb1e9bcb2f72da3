/*
 * Keeps the contact hashes counted as matched users. They are loaded once from Settings when the
 * singleton is built and written back as one comma-joined string after every change. removeUser
 * and addNewUsers both rewrite the whole list inside DbUtils.doInTransaction.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MatchedUsersManager {
	private static final MatchedUsersManager INSTANCE = new MatchedUsersManager();

	private final List<String> matchedUsers = Collections.synchronizedList(new ArrayList<String>());

	private MatchedUsersManager() {
		loadMatchedUsers();
	}

	public static MatchedUsersManager getInstance() {
		return INSTANCE;
	}

	public void removeUser(String cidh) {
		matchedUsers.remove(cidh);
		saveMatchedUsers();
	}

	public void addNewUsers(List<String> cidhs) {
		for (String cidh : cidhs) {
			// Hashes already present are skipped, so a hash repeated in the input or already in
			// the list is stored once.
			if (!matchedUsers.contains(cidh)) {
				matchedUsers.add(cidh);
			}
		}
		saveMatchedUsers();
	}

	private void saveMatchedUsers() {
		DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                String joined;
                // Iterating a synchronizedList needs a lock on the list itself, and join iterates
                // it.
                synchronized (matchedUsers) {
                    joined = TextUtils.join(",", matchedUsers);
                }
                Settings.getInstance().save(Settings.SettingName.MATCHED_USERS, joined);
            }
        });
	}

	private void loadMatchedUsers() {
		String cidhs = Settings.getInstance().getValue(Settings.SettingName.MATCHED_USERS);
		// A missing setting becomes an empty string, for which TextUtils.split returns an empty
		// array, so the list starts empty.
		Collections.addAll(matchedUsers, TextUtils.split(cidhs == null ? "" : cidhs, ","));
	}

	/**
	 * Returns the live synchronized list, not a copy.
	 */
	public Collection<String> getMatchedUsers() {
		return matchedUsers;
	}
}
