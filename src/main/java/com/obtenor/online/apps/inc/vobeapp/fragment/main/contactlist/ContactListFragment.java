/*
 * Shows the contact list in a RecyclerView with sticky section headers, loads its items through a
 * loader and keeps them current. onCreateView builds the views, the loader callbacks and a local
 * broadcast receiver. onResume starts loader 0, whose results go first to the optional Listener
 * and then to setContactListItems, which attaches item listeners and reapplies the search term and
 * the subclass filter. Pull to refresh queues a mobile user matching task and restarts the loader,
 * while "user_updated" broadcasts refresh one row and mark the loader content changed. Item
 * listeners are copied onto items during each load, so the setters must be called before data
 * arrives.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.obtenor.online.apps.inc.vobeapp.FeatureConfig;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.MainStickyRecyclerHeadersDecoration;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.MatchMobileUsersTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.HorizontalSwipeForRecyclerView;

import java.util.List;

public class ContactListFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(ContactListFragment.class);
    private ContactListItemAdapter contactListItemAdapter;
    /**
     * Holds the current search term under "searchTerm" so it can be reapplied after every load;
     * absent or null means no search.
     */
    private Bundle searchArgs = new Bundle();
    private HorizontalSwipeForRecyclerView horizontalSwipe;
    private AddressBookContactItem.Listener addressBookContactItemListener;
    private LoaderManager.LoaderCallbacks<List<ContactListItem>> loaderCallbacks;
    private UserGroupRecordItem.Listener userGroupRecordItemListener;
    private UserRecordItem.Listener userRecordItemListener;
    private StartFbFriendsConnectItem.Listener startFbFriendsConnectItemListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Static, and replaced with a new instance on every onCreateView; the "match_fbusers_finished"
     * broadcast removes the current instance from the adapter.
     */
    static StartFbFriendsConnectItem startFbFriendsConnectItem;

    public interface Listener {
        void onLoadFinished(List<ContactListItem> contactListItems);
    }

    private Listener listener;

    /**
     * Subclasses may return another layout, but it must still contain swipeRefreshLayout and
     * contactListView.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_contactlist;
    }

    public ContactListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(getLayoutResId(), container, false);

        startFbFriendsConnectItem = new StartFbFriendsConnectItem();

        swipeRefreshLayout = ViewUtils.findViewById(contentView, R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Queues a task to rematch mobile users and restarts loader 0 so a fresh
                // ContactListLoader runs; the spinner is stopped in onLoadFinished.
                TaskQueueManager.getInstance().addToQueue(new MatchMobileUsersTask(getActivity(), true));
                getLoaderManager().restartLoader(0, null, loaderCallbacks);
            }
        });

        RecyclerView contactListView  = ViewUtils.findViewById(contentView, R.id.contactListView);
        contactListView.setHasFixedSize(true);

        // A grid with one column lays the rows out as a vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        contactListView.setLayoutManager(layoutManager);
        contactListItemAdapter = new ContactListItemAdapter();
        contactListView.setAdapter( contactListItemAdapter);

        final StickyRecyclerHeadersDecoration headersDecoration = new MainStickyRecyclerHeadersDecoration(contactListItemAdapter);
        contactListView.addItemDecoration(headersDecoration);

        // Add an AdapterDataObserver to invalidate decoration elements' positions when the underlying data changes.
        contactListItemAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The decoration caches header positions, so they are recomputed after a full data
                // change; only onChanged is handled, not item-range notifications.
                headersDecoration.invalidateHeaders();
            }

        });

        // The list handles horizontal swipes itself only when
        // FeatureConfig.TABS_SWIPE_IN_MAIN_ACTIVITY is off; the swipe helper listens to both
        // scrolling and touches.
        if (!FeatureConfig.TABS_SWIPE_IN_MAIN_ACTIVITY) {
            horizontalSwipe = new HorizontalSwipeForRecyclerView(contactListView);
            contactListView.addOnScrollListener(horizontalSwipe);
            contactListView.addOnItemTouchListener(horizontalSwipe);
        }

        addressBookContactItemListener = new AddressBookContactItem.Listener() {

            @Override
            public void onClick(AddressBookContactItem addressBookContactItem) {
                // Tapping an address book contact opens the invite dialog for that contact.
                new Dialogs(getActivity()).showInviteAddressBookContact(addressBookContactItem.getAddressBookContact(), null);
            }
        };

        loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ContactListItem>>() {
            @Override
            public Loader<List<ContactListItem>> onCreateLoader(int id, Bundle args) {
                LOGGER.i("createLoader");
                return new ContactListLoader(getActivity(), ContactListFragment.this);
            }

            @Override
            public void onLoadFinished(Loader<List<ContactListItem>> loader, List<ContactListItem> data) {
                LOGGER.i("onLoadFinished");
                // Stops the indicator started by pull to refresh or showProgress.
                swipeRefreshLayout.setRefreshing(false);

                if (listener!=null) {
                    // The listener sees the data before the adapter does;
                    // ContactListFragmentListener, for example, restores selection on the items
                    // before they are bound.
                    listener.onLoadFinished(data);
                }

                setContactListItems(data);
            }

            @Override
            public void onLoaderReset(Loader<List<ContactListItem>> loader) {
                 LOGGER.i("onLoaderReset");
            }
        };

        this.localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }
        };
        // Receives only intents with action "localBroadcast" sent through LocalBroadcastManager;
        // the "message" extra picks the case handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localBroadcastReceiver,
                new IntentFilter("localBroadcast"));

        return contentView;
    }

    private void onBroadcastReceived(Intent intent) {
        String message = intent.getStringExtra("message");

        switch (message) {
            case "user_updated":
                LOGGER.i("onLocalBroadcastReceived: message=" + message);
                String uid = intent.getStringExtra("uid");
                LOGGER.i("received MESSAGE_USER_UPDATED with uid #" + uid);
                // Refreshes the visible row at once, then asks the loader to reload so the full
                // list catches up.
                contactListItemAdapter.notifyUserChanged(uid);
                Loader<Object> loader;
                try {
                    // getLoaderManager throws when the fragment is not attached; the reload is
                    // then skipped after logging, while the row refresh above has already run.
                    loader = getLoaderManager().getLoader(0);
                } catch (Exception e) {
                    LOGGER.e("Failed to load contact list! Ignore...");
                    break;
                }
                if (loader!=null) {
                    // Makes a started loader load again and deliver through onLoadFinished.
                    loader.onContentChanged();
                }
                break;
            case "match_fbusers_finished":
                LOGGER.i("onLocalBroadcastReceived: message=" + message);
                contactListItemAdapter.removeItem(startFbFriendsConnectItem);
        }
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String message, Intent intent) {

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each view lifetime holds one
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGGER.i("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        LOGGER.i("onResume");
        super.onResume();
        // initLoader reuses an existing loader 0 and its last result, so resuming does not force a
        // reload; refresh and content changes do.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * Attaches the fragment's listeners to the new items, hands them to the adapter, and then
     * reapplies the stored search term followed by the subclass filter, if any.
     */
    protected void setContactListItems(List<ContactListItem> data) {

        // update selection listener of UserRecordItem
        // todo skip APIs or restore selection in cache
        for (ContactListItem contactListItem : data) {
            if (contactListItem instanceof UserRecordItem) {
                UserRecordItem userRecordItem = (UserRecordItem) contactListItem;
                // A listener already on a user record is kept; the listeners of the other item
                // types are overwritten on every load.
                if (userRecordItem.getListener() == null) {
                    userRecordItem.setListener(userRecordItemListener);
                }
            } else if (contactListItem instanceof AddressBookContactItem) {
                ((AddressBookContactItem) contactListItem).setListener(addressBookContactItemListener);
            }else if (contactListItem instanceof UserGroupRecordItem) {
                ((UserGroupRecordItem) contactListItem).setListener(userGroupRecordItemListener);
                LOGGER.i("setContactListItems: user group " + ((UserGroupRecordItem) contactListItem).getGroupName());
            } else if (contactListItem instanceof StartFbFriendsConnectItem) {
                ((StartFbFriendsConnectItem) contactListItem).setListener(startFbFriendsConnectItemListener);
            }
        }

        contactListItemAdapter.setContactListItems(data);
        contactListItemAdapter.filter(searchArgs.getString("searchTerm", null));
        ContactListItemAdapter.Filter filter = getFilter();
        if (filter!=null) {
            this.contactListItemAdapter.applyFilter(filter);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The base class adds no extra filter; subclasses override this to narrow the list after the
     * search term.
     */
    public ContactListItemAdapter.Filter getFilter() {
        return null;
    }

    public void setUserGroupRecordItemListener(UserGroupRecordItem.Listener userGroupRecordItemListener) {
        this.userGroupRecordItemListener = userGroupRecordItemListener;
    }

    public void setUserRecordItemListener(UserRecordItem.Listener userRecordItemListener) {
        this.userRecordItemListener = userRecordItemListener;
    }

    /**
     * An empty term is treated as null, so "" and null count as the same search, and the adapter
     * is filtered only when the term actually changes.
     */
    public void searchContactList(String searchTerm) {

        if (TextUtils.isEmpty(searchTerm)) {
            searchTerm = null;
        }
        if (!TextUtils.equals(searchTerm, this.searchArgs.getString("searchTerm", null))) {
            this.searchArgs.putString("searchTerm", searchTerm);
            contactListItemAdapter.filter(searchTerm);
        }
    }

    public void deleteItem(ContactListItem item) {
        contactListItemAdapter.removeItem(item);
    }

    public void setStartFbFriendsConnectItemListener(StartFbFriendsConnectItem.Listener startFbFriendsConnectItemListener) {
        this.startFbFriendsConnectItemListener = startFbFriendsConnectItemListener;
    }

    /**
     * Pull to refresh is disabled while the spinner is forced on; hideProgress turns it back on.
     */
    @Override
    public void showProgress() {
        // TODO: is better that it would show widget "waiting list is loading"
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideProgress() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
    }

    public ContactListItemAdapter getItemAdapter() {
        return contactListItemAdapter;
    }
}
