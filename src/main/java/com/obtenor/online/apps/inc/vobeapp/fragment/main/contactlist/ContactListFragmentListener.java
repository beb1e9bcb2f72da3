/*
 * Keeps the multi-selection of users and groups across contact list reloads. The selected ids live
 * in sets owned by the two listeners passed in. Each onLoadFinished rebuilds id-to-item maps from
 * the new data, drops selected ids that no longer appear, and marks the remaining items selected.
 * clearSelection unselects the mapped items and empties both sets, using the maps from the latest
 * load.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactListFragmentListener implements ContactListFragment.Listener {

    /**
     * Empty until the first load finishes; replaced on each load.
     */
    private Map<String, UserRecordItem> uidUserRecordItemMap = Collections.emptyMap();
    private Map<String, UserGroupRecordItem> gidUserGroupRecordItemMap = Collections.emptyMap();

    private UserRecordItemListener userRecordItemListener;
    private UserGroupRecordItemListener userGroupRecordItemListener;

    public ContactListFragmentListener(UserRecordItemListener userRecordItemListener, UserGroupRecordItemListener userGroupRecordItemListener) {
        this.userRecordItemListener = userRecordItemListener;
        this.userGroupRecordItemListener = userGroupRecordItemListener;
    }

    /**
     * Each listener is checked for null separately, and each set is cleared only after its loop,
     * so the iteration is not disturbed.
     */
    public void clearSelection() {
        if (userRecordItemListener!=null) {
            for (String uid : userRecordItemListener.getSelectedUids()) {
                UserRecordItem userRecordItem = uidUserRecordItemMap.get(uid);
                userRecordItem.setSelected(false, false);
            }
            userRecordItemListener.getSelectedUids().clear();
        }
        if (userGroupRecordItemListener!=null) {
            for (String gid : userGroupRecordItemListener.getSelectedGids()) {
                UserGroupRecordItem userGroupRecordItem = gidUserGroupRecordItemMap.get(gid);
                userGroupRecordItem.setSelected(false, false);
            }
            userGroupRecordItemListener.getSelectedGids().clear();
        }
    }

    @Override
    public void onLoadFinished(List<ContactListItem> data) {
        // 1. create userId to UserRecordItem map
        uidUserRecordItemMap = new HashMap<>(data.size());
        gidUserGroupRecordItemMap = new HashMap<>();
        for (ContactListItem item : data)
            if (item instanceof UserRecordItem) {
                // If two items share a uid, the later one replaces the earlier in the map.
                uidUserRecordItemMap.put(((UserRecordItem) item).getUid(), (UserRecordItem) item);
            } else if (item instanceof UserGroupRecordItem) {
                gidUserGroupRecordItemMap.put(((UserGroupRecordItem) item).getUserGroupRecord().getGid(), (UserGroupRecordItem) item);
            }

        // 2. remove userIds from selectedUserIds which does not exist anymore in contactListItems
        Set<String> selectedUids = userRecordItemListener.getSelectedUids();
        // Removing through the iterator keeps the loop valid; with {a, b} selected and only a
        // loaded, the set becomes {a}.
        for (Iterator<String> iterator = selectedUids.iterator(); iterator.hasNext(); ) {
            String uid = iterator.next();
            if (!uidUserRecordItemMap.containsKey(uid)) {
                iterator.remove();
            }
        }

        // 3. select the selectedUserIds
        for (String uid : selectedUids) {
            // After the pruning above, every uid left has an entry, so this lookup finds an item.
            UserRecordItem userRecordItem = uidUserRecordItemMap.get(uid);
            userRecordItem.setSelected(true, false);
        }

        // 4. remove group ids from selected group ids which does not exist anymore in contactListItems
        Set<String> selectedGids = userGroupRecordItemListener.getSelectedGids();
        for (Iterator<String> iterator = selectedGids.iterator(); iterator.hasNext(); ) {
            String gid = iterator.next();
            if (!gidUserGroupRecordItemMap.containsKey(gid)) {
                iterator.remove();
            }
        }

        // 5. select the selected group ids
        for (String gid : selectedGids) {
            // The same pruning guarantees an entry for every remaining gid.
            UserGroupRecordItem userGroupRecordItem = gidUserGroupRecordItemMap.get(gid);
            userGroupRecordItem.setSelected(true, false);
        }
    }

}
