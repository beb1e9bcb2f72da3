/*
 * Builds on the contact list so the user can pick contacts and groups to invite into one poll.
 * setPollRecord loads the poll's participants from Cache into a uid map, and setContactListItems
 * uses that map to hide current participants, dim earlier-removed ones and put an invite-via item
 * first. Clicks on users and groups go through two listeners that hold the selected uids and gids,
 * and every selection change refreshes the header, which swaps between the title and a count with
 * invite buttons. Inviting expands groups to member uids, queues one CreateParticipantTask per
 * cached user and goes back.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.invitation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListFragmentListener;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.ContactListItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.InviteViaItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserGroupRecordItemListener;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItem;
import com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist.UserRecordItemListener;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.CreateParticipantTask;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdateContactTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.Dialogs;
import com.obtenor.online.apps.inc.vobeapp.view.SearchEditBox;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.TextWatcherAdapter;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class InvitationListFragment extends ContactListFragment {

    private View header;
    private View searchButton;
    private SearchEditBox searchEditBox;
    /**
     * True while the search box stands in place of the header; onBackPressed, inviteUsers and
     * onSelectionChanged all check it.
     */
    private boolean searching;

    private View toolbar;

    private TextView title;

    private TextView selectionCount;

    private View inviteButton;
    private TextView inviteTextViewButton;

    private PollRecord pollRecord;

    /**
     * Null until setPollRecord runs, and setContactListItems skips participant filtering while it
     * is null.
     */
    private List<ParticipantRecord> participantRecords;
    /**
     * Keyed by uid from participantRecords, leaving out records without a uid, and rebuilt on each
     * setPollRecord call.
     */
    private Map<String, ParticipantRecord> uidParticipantRecordMap = new HashMap<String, ParticipantRecord>();

    private View contentView;

    private UserRecordItemListener userRecordItemListener;
    private UserGroupRecordItemListener userGroupRecordItemListener;
    private ContactListFragmentListener contactListFragmentListener;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_create_vobe_invitation_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        ViewUtils.findViewById(contentView, R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        searchButton = ViewUtils.findViewById(contentView, R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        toolbar = ViewUtils.findViewById(contentView, R.id.toolbar);
        header = ViewUtils.findViewById(contentView, R.id.header);

        searchEditBox = (SearchEditBox) ViewUtils.findViewById(contentView, R.id.search_edit_box);
        searchEditBox.setVisibility(View.GONE);
        // Every edit filters the list through searchContactList, so clearing the box passes an
        // empty term on as well.
        searchEditBox.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String searchTerm = s.toString();
                searchContactList(searchTerm);
            }
        });

        title = (TextView) ViewUtils.findViewById(contentView, R.id.title);

        selectionCount = (TextView) ViewUtils.findViewById(contentView, R.id.selection_count);

        inviteButton = ViewUtils.findViewById(contentView, R.id.invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteUsers("invite");
            }
        });

        inviteTextViewButton = (TextView) ViewUtils.findViewById(contentView, R.id.invite_text_view);
        inviteTextViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteUsers("invite_text_view");
            }
        });

        // This runs here because setPollRecord may have been called before the view existed, when
        // updateUI did nothing; updateUI needs both contentView and pollRecord.
        updateUI();

        userRecordItemListener = new UserRecordItemListener(getActivity()) {
            @Override
            public void onClick(final UserRecordItem userRecordItem, Action action) {
                // Selecting someone already in the participant map asks for confirmation first,
                // which covers participants removed earlier, since they stay in the list;
                // deselecting skips both checks and toggles at once.
                if (!userRecordItem.isSelected() && uidParticipantRecordMap.containsKey(userRecordItem.getUid())) {
                    Resources resources = InvitationListFragment.this.getResources();
                    new Dialogs(InvitationListFragment.this.getActivity()).showOkCancelDialog(resources.getString(R.string.ll_text_addSameInvitationText,
                            userRecordItem.getUserName()), new Dialogs.OkCancelListener() {
                        @Override
                        public void onOk() {
                            toggleSelection(userRecordItem);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else if (!userRecordItem.isSelected() &&
                    UserType.valueOfType(userRecordItem.getUserRecord().getType()) == UserType.BLACKLIST) {
                    // Selecting a blacklisted user asks to add them as a contact, and on OK an
                    // UpdateContactTask setting the type to FRIEND is queued before the item is
                    // selected.
                    new Dialogs(InvitationListFragment.this.getActivity()).showOkCancelDialog(InvitationListFragment.this.getString(R.string.cma_text_addContactConfirmationText,
                        userRecordItem.getUserName()), new Dialogs.OkCancelListener() {
                        @Override
                        public void onOk() {
                            TaskQueueManager.getInstance().addToQueue(new UpdateContactTask(InvitationListFragment.this.getActivity(),
                                    userRecordItem.getUid(), UserType.FRIEND));
                            toggleSelection(userRecordItem);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    toggleSelection(userRecordItem);
                }
            }

            // Keeps the listener's selected-uid set in step with the item's new state, then
            // refreshes the header; both dialogs' onOk paths end here too.
            private void toggleSelection(UserRecordItem userRecordItem) {
                userRecordItem.setSelected(!userRecordItem.isSelected(), true);
                if (userRecordItem.isSelected()) {
                    getSelectedUids().add(userRecordItem.getUid());
                } else {
                    getSelectedUids().remove(userRecordItem.getUid());
                }
                InvitationListFragment.this.onSelectionChanged();
            }

            @Override
            protected void onSelectionChanged(Set<String> selectedUids) {
                // Changes the base listener reports also reach the fragment's own
                // onSelectionChanged, so the header stays current.
                InvitationListFragment.this.onSelectionChanged();
            }
        };

        setUserRecordItemListener(userRecordItemListener);

        userGroupRecordItemListener = new UserGroupRecordItemListener(getActivity()) {
            @Override
            public void onClick(final UserGroupRecordItem userGroupRecordItem, Action action) {
                // Group clicks go straight to the base listener's onSelected, without the
                // participant and blacklist checks that users get.
                onSelected(userGroupRecordItem);
            }

            @Override
            protected void onSelectionChanged(Set<String> selectedGids) {
                InvitationListFragment.this.onSelectionChanged();
            }
        };

        setUserGroupRecordItemListener(userGroupRecordItemListener);

        // One composite listener carries both item listeners, and clearSelection works through it,
        // so it does nothing before this point.
        contactListFragmentListener = new ContactListFragmentListener(userRecordItemListener, userGroupRecordItemListener);
        setListener(contactListFragmentListener);

        return contentView;
    }

    /**
     * The referrer string tells analytics which of the two invite buttons was pressed. The count
     * logged is the number of users resolved from the cache, not the number of selected items.
     * pollRecord must already be set, because each task takes its pid.
     */
    private void inviteUsers(String referrer) {
        List<UserRecord> userRecords = getSelectedUserRecords();
        GoogleAnalytics.trackButtonPress(referrer, userRecords.size());
        for (UserRecord userRecord : userRecords) {
            CreateParticipantTask task = new CreateParticipantTask(getActivity(), pollRecord.getPid(),
                    userRecord.getUid(), userRecord.getName());
            TaskQueueManager.getInstance().addToQueue(task);
        }
        // Search is closed before the activity's back handling runs.
        if (searching) {
            hideSearch();
        }
        getActivity().onBackPressed();
    }

    private void onSelectionChanged() {
        if (searching) {
            // While searching, each pick clears the search term.
            searchEditBox.setSearchTerm("");
        }
        updateHeader();
    }

    private void showSearch() {
        AnimatorUtils.crossfade(header, searchEditBox);
        searchEditBox.showSearch();
        searching = true;
    }

    private void hideSearch() {
        // The term is cleared before closing, and the header is refreshed once it has been
        // crossfaded back.
        searchEditBox.setSearchTerm("");
        searchEditBox.closeSearch();
        AnimatorUtils.crossfade(searchEditBox, header);
        updateHeader();
        searching = false;
    }

    private void updateHeader() {
        // Groups count as single items, so 2 users plus one 5-member group show 3 here, though up
        // to 7 people may be invited.
        int selectedItemCount = selectedItemCount();
        if (selectedItemCount == 0) {
            // The isShown guards run the colour animation and crossfade only when switching
            // between zero and non-zero selections, not on every change.
            if (!title.isShown()) {
                ObjectAnimator anim = ObjectAnimator.ofInt(toolbar, "backgroundColor",
                        getResources().getColor(R.color.white),
                        Color.TRANSPARENT);
                // ArgbEvaluator interpolates each colour channel on its own; the default integer
                // evaluator would blend the packed value and pass through unrelated colours.
                anim.setEvaluator(new ArgbEvaluator());
                anim.start();
                AnimatorUtils.crossfade(new View[]{selectionCount, inviteButton, inviteTextViewButton},
                        new View[]{title}, false);
            }
        } else {
            // The count and the plural button label are refreshed on every non-zero change, even
            // when no switch is needed.
            selectionCount.setText(Integer.toString(selectedItemCount));
            inviteTextViewButton.setText(getResources().getQuantityString(R.plurals.ll_button_inviteUsersToPoll,
                    selectedItemCount, selectedItemCount));
            if (!selectionCount.isShown()) {
                ObjectAnimator anim = ObjectAnimator.ofInt(toolbar, "backgroundColor",
                        getResources().getColor(R.color.white));
                anim.setEvaluator(new ArgbEvaluator());
                anim.start();
                AnimatorUtils.crossfade(new View[]{title},
                        new View[]{selectionCount, inviteButton, inviteTextViewButton}, false);
            }
        }
    }

    public void setPollRecord(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
        // The participants come from Cache for this poll's pid, so the map reflects the cache only
        // as it was at this call.
        participantRecords = Cache.getInstance().getParticipantsOfPoll(pollRecord.getPid());

        uidParticipantRecordMap.clear();
        for (ParticipantRecord participantRecord : participantRecords) {
            if (participantRecord.getUid() != null) {
                uidParticipantRecordMap.put(participantRecord.getUid(), participantRecord);
            }
        }

        // Picks made for a previous poll are dropped, and this does nothing if onCreateView has
        // not yet built the listeners.
        clearSelection();
        updateUI();
    }

    private void updateUI() {
        if (contentView != null && pollRecord != null) {

            contentView.setBackgroundResource(R.drawable.ll_bg_create_poll);
            // Drawable alpha runs from 0 to 255, so 191 is about 75 percent opacity.
            contentView.getBackground().setAlpha(191);

            ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(pollRecord);
            // The invite button takes its colour from the poll's colour schema.
            inviteTextViewButton.setBackgroundColor(colorSchema.getBubblesColorWithAlpha());
        }
    }

    /**
     * Returns false when the press only closed search, and true when nothing here handled it.
     */
    public boolean onBackPressed() {
        if (searching) {
            hideSearch();
            return false;
        }
        return true;
    }

    @Override
    protected void setContactListItems(List<ContactListItem> data) {
        if (participantRecords != null) {
            for (ListIterator<ContactListItem> it = data.listIterator(); it.hasNext(); ) {
                ContactListItem contactListItem = it.next();
                if (contactListItem instanceof UserRecordItem) {
                    UserRecordItem userRecordItem = (UserRecordItem) contactListItem;
                    ParticipantRecord participantRecord = uidParticipantRecordMap.get(userRecordItem.getUid());
                    if (participantRecord != null) {
                        // A null delete time means the contact is still a participant, so it is
                        // hidden; a set delete time keeps it visible, at half alpha and with the
                        // invited overlay.
                        if (participantRecord.getDeletetime() == null) {
                            it.remove();
                        } else { // participant was removed from the poll earlier
                            userRecordItem.setUserImageOverlayResId(R.drawable.ll_overlay_invited);
                            userRecordItem.setUserImageAlpha(0.5f);
                        }
                    }
                }
            }
        }

        // The invite-via item goes first only when it is not already there, so calling this again
        // on the same list adds no second one.
        if (data.isEmpty() || !(data.get(0) instanceof InviteViaItem)) {
            data.add(0, new InviteViaItem(pollRecord));
        }

        super.setContactListItems(data);
    }

    private void clearSelection() {
        // This is null before onCreateView, while setPollRecord may be called earlier.
        if (contactListFragmentListener != null) {
            contactListFragmentListener.clearSelection();
        }
    }

    private int selectedItemCount() {
        int count = 0;
        // Either listener may be null before onCreateView, and then it adds nothing to the count.
        if (userRecordItemListener != null) {
            count += userRecordItemListener.getSelectedUids().size();
        }
        if (userGroupRecordItemListener != null) {
            count += userGroupRecordItemListener.getSelectedGids().size();
        }
        return count;
    }

    private Set<String> selectedUids() {
        // The HashSet merges duplicates, so a user picked directly and also found in a selected
        // group, or in two selected groups, appears once.
        Set<String> selectedUids = new HashSet<String>();
        if (userRecordItemListener != null) {
            selectedUids.addAll(userRecordItemListener.getSelectedUids());
        }
        if (userGroupRecordItemListener != null) {
            UserGroupCache userGroupCache = UserGroupCache.getInstance();
            for (String gid : userGroupRecordItemListener.getSelectedGids()) {
                selectedUids.addAll(userGroupCache.getAllMemberUidsOfGroup(gid));
            }
        }
        return selectedUids;
    }

    private List<UserRecord> getSelectedUserRecords() {
        Set<String> selectedUids = selectedUids();
        List<UserRecord> userRecords = new ArrayList<UserRecord>(selectedUids.size());
        Cache cache = Cache.getInstance();
        // Uids missing from the cache are dropped, so the result can be shorter than the uid set.
        for (String uid : selectedUids) {
            UserRecord userRecord = cache.getUser(uid);
            if (userRecord != null) {
                userRecords.add(userRecord);
            }
        }
        return userRecords;
    }
}
