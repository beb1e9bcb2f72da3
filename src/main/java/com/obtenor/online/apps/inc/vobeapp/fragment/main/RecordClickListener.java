/*
 * Callback through which every row holder reports a user action on a poll id, with the action
 * chosen by the control that was tapped.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.view.View;

public interface RecordClickListener {

    public enum Action {SHOW, ADD_TO_FAVORITES, MUTE, DELETE, JOIN_NEARBY_POLL, DISMISS_NEARBY_POLL, DISMISS_NEW_POLL, LONG_CLICK};
    void onRecordClick(View view, String pid, Action action);
}
