/*
 * Runs the decision step of a poll: the user toggles bubbles between decided and undecided, a
 * counter and an accept button show how many are decided, and accepting either sends the decision
 * or rolls the selection back. It works directly on the bubble states inside the poll's PollState,
 * which PollActivity also uses; the activity calls finishDecideVobe for each tapped bubble and
 * receives endDecideVobe when a decision has been queued. setPoll only stores the poll, and the
 * views are first filled on onResume.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.vobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.DecidePollTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.util.PollUtils;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleFocusType;
import com.obtenor.online.apps.inc.vobeapp.view.poll.PollState;

import java.util.ArrayList;
import java.util.List;

public class DecideVobeFragment extends BaseFragment {

    private static final Logger LOGGER = Logger.getLogger(DecideVobeFragment.class);

    private View contentView;
    private View terminateResultFooter;
    private TextView bubblesSelected;
    private View accept;

    private PollRecord poll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_decide_vobe, container, false);

        terminateResultFooter = ViewUtils.findViewById(contentView, R.id.terminate_result_footer);
        bubblesSelected = (TextView) ViewUtils.findViewById(contentView, R.id.bobbles_selected);
        accept = ViewUtils.findViewById(contentView, R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("end_vobe_decision");
                endDecideVobe();
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void updateUI() {
        // The accept button is refreshed only for polls that PollUtils.isDecideAble accepts.
        if ( contentView == null || poll == null ) {
            return;
        } else if (PollUtils.isDecideAble(poll)) {
            updateAcceptDecisionButton(poll != null ? poll.getState() : null);
        }
    }

    public void endDecideVobe() {
        PollActivity pollActivity = getPollActivity();
        if (pollActivity == null || poll == null) {
            return;
        }

        // madeChanges becomes true when any bubble's decided flag differs from its stored result
        // flag; for example, results A and B with A and C now decided give bids [A, C] and a
        // queued task, while A and B decided again give no task and take the cancel path.
        boolean madeChanges = false;
        List<String> bids = new ArrayList<>();
        for( BubbleRecord bubbleRecord : poll.getState().getBubblesList() ) {
            if ( bubbleRecord.getState().isDecided() ) {
                bids.add(bubbleRecord.getBid());
            }
            if ( bubbleRecord.isResult() != bubbleRecord.getState().isDecided() ) {
                madeChanges = true;
            }
        }

        if ( madeChanges ) {
            // The task receives the full list of decided bubble ids, not only the ones that
            // changed, and the list can be empty when every earlier result was undecided.
            Task task = new DecidePollTask(pollActivity, poll.getPid(), bids);
            TaskQueueManager.getInstance().addToQueue( task );

            pollActivity.endDecideVobe();
        } else {
            cancelDecideVobe();
        }
    }

    /**
     * Flips the tapped bubble's decided flag and starts the matching focus effect, undecide for a
     * bubble that was decided and decide otherwise; pollState is used only to recount for the
     * button, and nothing happens while the fragment has no activity.
     */
    public void finishDecideVobe(PollState pollState, BubbleRecord bubble) {
        PollActivity pollActivity = getPollActivity();
        if ( pollActivity == null ) {
            return;
        }

        boolean currentDecidedState = bubble.getState().isDecided();

        bubble.getState().setDecided(!currentDecidedState);
        if (currentDecidedState) {
            bubble.getState().startFocus(BubbleFocusType.UNDECIDE_WEIGHT);
        } else {
            bubble.getState().startFocus(BubbleFocusType.DECIDE_WEIGHT);
        }

        updateAcceptDecisionButton(pollState);
    }

    public void cancelDecideVobe() {
        PollActivity pollActivity = getPollActivity();
        if ( pollActivity == null || poll == null ) {
            return;
        }

        // Sets every bubble's decided flag back to its result flag, undoing all toggles since the
        // last stored decision, and then hides the terminate result footer.
        for (BubbleRecord bubbleRecord : poll.getState().getBubblesList() ) {
            if ( !bubbleRecord.isResult() ) {
                if (bubbleRecord.getState().isDecided()) {
                    bubbleRecord.getState().setDecided(false);
                }
            }

            if ( bubbleRecord.isResult() ) {
                if (!bubbleRecord.getState().isDecided()) {
                    bubbleRecord.getState().setDecided(true);
                }
            }
        }

        terminateResultFooter.setVisibility(View.GONE);
    }

    public void updateAcceptDecisionButton(PollState pollState) {
        // A null pollState counts as zero decided bubbles.
        int decidedNum = 0;
        if (pollState != null) {
            for (BubbleRecord bubbleRecord : pollState.getBubblesList()) {
                if (bubbleRecord.getState().isDecided()) {
                    ++decidedNum;
                }
            }
        }

        // Re-enabled on every call, so a dimmed state left by an earlier count of zero does not
        // stick once a bubble is decided.
        accept.setAlpha(1.0F);
        accept.setEnabled(true);

        // With nothing selected, a poll that was never decided gets a disabled, half-transparent
        // accept button, while an already decided poll keeps it enabled so the earlier decision
        // can be cleared; otherwise the plural text gets the count, for example 3 decided bubbles
        // fill both the quantity and the number with 3.
        if (decidedNum == 0) {
            if (!poll.isDecided()) {
                accept.setEnabled(false);
                accept.setAlpha(0.5F);
                bubblesSelected.setText(getResources().getString(R.string.number_bubbles_selected_dynamic));
            } else {
                bubblesSelected.setText(getResources().getString(R.string.new_bubbles_selected_dynamic));
            }
        } else {
            bubblesSelected.setText(getResources().getQuantityString(R.plurals.number_bubbles_selected, decidedNum, decidedNum));
        }
    }

    private PollActivity getPollActivity() {
        // The cast assumes the host is a PollActivity; getActivity returns null while the fragment
        // is detached, and the callers check for that.
        return (PollActivity) getActivity();
    }

    public void setPoll(PollRecord pollRecord) {
       this.poll = pollRecord;
    }
}
