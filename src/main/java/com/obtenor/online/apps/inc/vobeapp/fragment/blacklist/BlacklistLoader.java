/*
 * Loads, on a background thread, the cached users that can appear in the blacklist screen, and
 * keeps the result for redelivery. An optional search term comes from the "searchTerm" entry of
 * the arguments Bundle. loadInBackground reads every user from Cache, drops deleted records and
 * the current user's own uid, applies the search filter through contains, looks up a contact
 * display name where one is linked, and sorts by user name. deliverResult keeps the list so
 * onStartLoading can hand it back at once and reload only when content changed or nothing is held
 * yet; onReset drops it.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.blacklist;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.ContactManager;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlacklistLoader extends AsyncTaskLoader<List<BlacklistItem>> {
    private static final Logger LOGGER = Logger.getLogger(BlacklistLoader.class);
    /**
     * Last delivered list; null means nothing has been loaded since creation or the last reset.
     */
    private List<BlacklistItem> data;
    private String searchTerm;

    public BlacklistLoader(Context context, Bundle args) {
        super(context);
        this.searchTerm = args != null ? args.getString("searchTerm", null) : null;
    }

    /**
     * Returns true as soon as any non-empty term is a prefix of any lowercased token of the name,
     * e.g. name "Anna Maria" with terms ["mar"] gives tokens "Anna" and "Maria", and "maria"
     * starts with "mar". Terms must already be trimmed and lowercased, which loadInBackground does
     * before calling this.
     */
    private boolean contains(String contactName, String[] searchTerms) {
        boolean matched = false;
        boolean finished = false;
        String[] nameTokens;

        for (String term : searchTerms) {
            // Empty terms, e.g. from leading separators in the search text, would match every
            // token, so they are skipped.
            if (term.isEmpty()) continue;

            nameTokens = VobeTextUtils.NAME_SPLIT_PATTERN.split(contactName);
            for (String token : nameTokens) {
                if (!token.isEmpty() && token.trim().toLowerCase().startsWith(term)) {
                    matched = true;
                    finished = true;
                    break;
                }
            }
            if (finished) break;
        }

        return matched;
    }

    @Override
    public List<BlacklistItem> loadInBackground() {
        final List<UserRecord> userRecords = Cache.getInstance().getAllUsers();
        final List<BlacklistItem> blacklistItems = new ArrayList<>(userRecords.size());
        String[] searchTerms = null;

        // A null or empty search term leaves searchTerms null, and then every remaining user is
        // listed unfiltered.
        if (!TextUtils.isEmpty(searchTerm)) {
            searchTerms = VobeTextUtils.NAME_SPLIT_PATTERN.split(searchTerm);

            // Terms are normalised once here so contains only has to lowercase the name tokens.
            for (int i = 0; i < searchTerms.length; i++) {
                searchTerms[i] = searchTerms[i].trim().toLowerCase();
            }
        }

        final ContactManager contactManager = ContactManager.getInstance();
        BlacklistItem blacklistItem;
        String contactDisplayName;

        for (UserRecord userRecord : userRecords) {
            if (userRecord.isDeleted()) continue;
            // The user's own record is cached too; she can't block herself.
            if (userRecord.getUid().equals(Settings.getInstance().getUid())) continue;
            // Filtering uses the record's own name, not the contact display name looked up below.
            if (searchTerms != null && !contains(userRecord.getName(), searchTerms)) continue;
            contactDisplayName = null;

            // The contact lookup runs only for users linked to a device contact; otherwise the
            // item gets a null display name.
            if (userRecord.getMatchedContactId() != null) {
                contactDisplayName = contactManager.getDisplayName(userRecord.getMatchedContactId(), getContext());
            }

            blacklistItem = new BlacklistItem(userRecord, contactDisplayName, PollUtils.seenInPoll(userRecord.getUid()));
            blacklistItems.add(blacklistItem);
        }

        // Plain String.compareTo is case-sensitive, so for example "Zoe" sorts before "anna".
        Collections.sort(blacklistItems, new Comparator<BlacklistItem>() {
            @Override public int compare(BlacklistItem lhs, BlacklistItem rhs) {
                return lhs.getUserName().compareTo(rhs.getUserName());
            }
        });

        return blacklistItems;
    }

    @Override
    public void deliverResult(List<BlacklistItem> data) {
        // The list is stored even when the loader is stopped, so the next onStartLoading can
        // deliver it without a reload.
        this.data = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (data != null) deliverResult(data);
        // takeContentChanged also clears the pending-change flag, so one content change causes
        // exactly one reload.
        if (takeContentChanged() || data == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Cancels any running load when the host stops; the stored list is kept.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Dropping the list makes the next start run a fresh load.
        if (data != null) data = null;
    }
}
