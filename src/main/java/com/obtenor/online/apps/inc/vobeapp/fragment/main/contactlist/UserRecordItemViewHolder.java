/*
 * Holder for contact rows: it reuses the shared contact-row views and, unlike group rows, allows
 * horizontal swipe.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.view.View;

public class UserRecordItemViewHolder extends AbstractContactViewHolder<UserRecordItem> {

    public UserRecordItemViewHolder(View itemView) {
        super(itemView);
    }


    @Override
    public boolean canBeSwiped() {
        return true;
    }
}
