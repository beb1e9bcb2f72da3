/*
 * Builds the contact list on a background thread for the Loader framework. prefetchData reads
 * groups and users from the caches and contacts from the device's address book, and
 * loadInBackground turns them into sorted items in a fixed order: an optional Facebook connect
 * row, then groups, friends, met users and address-book contacts. The result is kept in data so
 * onStartLoading can hand it out again. A local broadcast receiver registered there marks the
 * content changed on user or group updates, which reloads the list. onReset drops the kept data
 * and unregisters the receiver.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.obtenor.online.apps.inc.vobeapp.ContactManager;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.AddressBookContact;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserGroupRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AddressBookContactsLoader;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListLoader extends AsyncTaskLoader<List<ContactListItem>> {
    private static final Logger LOGGER = Logger.getLogger(ContactListLoader.class);

    /**
     * Only gives each loader instance a distinct number for its log lines.
     */
    private static int ID_COUNTER = 0;
    private final int id = ID_COUNTER++;

    /**
     * Used only to show and hide progress on its activity's UI thread.
     */
    private BaseFragment fragment;
    /**
     * Last delivered result, handed out again in onStartLoading. Null means nothing is loaded yet,
     * which forces a load.
     */
    private List<ContactListItem> data;
    private BroadcastReceiver localBroadcastReceiver;

    // items to prefetch on background thread
    private Collection<UserGroupRecord> userGroupRecords;
    /**
     * Written on the loader thread by prefetchData and set to null on the main thread by onReset.
     */
    private List<UserRecord> userRecords;
    private List<AddressBookContact> addressBookContacts;

    public ContactListLoader(Context context, BaseFragment fragment) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public List<ContactListItem> loadInBackground() {
        // Progress is shown before the slow prefetch and hidden on both return paths below.
        showProgress();
        prefetchData();

        // Work on local references, onReset may release the fields on the main thread meanwhile.
        Collection<UserGroupRecord> userGroupRecords = this.userGroupRecords;
        List<UserRecord> userRecords = this.userRecords;
        List<AddressBookContact> addressBookContacts = this.addressBookContacts;
        if (userGroupRecords == null || userRecords == null || addressBookContacts == null) {
            hideProgress();
            return null; // the loader was reset while loading, the result is discarded anyway
        }

        ContactManager contactManager = ContactManager.getInstance();

        //---------------
        // UserGroupRecordItems
        // sorted
        //---------------

        ArrayList<UserGroupRecordItem> userGroupRecordItems = new ArrayList<>(userGroupRecords.size());
        for (UserGroupRecord userGroupRecord : userGroupRecords) {
            userGroupRecordItems.add(new UserGroupRecordItem(userGroupRecord));
        }
        // Groups sort with plain String.compareTo, which is case-sensitive by UTF-16 code unit,
        // while users sort with VobeTextUtils.compare.
        Collections.sort(userGroupRecordItems, new Comparator<UserGroupRecordItem>() {
            @Override
            public int compare(UserGroupRecordItem lhs, UserGroupRecordItem rhs) {
                return lhs.getGroupName().compareTo(rhs.getGroupName());
            }
        });

        //---------------
        // UserRecordItems
        // separated into friends + met
        // sorted
        //---------------

        List<UserRecordItem> friendUserRecordItems = new ArrayList<>(userRecords.size());
        List<UserRecordItem> metUserRecordItems = new ArrayList<>();
        for (UserRecord userRecord : userRecords) {
            // Deleted users are left out of both the friends and the met lists.
            if (userRecord.isDeleted()) {
                continue;
            }

            // Stays null unless the user is matched to a device contact, in which case
            // ContactManager supplies that contact's name.
            String displayName = null;
            if (userRecord.getMatchedContactId() != null) {
                displayName = contactManager.getDisplayName(userRecord.getMatchedContactId(), getContext());
            }

            UserType userType = UserType.valueOfType(userRecord.getType());
            // Only FRIEND and MET users get rows; every other type is skipped.
            switch (userType) {
                case FRIEND:
                    // The seenInPoll flag is computed once per user here, at load time.
                    friendUserRecordItems.add(new UserRecordItem(userRecord, displayName, PollUtils.seenInPoll(userRecord.getUid())));
                    break;
                case MET:
                    metUserRecordItems.add(new UserRecordItem(userRecord, displayName, PollUtils.seenInPoll(userRecord.getUid())));
                    break;
            }
        }
        Collections.sort(friendUserRecordItems, new Comparator<UserRecordItem>() {
            @Override
            public int compare(UserRecordItem lhs, UserRecordItem rhs) {
                return VobeTextUtils.compare(lhs.getUserName(), rhs.getUserName());
            }
        });
        Collections.sort(metUserRecordItems, new Comparator<UserRecordItem>() {
            @Override
            public int compare(UserRecordItem lhs, UserRecordItem rhs) {
                return VobeTextUtils.compare(lhs.getUserName(), rhs.getUserName());
            }
        });

        //---------------
        // AddressBookContactItems
        // sorted
        //---------------

        List<AddressBookContactItem> addressBookContactItems = new ArrayList<>(addressBookContacts.size());
        for (AddressBookContact addressBookContact : addressBookContacts) {
            addressBookContactItems.add(new AddressBookContactItem(addressBookContact));
        }
        // Address-book contacts also sort with case-sensitive String.compareTo.
        Collections.sort(addressBookContactItems, new Comparator<AddressBookContactItem>() {
            @Override
            public int compare(AddressBookContactItem lhs, AddressBookContactItem rhs) {
                return lhs.getUserName().compareTo(rhs.getUserName());
            }
        });

        //---------------
        // add results
        //---------------

        List<ContactListItem> contactListItems = new ArrayList<>(friendUserRecordItems.size());
        // The connect row appears when the user has no Facebook link at all, or is a Facebook user
        // whose current token lacks the user_friends permission. A Facebook user with no current
        // token gets no row.
        boolean notFacebookConnectedMobileUser = !Settings.getInstance().isFacebookUser() && Settings.getInstance().getFbUid() == null;
        boolean facebookConnectedMobileUserWithoutPermission = Settings.getInstance().isFacebookUser() && AccessToken.getCurrentAccessToken() != null
                && !AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends");

        if (notFacebookConnectedMobileUser || facebookConnectedMobileUserWithoutPermission) {
            // The same shared instance from ContactListFragment is added on every load.
            contactListItems.add(ContactListFragment.startFbFriendsConnectItem);
        }
        if (!userGroupRecordItems.isEmpty()) {
            contactListItems.addAll(userGroupRecordItems);
        }
        if (!friendUserRecordItems.isEmpty()) {
            contactListItems.addAll(friendUserRecordItems);
        }
        if (!metUserRecordItems.isEmpty()) {
            contactListItems.addAll(metUserRecordItems);
        }
        if (!addressBookContactItems.isEmpty()) {
            contactListItems.addAll(addressBookContactItems);
        }

        hideProgress();
        return contactListItems;
    }

    /**
     * Posts to the fragment's activity UI thread. If the fragment has no activity, nothing
     * happens.
     */
    private void hideProgress() {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.hideProgress();
                }
            });
        }
    }

    private void showProgress() {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.showProgress();
                }
            });
        }
    }

    /**
     * Runs on the loader thread. Only the address-book load is timed, and the log reads the local
     * groups rather than the field, which onReset may clear meanwhile.
     */
    private void prefetchData() {
        Collection<UserGroupRecord> groups = UserGroupCache.getInstance().getAllUserGroups();
        userGroupRecords = groups;
        userRecords = Cache.getInstance().getAllUsers();

        long time = System.currentTimeMillis();
        addressBookContacts = new AddressBookContactsLoader(getContext()).load();
        time = System.currentTimeMillis() - time;
        LOGGER.i(id + ": prefetching data took " + time + " msecs, found " + groups.size() + " user groups");
    }

    @Override
    public void deliverResult(List<ContactListItem> contactListItems) { // Called when there is new data to deliver to the client
        // After a reset the result is dropped. While stopped it is kept in data but only delivered
        // on the next onStartLoading.
        if (!isReset()) {
            data = contactListItems;
            if (isStarted()) { // If the Loader is in a started state, deliver the results to the client.
                super.deliverResult(contactListItems); // The superclass method does this
            }
        }
    }

    @Override
    protected void onStartLoading() { // Called when the Loader has been asked to deliver its results
        LOGGER.i(id + ": onStartLoading");

        if (data != null) { // Deliver any previously loaded data immediately if possible
            deliverResult(data);
        }

        // Register for content update
        if (localBroadcastReceiver == null) {
            LOGGER.i(id + ": registering local broadcast receiver");
            // The null check keeps repeated starts from registering a second receiver; onReset
            // sets the field back to null.
            localBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    if (!isReset()) {
                        String message = intent.getStringExtra("message");
                        // A switch on a String throws NullPointerException when the intent carries
                        // no "message" extra; other message values are ignored.
                        switch (message) {
                            case "user_updated":
                            case "user_group_updated":
                                LOGGER.i(id + ": onLocalBroadcastReceived: message=" + message);
                                // When the loader is started this reloads at once; otherwise it
                                // sets the flag that takeContentChanged reads in onStartLoading.
                                onContentChanged();
                                break;
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(localBroadcastReceiver, new IntentFilter("localBroadcast"));
        }

        // Has something interesting in the configuration changed since we last loaded
        // or no data is present
        if (takeContentChanged() || data == null) {
            forceLoad(); // Start an asynchronous load from the backend
        }
    }

    @Override
    protected void onStopLoading() { // Called when the Loader is in a stopped state
        LOGGER.i(id + ": onStopLoading");
        // Cancels only a load in progress; data and the receiver stay until onReset.
        cancelLoad(); // Tell the Loader to stop its current operation
    }

    @Override
    protected void onReset() { // Called when the Loader is being reset, resetting loader state (release all resources)
        LOGGER.i(id + ": onReset");
        super.onReset();
        // Stopping after the superclass reset cancels any load still running, whose result
        // deliverResult then drops because isReset is true.
        onStopLoading(); // Ensure the loader is stopped

        // The prefetch fields are cleared only when data was set. loadInBackground copies them to
        // locals and returns null if any of them is null.
        if (data != null) { // dereference the data -> release all resources
            data = null;
            userGroupRecords = null;
            userRecords = null;
            addressBookContacts = null;
        }

        // Unregister for content updates
        if (localBroadcastReceiver != null) {
            LOGGER.i("unregistering local broadcast receiver");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localBroadcastReceiver);
            localBroadcastReceiver = null;
        }
    }
}
