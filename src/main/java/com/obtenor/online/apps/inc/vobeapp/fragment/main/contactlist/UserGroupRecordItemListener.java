/*
 * Reacts to group-row actions. A click opens the group screen for the row's gid, a click on the
 * icon toggles selection and keeps the set of selected gids in step, and a long-click goes to an
 * empty hook. Subclasses can override onLongClick and onSelectionChanged to add behaviour.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.app.Activity;

import com.obtenor.online.apps.inc.vobeapp.activities.UserGroupActivity;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.HorizontalSwipeForRecyclerView;

import java.util.HashSet;
import java.util.Set;

public class UserGroupRecordItemListener implements UserGroupRecordItem.Listener {

    private final Activity activity;
    /**
     * Mirrors the selected flags of items toggled through onSelected; getSelectedGids hands out
     * this live set itself.
     */
    private final Set<String> selectedGids = new HashSet<String>();
    private HorizontalSwipeForRecyclerView horizontalSwipe;

    public UserGroupRecordItemListener(Activity activity) {

        this.activity = activity;
    }

    public Set<String> getSelectedGids() {

        return selectedGids;
    }

    protected void onShow(UserGroupRecordItem userGroupRecordItem) {
        UserGroupActivity.startActivityForGid(activity, userGroupRecordItem.getUserGroupRecord().getGid());
    }

    protected void onLongClick(UserGroupRecordItem userRecordItem) {

    }

    protected void onSelected(UserGroupRecordItem userRecordItem) {

        // The item's flag is flipped first and then read back, so the set follows the new state: a
        // group that was unselected is added, and one that was selected is removed.
        userRecordItem.setSelected(!userRecordItem.isSelected(), true);

        if (userRecordItem.isSelected()) {
            selectedGids.add(userRecordItem.getUserGroupRecord().getGid());
        } else {
            selectedGids.remove(userRecordItem.getUserGroupRecord().getGid());
        }
        onSelectionChanged(selectedGids);
    }

    protected void onSelectionChanged(Set<String> selectedGids) {

    }

    @Override
    public void onClick(UserGroupRecordItem userGroupRecordItem, Action action) {
        // Every action first closes an opened swiped row when a swipe helper is set.
        if (horizontalSwipe != null) {
            horizontalSwipe.dismissOpened();
        }
        switch (action) {
            case CLICKED:
                if (userGroupRecordItem.getUserGroupRecord() != null) {
                    onShow(userGroupRecordItem);
                }
                break;
            case LONG_CLICKED:
                onLongClick(userGroupRecordItem);
                break;
            case ICON_CLICKED:
                onSelected(userGroupRecordItem);
        }
    }
}
