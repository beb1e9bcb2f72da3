/*
 * Feeds a RecyclerView with contact rows of several kinds and groups them under sticky section
 * headers. setContactListItems keeps the given list as the unfiltered source after stripping
 * section rows that have nothing under them. filter and applyFilter build a reduced copy from that
 * source and pass it to animateTo, while removeItem edits both the source and the displayed list.
 * A row's kind becomes its view type through its Type ordinal, which onCreateViewHolder maps back
 * to a holder factory. Header ids come from each row's kind, and onBindHeaderViewHolder turns them
 * into a titled header.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.UserGroupCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListItemAdapter extends ListItemAdapter<ContactListItem, ContactListItemViewHolder<? extends ContactListItem>>

        implements StickyRecyclerHeadersAdapter<ContactListItemViewHolder<? extends ContactListItem>> {
    /**
     * Holds the very list object passed to setContactListItems, not a copy. The clean-up there and
     * removeItem both remove from it, so the caller's list changes too.
     */
    private List<ContactListItem> unfilteredContactListItems = Collections.emptyList();
    /**
     * When false, getHeaderId returns -1 for every position.
     */
    private boolean showSectionHeaders = true;

    /**
     * Removes in place each SectionItem that is directly followed by another SectionItem, then a
     * trailing SectionItem, and hands the result to setItems. Example: [S1, S2, A, S3] becomes
     * [S2, A, S3] at i=1, the loop ends with S3 still last, and the trailing check leaves [S2, A].
     * The list must be modifiable, or remove throws UnsupportedOperationException.
     */
    public void setContactListItems(List<ContactListItem> contactListItems) {
        unfilteredContactListItems = contactListItems;

        // remove empty sections
        for (int i = 1; i < unfilteredContactListItems.size(); ) {
            if (unfilteredContactListItems.get(i) instanceof SectionItem && unfilteredContactListItems.get(i - 1) instanceof SectionItem) {
                // i is not advanced here: the current item has shifted down to i-1, so the next
                // pass compares it with its new successor.
                unfilteredContactListItems.remove(i - 1);
            } else {
                i++;
            }
        }

        // check if last item if a SectionItem (remove if needed)
        if (!unfilteredContactListItems.isEmpty() && unfilteredContactListItems.get(unfilteredContactListItems.size() - 1) instanceof SectionItem) {
            unfilteredContactListItems.remove(unfilteredContactListItems.size() - 1);
        }

        setItems(unfilteredContactListItems, false);
    }

    @Override
    public ContactListItemViewHolder<? extends ContactListItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactListItemViewHolder<?> viewHolder;
        // viewType is the ordinal produced by getItemViewType, so every Type that can appear in
        // the list needs a case here; any other value throws.
        switch (ContactListItem.Type.valueOfOrdinal(viewType)) {
            case USER_RECORD:
                viewHolder = UserRecordItem.createViewHolder(parent);
                break;
            case ADDRESS_BOOK_CONTACT:
                viewHolder = AddressBookContactItem.createViewHolder(parent);
                break;
            case SECTION:
                viewHolder = SectionItem.createViewHolder(parent);
                break;
            case INVITE_VIA:
                viewHolder = InviteViaItem.createViewHolder(parent);
                break;
            case USER_GROUP_RECORD:
                viewHolder = UserGroupRecordItem.createViewHolder(parent);
                break;
            case FBFRIENDS_CONNECT:
                viewHolder = StartFbFriendsConnectItem.createViewHolder(parent);
                break;
            default:
                throw new IllegalArgumentException("viewType " + viewType + " not supported");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ContactListItemViewHolder<? extends ContactListItem> holder, int position) {
        ContactListItem contactListItem = getItem(position);
        // Each item binds itself. The holder fits the item because getItemViewType and
        // onCreateViewHolder share the same ordinal mapping.
        contactListItem.bindViewHolder(holder);
    }

    @Override
    public void onViewRecycled(ContactListItemViewHolder<? extends ContactListItem> holder) {
        super.onViewRecycled(holder);
        // Clears the holder's item reference so a recycled holder no longer points at the last
        // item bound to it.
        holder.item = null;
    }

    @Override
    public int getItemViewType(int position) {
        ContactListItem contactListItem = getItem(position);
        return contactListItem.getType().ordinal();
    }

    /**
     * A null or empty term restores the full list. Otherwise user, address-book and group rows
     * survive only on a name match, and all other rows are kept. Example: from [S1, u1, S2, u2]
     * with only u2 matching, S1 is added, u1 is dropped, S1 is removed when S2 arrives, giving
     * [S2, u2].
     */
    public void filter(String term) {
        if (TextUtils.isEmpty(term)) {
            animateTo(unfilteredContactListItems);
        } else {
            String[] terms = VobeTextUtils.NAME_SPLIT_PATTERN.split(term);
            for (int i = 0; i < terms.length; i++) {  // normalize search terms which we only have to do once and not for each record user name
                terms[i] = terms[i].trim().toLowerCase();
            }

            List<ContactListItem> filteredContactListItems = new ArrayList<>();
            for (ContactListItem contactListItem : unfilteredContactListItems) {
                if (contactListItem instanceof UserRecordItem) {
                    String userName = ((UserRecordItem) contactListItem).getUserName();
                    if (VobeTextUtils.containsName(userName, terms)) {
                        filteredContactListItems.add(contactListItem);
                    }
                } else if (contactListItem instanceof UserGroupRecordItem) {
                    UserGroupRecordItem userGroupRecordItem = (UserGroupRecordItem) contactListItem;
                    if (VobeTextUtils.containsName(userGroupRecordItem.getGroupName(), terms)) {
                        filteredContactListItems.add(contactListItem);
                    } else {
                        // The group name did not match, so each member uid is looked up in Cache.
                        // Uids without a cached record are skipped, and the first matching member
                        // adds the group once and ends the loop.
                        Cache cache = Cache.getInstance();
                        for (String uid : UserGroupCache.getInstance().getAllMemberUidsOfGroup(userGroupRecordItem.getGid())) {
                            UserRecord userRecord = cache.getUser(uid);
                            if (userRecord != null && VobeTextUtils.containsName(userRecord.getName(), terms)) {
                                filteredContactListItems.add(contactListItem);
                                break;
                            }
                        }
                    }
                } else if (contactListItem instanceof AddressBookContactItem) {
                    String userName = ((AddressBookContactItem) contactListItem).getUserName();
                    if (VobeTextUtils.containsName(userName, terms)) {
                        filteredContactListItems.add(contactListItem);
                    }
                } else {
                    if (contactListItem instanceof SectionItem) {
                        removeEmptySectionIfNeeded(filteredContactListItems); // remove any previous section (if it is empty)
                    }
                    // Invite, connect and section rows are never dropped by the term itself; only
                    // the empty-section check removes sections.
                    filteredContactListItems.add(contactListItem);
                }
            }
            // The in-loop check only runs when a new section arrives, so a section left last with
            // nothing after it is caught here.
            removeEmptySectionIfNeeded(filteredContactListItems);
            animateTo(filteredContactListItems);
        }
    }

    /**
     * Uses the same section handling as filter, but the caller's Filter decides for every row,
     * sections included. A rejected section is simply never added.
     */
    public void applyFilter(ContactListItemAdapter.Filter filter) {
        List<ContactListItem> filteredContactListItems = new ArrayList<>();
        for (ContactListItem contactListItem : unfilteredContactListItems) {
            if (filter.apply(contactListItem)) {
                if (contactListItem instanceof SectionItem) {
                    removeEmptySectionIfNeeded(filteredContactListItems); // remove any previous section (if it is empty)
                }
                filteredContactListItems.add(contactListItem);
            }
        }
        removeEmptySectionIfNeeded(filteredContactListItems);
        animateTo(filteredContactListItems);
    }

    /**
     * Looks only at the last element and removes at most one section. That is enough here because
     * callers run it before each section is added, so two sections never end up next to each
     * other.
     */
    private void removeEmptySectionIfNeeded(List<ContactListItem> filteredContactListItems) {
        if (!filteredContactListItems.isEmpty() && filteredContactListItems.get(filteredContactListItems.size() - 1) instanceof SectionItem) {
            filteredContactListItems.remove(filteredContactListItems.size() - 1);
        }
    }

    public void removeItem(ContactListItem contactListItemToRemove) {
        // The list may have been loaded again since the item was taken from it (a dialog was open
        // meanwhile). The group's row is then a new item of the same group.
        for (ContactListItem contactListItem : unfilteredContactListItems) {
            if (contactListItemToRemove instanceof UserGroupRecordItem && contactListItem instanceof UserGroupRecordItem
                    && TextUtils.equals(((UserGroupRecordItem) contactListItem).getGid(), ((UserGroupRecordItem) contactListItemToRemove).getGid())) {
                // Later matches overwrite earlier ones, so the last row with the same gid is the
                // one removed.
                contactListItemToRemove = contactListItem;
            }
        }
        // Removal from the source uses equals; the displayed position is looked up separately
        // because a filtered list may hold the row at another index.
        unfilteredContactListItems.remove(contactListItemToRemove);
        int position = indexOf(contactListItemToRemove);
        removeItem(position);

        // remove the section header in case it is empty now
        if (position > 0 && getItem(position - 1) instanceof SectionItem && position < getItemCount() && getItem(position) instanceof SectionItem) {
            // After the removal, position points at the row that followed. A section on each side
            // means the upper section lost its only row. Example: [S1, g, S2] minus g at 1 gives
            // [S1, S2], so S1 at 0 goes.
            removeItem(position - 1);
        }
    }

    @Override
    public long getHeaderId(int pos) { // sections
        // Ids are 0 friends, 1 met, 2 groups and 3 address book. Any other row kind gets -1, and
        // so does every row while headers are off.
        int sectionId = -1;
        if (showSectionHeaders) {
            ContactListItem contactListItem = getItem(pos);

            if (contactListItem instanceof UserRecordItem) {
                UserType userType = UserType.valueOfType(((UserRecordItem) contactListItem).getUserRecord().getType());
                // Every user type other than MET falls into section 0, the friends section.
                sectionId = userType == UserType.MET ? 1 : 0;
            } else if (contactListItem instanceof UserGroupRecordItem) {
                sectionId = 2;
            } else if (contactListItem instanceof AddressBookContactItem) {
                sectionId = 3;
            }
        }
        return sectionId;
    }

    @Override
    public ContactListItemViewHolder<? extends ContactListItem> onCreateHeaderViewHolder(ViewGroup parent, long headerId) {
        // Every header uses the SectionItem layout, whatever headerId is.
        return SectionItem.createViewHolder(parent);
    }

    @Override
    public void onBindHeaderViewHolder(ContactListItemViewHolder<? extends ContactListItem> viewholder, int pos) {
        ContactListItem contactListItem = getItem(pos);
        Resources resources = viewholder.itemView.getResources();
        // The cast loses nothing since ids range from -1 to 3. For -1 no case matches and both
        // texts stay empty.
        int sectionId = (int) getHeaderId(pos);
        String sectionText = "";
        String sectionIdText = "";
        switch (sectionId) {
            case 0:
                sectionText = resources.getString(R.string.contacts_section_friends);
                // The initial letter is shown only when the row above is of the same item class.
                // Example: friends Anna and Ben at 3 and 4 after a group at 2 give no letter at 3
                // and "B" at 4.
                if (pos > 0 && getItem(pos - 1) instanceof UserRecordItem) {
                    sectionIdText = ((UserRecordItem) contactListItem).getUserName().substring(0, 1).toUpperCase();
                }
                break;
            case 1:
                sectionText = resources.getString(R.string.contacts_section_met);
                if (pos > 0 && getItem(pos - 1) instanceof UserRecordItem) {
                    sectionIdText = ((UserRecordItem) contactListItem).getUserName().substring(0, 1).toUpperCase();
                }
                break;
            case 2:
                sectionText = resources.getString(R.string.contacts_section_groups);
                if (pos > 0 && getItem(pos - 1) instanceof UserGroupRecordItem) {
                    sectionIdText = ((UserGroupRecordItem) contactListItem).getGroupName().substring(0, 1).toUpperCase();
                }
                break;
            case 3:
                sectionText = resources.getString(R.string.contacts_section_addressbook);
                if (pos > 0 && getItem(pos - 1) instanceof AddressBookContactItem) {
                    sectionIdText = ((AddressBookContactItem) contactListItem).getUserName().substring(0, 1).toUpperCase();
                }
                break;
        }

        SectionItem.ViewHolder holder = (SectionItem.ViewHolder) viewholder;
        holder.itemView.setBackgroundResource(R.color.contacts_section_background);
        holder.label.setText(sectionText);
        holder.sectionId.setText(sectionIdText);
    }

    public void setShowSectionHeaders(boolean showSectionHeaders) {
        this.showSectionHeaders = showSectionHeaders;
    }

    /**
     * Scans only the displayed rows, so a user hidden by a filter is not updated. The first match
     * gets the record from getUserUncached and is redrawn.
     */
    public void notifyUserChanged(String uid) {
        for (int i = 0; i < getItemCount(); i++) {
            ContactListItem contactListItem = getItem(i);
            if (contactListItem.getType() == ContactListItem.Type.USER_RECORD) {
                UserRecordItem userRecordItem = (UserRecordItem) contactListItem;
                if (userRecordItem.getUid().equals(uid)) {
                    userRecordItem.setUserRecord(Cache.getInstance().getUserUncached(uid));
                    notifyItemChanged(i);
                    return; // list always contains a user only once
                }
            }
        }
    }

    /**
     * Predicate used by applyFilter; returning false drops the row, and that includes section
     * rows.
     */
    public interface Filter {
        boolean apply(ContactListItem contactListItem);
    }
}
