/*
 * Shows a bubble's participants in a single-column RecyclerView, or a no-votes hint with a group
 * image when the bubble has no votes. Children are created only when the context is a
 * PollActivity. setBubble only stores the record, and the view is refreshed by setListAdapter. So
 * setBubble must be called before setListAdapter, which reads the bubble's vote count.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;
import com.obtenor.online.apps.inc.vobeapp.fragment.participantlist.ParticipantListItemAdapter;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AnimatorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.TextView;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class BubbleParticipantListView extends RelativeLayout {
    private static final Logger LOGGER = Logger.getLogger(BubbleParticipantListView.class);
    private RecyclerView participantList;
    private BubbleZoomFragment bubbleZoomFragment;
    private TextView noVotesHint;
    private ImageView groupImage;
    private BubbleRecord bubble;
    private View contentView;

    public BubbleParticipantListView(Context context, BubbleZoomFragment bubbleZoomFragment) {
        super(context);
        if (context instanceof PollActivity) init((PollActivity) context);
        this.bubbleZoomFragment = bubbleZoomFragment;
    }

    private void init(PollActivity pollActivity) {
        contentView = inflate(pollActivity, R.layout.bubble_participant_list_view, this);

        participantList = (RecyclerView) ViewUtils.findViewById(contentView, R.id.participantList);
        // Declares that adapter changes never resize the RecyclerView itself, so item updates skip
        // a full relayout.
        participantList.setHasFixedSize(true);
        // One span in a vertical grid lays items out as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(pollActivity, 1, GridLayoutManager.VERTICAL, false);
        participantList.setLayoutManager(layoutManager);

        noVotesHint = (TextView) ViewUtils.findViewById(contentView, R.id.noVotesHint);
        groupImage = (ImageView) ViewUtils.findViewById(contentView, R.id.groupImage);
    }

    private void updateUI() {
        // Any positive vote count shows the list; zero or fewer shows the hint and group image
        // instead.
        if (bubble.getState().getVotes() > 0) {
            AnimatorUtils.crossfade(new View[]{
                noVotesHint,
                groupImage},
                new View[]{participantList});
        } else {
            AnimatorUtils.crossfade(new View[]{
                participantList},
                new View[]{noVotesHint,
                           groupImage});
        }
    }

    public void setBubble(BubbleRecord bubble) {
        this.bubble = bubble;
    }

    public void setListAdapter(ParticipantListItemAdapter participantListItemAdapter) {
        // Swapping the adapter also refreshes which of the list or hint is shown.
        participantList.setAdapter(participantListItemAdapter);
        updateUI();
    }
}
