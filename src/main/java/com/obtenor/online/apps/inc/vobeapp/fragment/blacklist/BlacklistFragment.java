/*
 * Lists users with a search bar in the title area; tapping a row toggles whether that user is
 * blacklisted. A loader fills the list: onResume and hideSearch restart it with no arguments, and
 * each text change restarts it with a "searchTerm" argument. All restarts use loader id 0, so the
 * newest request replaces the one before it. When loading finishes, each item gets the toggle
 * listener before the adapter receives the list. A tap flips the user's type between BLACKLIST and
 * MET, redraws that row and queues an UpdateContactTask with the new type.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.blacklist;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.MainActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateContactTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.ImeUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.List;

public class BlacklistFragment extends BaseFragment
{
    private final static Logger LOGGER = Logger.getLogger(BlacklistFragment.class);

    private BlacklistItemAdapter blacklistItemAdapter;
    /**
     * Created in onCreateView and reused for every restart; the lifecycle creates the view before
     * onResume uses it.
     */
    private LoaderManager.LoaderCallbacks<List<BlacklistItem>> loaderCallbacks;

    private View title;
    private ImageButton closeButton;
    private ImageView searchView;
    private EditText searchEditText;
    private View searchEditBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_blacklist, container, false);

        RecyclerView blacklist = ViewUtils.findViewById(contentView, R.id.blacklist);
        blacklist.setHasFixedSize(true);
        // A one-column grid lays its rows out like a vertical list.
        GridLayoutManager profilePicturesLayoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        blacklist.setLayoutManager(profilePicturesLayoutManager);

        blacklistItemAdapter = new BlacklistItemAdapter();
        blacklist.setAdapter(blacklistItemAdapter);


        title = ViewUtils.findViewById(contentView, R.id.top_left_title);
        closeButton = ViewUtils.findViewById(contentView, R.id.top_left_back);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While searching, back closes the search and restores the full list instead of
                // leaving the screen.
                if (isSearching())
                {
                    hideSearch();
                }
                else
                {
                    getActivity().finish();
                    // Called right after finish so that the exit uses the slide-left animations.
                    getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            }
        });
        ViewUtils.findViewById(contentView, R.id.top_search).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSearch();
            }
        });

        initSearch(contentView);

        loaderCallbacks = new LoaderManager.LoaderCallbacks<List<BlacklistItem>>()
        {
            @Override
            public Loader<List<BlacklistItem>> onCreateLoader(int i, Bundle bundle)
            {
                // The bundle is null for the unfiltered list, or carries "searchTerm" when it
                // comes from searchBlacklist.
                return new BlacklistLoader(getActivity(), bundle);
            }

            @Override
            public void onLoadFinished(Loader<List<BlacklistItem>> listLoader, List<BlacklistItem> blacklistItems)
            {
                // Each new item gets the listener before the adapter sees it, so taps work on
                // every freshly loaded row.
                for (BlacklistItem blacklistItem : blacklistItems)
                {
                    blacklistItem.setListener(listener);
                }

                // The adapter's whole list is replaced and every row is redrawn.
                blacklistItemAdapter.setBlacklistItems(blacklistItems);
            }

            @Override
            public void onLoaderReset(Loader<List<BlacklistItem>> listLoader)
            {
            }
        };

        return contentView;
    }

    @Override
    public void onResume()
    {
        LOGGER.i("onResume");

        super.onResume();

        // When the host is MainActivity, its toolbar is hidden so that only this layout's own
        // title row shows.
        if (getActivity() instanceof MainActivity)
        {
            ViewUtils.findViewById(getActivity(), R.id.toolbar).setVisibility(View.GONE);
        }

        // Reloads with no arguments on every resume, which drops any search filter even if the
        // search box is still open.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    private void initSearch(View contentView)
    {
        searchView = ViewUtils.findViewById(contentView, R.id.top_search);
        searchEditBox = ViewUtils.findViewById(contentView, R.id.top_search_edit);
        searchEditText = ViewUtils.findViewById(contentView, R.id.search_edit_text);

        searchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GoogleAnalytics.trackButtonPress("invitation_search");
                showSearch();
            }
        });

        searchEditText.addTextChangedListener(new TextWatcherAdapter()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit restarts the loader with the current text, including the clearing
                // done by showSearch and by the close button.
                searchBlacklist(editable.toString());
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean handled;

                // Unspecified and search actions only hide the keyboard, because the query already
                // ran on each edit; returning true consumes them. Any other action is left to
                // default handling.
                switch (actionId)
                {
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_SEARCH:
                    {
                        handled = true;

                        ViewUtils.hideSoftKeyboard(getActivity());
                    }
                    break;
                    default:
                        handled = false;
                }

                return handled;
            }
        });

        View searchCloseView = ViewUtils.findViewById(contentView, R.id.top_search_close);
        searchCloseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                GoogleAnalytics.trackButtonPress("invitation_close_search");
                // Clearing the text leaves the search box open, and the text watcher then reloads
                // with an empty term.
                searchEditText.setText("");
            }
        });
    }


    private void searchBlacklist(String searchTerm)
    {
        Bundle args = new Bundle();
        args.putString("searchTerm", searchTerm);

        // This uses the same id 0 as the other calls, so it replaces any load still running for an
        // earlier term.
        getLoaderManager().restartLoader(0, args, loaderCallbacks);
    }

    private void showSearch()
    {
        searchEditBox.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);

        title.setVisibility(View.GONE);

        // Setting the text fires the text watcher, so opening search restarts the loader with an
        // empty term.
        searchEditText.setText("");
        searchEditText.requestFocus();
        ImeUtils.setImeVisibility(searchEditText, true);
    }

    private void hideSearch()
    {
        ImeUtils.setImeVisibility(searchEditText, false);
        searchEditBox.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        title.setVisibility(View.VISIBLE);
        // Null arguments bring back the unfiltered list.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    private boolean isSearching()
    {
        // Search state comes from the edit box's visibility rather than from a field, so only
        // showSearch and hideSearch switch it.
        return (searchEditBox.getVisibility() == View.VISIBLE);
    }

    private BlacklistItem.Listener listener = new BlacklistItem.Listener()
    {
        @Override
        public void onClick(BlacklistItem item, RecyclerView.ViewHolder viewHolder)
        {
            UserRecord userRecord = item.getUserRecord();
            UserType userType = UserType.valueOfType(userRecord.getType());

            // Toggle between blacklisted and met
            switch (userType)
            {
                // Example: a BLACKLIST user becomes MET, while a MET, FRIEND or any other type
                // becomes BLACKLIST.
                case BLACKLIST:
                    userRecord.setType(UserType.MET.getType());
                    break;
                default:
                    userRecord.setType(UserType.BLACKLIST.getType());
            }

            // The record is changed in place before the row redraws, so the new state shows at
            // once without waiting for the queued update or a reload.
            blacklistItemAdapter.notifyItemChanged(viewHolder.getAdapterPosition());

            // The type is read back from the record, so the task carries the value that was just
            // set.
            TaskQueueManager.getInstance().addToQueue(new UpdateContactTask(getActivity(), userRecord.getUid(), UserType.valueOfType(userRecord.getType())));
        }
    };
}
