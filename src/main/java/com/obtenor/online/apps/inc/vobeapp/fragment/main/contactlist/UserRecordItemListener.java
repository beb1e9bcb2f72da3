/*
 * Turns contact-row actions into navigation and selection. A row click opens the chat when the
 * contact has FLAG_NEW_OOO_MSG set and the profile otherwise. A click on the image toggles
 * selection and updates the set of selected uids, and a long-click goes to an empty hook. Both
 * screens start with the same opening transition. Subclasses can override onLongClick and
 * onSelectionChanged.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.app.Activity;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.ChatActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.UserProfileActivity;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.HorizontalSwipeForRecyclerView;

import java.util.HashSet;
import java.util.Set;

public abstract class UserRecordItemListener implements UserRecordItem.Listener {

    private final Activity activity;
    /**
     * Live set handed out by getSelectedUids and changed only by onSelected.
     */
    private final Set<String> selectedUids = new HashSet<String>();
    private HorizontalSwipeForRecyclerView horizontalSwipe;

    public UserRecordItemListener(Activity activity) {

        this.activity = activity;
    }

    public Set<String> getSelectedUids() {

        return selectedUids;
    }

    protected void onShow(UserRecordItem userRecordItem) {

        Intent showIntent = new Intent(activity, UserProfileActivity.class);
        showIntent.putExtra("uid", userRecordItem.getUserRecord().getUid());
        activity.startActivity(showIntent);
        // Called right after startActivity so that this launch uses these animations instead of
        // the default transition.
        activity.overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    protected void openChat(UserRecordItem userRecordItem) {
        Intent chatIntent = new Intent(activity, ChatActivity.class);
        chatIntent.putExtra("chatPartner", userRecordItem.getUserRecord().getUid());
        activity.startActivity(chatIntent);
        activity.overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
    }

    protected void onLongClick(UserRecordItem userRecordItem) {

    }

    protected void onSelected(UserRecordItem userRecordItem) {

        // Flip, then read back: a contact that was unselected is added by uid, one that was
        // selected is removed, and then the hook receives the whole set.
        userRecordItem.setSelected(!userRecordItem.isSelected(), true);

        if (userRecordItem.isSelected()) {
            selectedUids.add(userRecordItem.getUid());
        } else {
            selectedUids.remove(userRecordItem.getUid());
        }
        onSelectionChanged(selectedUids);
    }

    protected void onSelectionChanged(Set<String> selectedUids) {

    }

    @Override
    public void onClick(UserRecordItem userRecordItem, Action action) {
        if (horizontalSwipe != null) {
            horizontalSwipe.dismissOpened();
        }
        // CHAT and NEW_VOBE have no case here, so for them this method only closes the swipe,
        // unless a subclass overrides onClick.
        switch (action) {
            case SHOW:
                if (userRecordItem.getUserRecord() != null) {
                    if(userRecordItem.getUserRecord().isFlags(UserRecord.FLAG_NEW_OOO_MSG)) {
                        openChat(userRecordItem);
                    } else {
                        onShow(userRecordItem);
                    }
                }
                break;
            case LONG_CLICK:
                onLongClick(userRecordItem);
                break;
            case SELECTED:
                onSelected(userRecordItem);
                break;
        }
    }
}
