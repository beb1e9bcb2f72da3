/*
 * Keeps a most-recent-first list of favorite user ids in memory and mirrors it into Settings as
 * one comma-joined string. The list is loaded once when the singleton is created. Each change made
 * under the deque's lock writes the whole list back inside a database transaction. Because the
 * stored form is split on commas, ids must not contain commas.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Set;

/**
 * Singleton to manage favorite users list.
 */
public class FavoriteUsersManager {
    private static final Logger LOGGER = Logger.getLogger(FavoriteUsersManager.class);

    private static final FavoriteUsersManager INSTANCE = new FavoriteUsersManager();

    /**
     * The first element is the most recently added or promoted user. The deque also serves as the
     * lock for every change.
     */
    private final Deque<String> favoriteUsers;

    public static FavoriteUsersManager getInstance() {
        return INSTANCE;
    }

    private FavoriteUsersManager() {
        favoriteUsers = new LinkedList<String>();
        loadFavoriteUsers();
    }

    public void addFavoriteUser(String uid) {
        synchronized (favoriteUsers) {
            if (favoriteUsers.contains(uid)) {
                // If the user is already first, nothing changes and nothing is saved.
                if (!favoriteUsers.getFirst().equals(uid)) {
                    // move to the top
                    favoriteUsers.remove(uid);
                    favoriteUsers.addFirst(uid);
                    saveFavoriteUsers();
                }
            }
            else {
                // When full, the least recent entries are dropped before the new one goes in.
                while (favoriteUsers.size() >= 12) {
                    favoriteUsers.removeLast();
                }
                favoriteUsers.addFirst(uid);
                saveFavoriteUsers();
            }
        }
    }

    public void addNewUsers(Set<String> uids) {
        synchronized (favoriteUsers) {
            boolean changed = false;
            for (String uid : uids) {
                if (!favoriteUsers.contains(uid)) {
                    // Each new uid goes to the front, so the last unseen uid in the set's
                    // iteration order ends up first. The list is saved once after the loop, and
                    // only if something was added.
                    favoriteUsers.addFirst(uid);
                    changed = true;
                }
            }
            if (changed) {
                saveFavoriteUsers();
            }
        }
    }

    private void saveFavoriteUsers() {
        DbUtils.doInTransaction(new Runnable() {

            @Override
            public void run() {
                // Joins whatever the deque holds at the moment of saving. Callers invoke this
                // while holding the deque's lock.
                Settings.getInstance().save(Settings.SettingName.FAVORITE_USERS, TextUtils.join(",", favoriteUsers));
            }
        });
    }

    private void loadFavoriteUsers() {
        synchronized (favoriteUsers) {
            String uids = Settings.getInstance().getValue(Settings.SettingName.FAVORITE_USERS);
            // A missing setting is treated as an empty string, and TextUtils.split returns no
            // elements for it, so the list starts empty.
            Collections.addAll(favoriteUsers, TextUtils.split(uids != null ? uids : "", ","));
        }
    }
}
