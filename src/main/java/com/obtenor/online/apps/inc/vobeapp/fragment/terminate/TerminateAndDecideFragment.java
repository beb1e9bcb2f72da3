/*
 * Shows a screen that ends a poll early and then leads into deciding it, with a headline, a
 * description and one button whose texts follow three states: still running, terminated but
 * undecided, and decided. The host supplies the poll through setPoll and the callbacks through
 * setListener, and updateUI fills the views only once both the inflated view and the poll exist,
 * so setPoll may come before or after onCreateView. A button press on a running poll terminates it
 * on the spot, keeps its previous lock flags in the cache and queues an UpdatePollTask. On a
 * terminated poll the press hands control to the listener.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.terminate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.UpdatePollTask;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchemaManager;

import java.util.Date;

public class TerminateAndDecideFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(TerminateAndDecideFragment.class);

    private View contentView;
    private Listener listener;
    private TextView headline;
    private TextView description;
    private TextView terminateButton;
    private PollRecord poll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_terminate_and_decide, container, false);
        View.OnClickListener onBackClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        };

        headline = (TextView) ViewUtils.findViewById(contentView, R.id.headline);
        description = (TextView) ViewUtils.findViewById(contentView, R.id.description);
        terminateButton = (TextView) ViewUtils.findViewById(contentView, R.id.error_button);
        terminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes setPoll ran before the first click, since poll is read here without a
                // null check.
                if (!poll.isTerminated()) {
                    terminate();
                    // After terminating, the screen closes at once only when the poll cannot be
                    // decided; otherwise it stays open with the button now showing the decide
                    // label, so a second press reaches onDecide.
                    if (!PollUtils.isDecideAble(poll) && listener != null) {
                        listener.onClose();
                    }
                }
                else if (listener != null) {
                    if (PollUtils.isDecideAble(poll)) {
                        listener.onDecide();
                    } else {
                        listener.onClose();
                    }
                }
            }
        });

        updateUI();

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With contentView cleared, updateUI returns early, so setPoll can still be called while
        // the view is gone; onCreateView runs updateUI again once the views exist.
        contentView = null;
    }

    public void setPoll(PollRecord pollRecord) {
        this.poll = pollRecord;
        updateUI();
    }

    private void updateUI() {
        if (contentView == null || poll == null) {
            return;
        }

        updateHeadlineAndDescription();
        updateButton();
    }

    private void updateHeadlineAndDescription() {
        // Texts follow the poll state: running shows the terminate prompt, terminated but
        // undecided shows the completion message, decided shows the result texts; each change
        // fades from the old text and starts immediately.
        if (!poll.isTerminated()) {
            AnimatorUtils.fadeBetweenTexts(headline, getResources().getText(R.string.title_terminate_and_decide), null).start();
            AnimatorUtils.fadeBetweenTexts(description, getResources().getText(R.string.listItemText_terminate_and_decide), null).start();
        } else if (!poll.isDecided()) {
            AnimatorUtils.fadeBetweenTexts(headline, getResources().getText(R.string.message_complete_vobe_title), null).start();
            AnimatorUtils.fadeBetweenTexts(description, getResources().getText(R.string.message_complete_vobe_desc), null).start();
        } else {
            AnimatorUtils.fadeBetweenTexts(headline, getResources().getText(R.string.vobe_result_long_text), null).start();
            AnimatorUtils.fadeBetweenTexts(description, getResources().getText(R.string.vobe_result_short_text), null).start();
        }
    }

    private void updateButton() {
        // The button background takes the bubbles color of the schema that ColorSchemaManager
        // picks for this poll.
        ColorSchema colorSchema = ColorSchemaManager.getInstance().getSchema(poll);
        terminateButton.setBackgroundColor(colorSchema.getBubblesColor());

        if (!poll.isTerminated()) {
            AnimatorUtils.fadeBetweenTexts(terminateButton, getResources().getText(R.string.dialog_option_terminate_and_decide), null).start();
        } else if (!poll.isDecided()) {
            AnimatorUtils.fadeBetweenTexts(terminateButton, getResources().getText(R.string.button_decide), null).start();
        } else {
            AnimatorUtils.fadeBetweenTexts(terminateButton, getResources().getText(R.string.vobe_result_long_text), null).start();
        }
    }

    private void terminate() {

        // Must run before setLockSettings(true) below, because it reads the lock flags the poll
        // has right now and stores them as the last lock settings.
        saveOldLockSettingsFlags();

        // The same instant becomes both the deadline and the deadline start, so the poll ends now,
        // and the same Date goes into the update task.
        Date deadline = new Date();
        poll.setDeadline(deadline);
        poll.setDeadlineStarted(deadline);
        poll.setLockSettings(true);

        // Flags are converted after setLockSettings(true), so the queued update carries the locked
        // state; only the flags and the deadline are given, and the other three arguments are
        // null.
        int newFlags = PollUtils.convertPollRecordFlagsToApi(poll);
        UpdatePollTask updatePollTask = new UpdatePollTask(getActivity(), poll.getPid(), null, null, null, newFlags, deadline);
        TaskQueueManager.getInstance().addToQueue(updatePollTask);

        // The poll object was changed in place, so the texts and the button are refreshed here
        // instead of waiting for another setPoll.
        updateHeadlineAndDescription();
        updateButton();
    }

    private void saveOldLockSettingsFlags() {
        final Cache cache = Cache.getInstance();
        // The poll is fetched from the cache by pid and held in finals for the transaction; if the
        // cache returns null for that pid, the transaction saves nothing.
        final PollRecord pollToSave = cache.getPollForUpdate(poll.getPid());
        final int currentLockSettingsFlags = poll.getCurrentLockSettingsFlags();
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                if (pollToSave != null) {
                    pollToSave.setLastLockSettingsFlags(currentLockSettingsFlags);
                    cache.savePoll(pollToSave);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host; onClose leaves this screen and onDecide moves on to deciding the
     * terminated poll.
     */
    public interface Listener {
        void onClose();
        void onDecide();
    }
}
