/*
 * Edits a poll's settings flags through VobeSettingsLogic, which builds its controls inside the
 * inflated layout. On resume the controls are loaded with the poll's flags in API form. On stop
 * the current control flags are compared with that same conversion, and an UpdatePollTask with the
 * new flags and the unchanged deadline is queued only when they differ. Nothing is sent if no poll
 * was set.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.vobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.polloptions.VobeSettingsLogic;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdatePollTask;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;

public class VobeSettingsFragment extends BaseFragment {

	private static final Logger LOGGER = Logger.getLogger(VobeSettingsFragment.class);

    private PollRecord pollRecord;
    private VobeSettingsLogic vobeSettingsLogic;
    private ViewGroup contentView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        LOGGER.i("onCreateView");
        contentView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_vobe_settings, viewGroup, false);
        vobeSettingsLogic = new VobeSettingsLogic(contentView);
        // create() runs here, before updateUI can call setFlags on resume.
        vobeSettingsLogic.create();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pollRecord != null) {
            int oldFlags = PollUtils.convertPollRecordFlagsToApi(pollRecord);
            int newFlags = vobeSettingsLogic.getFlags();
            // Equal values queue nothing, so leaving the screen without changing a setting sends
            // no update; the poll record itself is not modified here.
            if (newFlags != oldFlags) {
                UpdatePollTask updatePollTask = new UpdatePollTask(getActivity(), pollRecord.getPid(), null, null, null, newFlags, pollRecord.getDeadline());
                TaskQueueManager.getInstance().addToQueue(updatePollTask);
            }
        }
    }

    private void updateUI() {
        // Lets setPollRecord run before the view exists; onResume applies the flags later.
        if (contentView == null || pollRecord == null) {
            return;
        }

        int flags = PollUtils.convertPollRecordFlagsToApi(pollRecord);
        vobeSettingsLogic.setFlags(flags);
    }

    public void setPollRecord(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
        updateUI();
    }
}
