/*
 * Shared base for the steps of creating or editing a vobe: it holds the poll record and
 * participant list that the steps read and write, and passes step completion to a single Listener.
 * Subclasses call doContinue to move to the next step or doFinish to end; both do nothing until
 * setListener has been called. The button found in onViewCreated goes through onFinishClicked, so
 * a subclass can override that hook to run checks before finishing.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.os.Bundle;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.util.List;

public abstract class CreateVobeFragment extends BaseFragment {

    public static interface Listener {
        public void onFinish();
        public void onContinue();
    }

    private PollRecord pollRecord;
    private List<UserRecord> participantUserRecords;
    private Listener listener;

    protected TextView createVobeButton;

    protected void doContinue() {
        if (listener != null)
            listener.onContinue();
    }

    protected void doFinish() {
        if (listener != null)
            listener.onFinish();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public PollRecord getPollRecord() {
        return pollRecord;
    }

    public void setPollRecord(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
    }

    /**
     * A record without a pid counts as new, and so does having no record at all, so callers can
     * test this before setPollRecord.
     */
    public boolean isNewVobe() {
        return pollRecord == null || pollRecord.getPid() == null;
    }

    public List<UserRecord> getParticipantUserRecords() {
        return participantUserRecords;
    }

    public void setParticipantUserRecords(List<UserRecord> participantUserRecords) {
        this.participantUserRecords = participantUserRecords;
    }

    public boolean hasParticipantUserRecords() {
        return participantUserRecords != null && !participantUserRecords.isEmpty();
    }

    /**
     * Empty hooks for subclasses; nothing in this class calls them.
     */
    public void onShown() {
        // do nothing
    };
    public void onHidden() {
        // do nothing
    };

    protected void onFinishClicked() {
        doFinish();
    }

    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // The button is optional: with a layout that lacks it, no click handler is set and the
        // field stays null.
        createVobeButton = (TextView) ViewUtils.findViewById(contentView, R.id.createVobeButton);
        if (createVobeButton != null)
            createVobeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFinishClicked();
                }
            });
    }
}
