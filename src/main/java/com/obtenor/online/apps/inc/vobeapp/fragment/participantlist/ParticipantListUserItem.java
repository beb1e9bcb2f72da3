/*
 * A participant row showing an avatar, a name with an optional contact name, and a description of
 * the participant's state in the poll: voted, invited, undecided, or left. The loader builds one
 * row per participant with the main constructor. For the grouped list it also makes one copy per
 * vote with the copy constructor, which nulls the EventFormatter so the copy shows no description.
 * The click handler attached once in createViewHolder reads holder.item, which bindViewHolder
 * sets, and passes that item's participant record to the Listener.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.participantlist;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.logic.events.EventFormatter;
import com.obtenor.online.apps.inc.vobeapp.service.records.BubbleRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.ParticipantRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ColorUtils;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.VobeTextUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.Collections;
import java.util.List;

public class ParticipantListUserItem extends ParticipantListItem {

    private ParticipantRecord participantRecord;
    /**
     * Holds a Participant, not a UserRecord. It supplies the uid used for the avatar and the "you"
     * checks, and the name shown and sorted on.
     */
    private Participant userRecord;
    /**
     * Null when the user has no matched contact; shown only when non-empty and different from the
     * name.
     */
    private String contactDisplayName;

    private final ColorSchema colorSchema;
    private final Participant inviter;
    /**
     * The loader always passes a non-null list, empty when there is no vote, and bind relies on
     * that.
     */
    private final List<BubbleRecord> votes;

    private final EventFormatter eventFormatter;

    private Listener listener;

    public interface Listener {
        void onClick(ParticipantRecord participantRecord);
    }

    public ParticipantListUserItem(
            ParticipantRecord participantRecord,
            Participant userRecord,
            String contactDisplayName,
            ColorSchema colorSchema,
            Participant inviter,
            List<BubbleRecord> votes,
            EventFormatter eventFormatter,
            Listener listener) {
        this.participantRecord = participantRecord;
        this.userRecord = userRecord;
        this.contactDisplayName = contactDisplayName;
        this.colorSchema = colorSchema;
        this.inviter = inviter;
        this.votes = votes;
        this.eventFormatter = eventFormatter;
        this.listener = listener;
    }

    /**
     * Shares every reference with other but replaces votes with the single given bubble. Because
     * eventFormatter is null, a copy's description is hidden, and a participant who left also gets
     * no "left" text.
     */
    public ParticipantListUserItem(ParticipantListUserItem other, BubbleRecord vote) {
        this.participantRecord = other.participantRecord;
        this.userRecord = other.userRecord;
        this.contactDisplayName = other.contactDisplayName;
        this.colorSchema = other.colorSchema;
        this.inviter = other.inviter;
        this.votes = Collections.singletonList(vote);
        this.eventFormatter = null;
        this.listener = other.listener;
    }

    public ParticipantRecord getParticipantRecord() {
        return participantRecord;
    }

    public String getName() {
        return userRecord.getName();
    }

    public List<BubbleRecord> getVotes() {
        return votes;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog_participant, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.userImage = ViewUtils.findViewById(v, R.id.userImage);
        viewHolder.userImageOverlay = ViewUtils.findViewById(v, R.id.userImageOverlay);
        viewHolder.userName = ViewUtils.findViewById(v, R.id.userName);
        viewHolder.description = ViewUtils.findViewById(v, R.id.description);

        viewHolder.itemView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item is set on bind and listener may be null, in which case clicks do
                    // nothing.
                    if (viewHolder.item.listener != null) {
                        viewHolder.item.listener.onClick(viewHolder.item.participantRecord);
                    }
                }
            }
        );
        return viewHolder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder h) {
        final ViewHolder viewHolder = (ViewHolder) h;

        Context context = viewHolder.itemView.getContext();

        // Set first so the click handler attached in createViewHolder acts on the item now shown,
        // not on whatever item this holder showed before.
        viewHolder.item = this;

        ImageUtils.loadUserImageByUidInto(context, userRecord.getUid(), viewHolder.userImage);

        // Example: name "Sam" with contact name "Samuel K" renders "Sam  Samuel K", with the
        // contact part at 75% size and semi-transparent white.
        if (!TextUtils.isEmpty(contactDisplayName) && !TextUtils.equals(contactDisplayName, getName())) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getName());
            ssb.append("  ");
            int contactNameStart = ssb.length();
            ssb.append(contactDisplayName);
            ssb.setSpan(new RelativeSizeSpan(0.75f), contactNameStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(0xa0FFFFFF), contactNameStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.userName.setText(ssb);
        } else {
            viewHolder.userName.setText(getName());
        }

        int colorB50 = ColorUtils.darken(colorSchema.getBubblesColor(), 0.5f);

        viewHolder.description.setTextColor(colorB50);

        Resources resources = context.getResources();

        // Participants who left get a dimmed avatar with the overlay shown. The "left" text with
        // the delete time needs an EventFormatter.
        if (participantRecord.hasLeft()) {
            if (eventFormatter != null) {
                viewHolder.description.setText(
                    resources.getString(
                        R.string.next_to_x_left,
                        eventFormatter.formatTimestampRelative(participantRecord.getDeletetime())));
                viewHolder.description.setVisibility(View.VISIBLE);
            } else {
                viewHolder.description.setVisibility(View.GONE);
            }
            viewHolder.userImage.setAlpha(0.5f);
            viewHolder.userImageOverlay.setVisibility(View.VISIBLE);
        } else {
            // Alpha and overlay are reset because holders are reused after showing a participant
            // who left.
            viewHolder.userImage.setAlpha(1f);
            viewHolder.userImageOverlay.setVisibility(View.GONE);
            if (eventFormatter != null) {
                String myUid = Settings.getInstance().getUid();
                // Priority for the description: votes first, then the inviter, then undecided.
                // Each case has a wording for the current user, decided by comparing uids with
                // Settings.
                if (!votes.isEmpty()) {
                    if (userRecord.getUid().equals(myUid)) {
                        viewHolder.description.setText(
                            resources.getString(
                                R.string.next_to_x_your_vote_for_y,
                                eventFormatter.formatTimestampRelative(participantRecord.getVotetime()),
                                VobeTextUtils.getBubbleTitles(votes, ", ")));
                    } else {
                        viewHolder.description.setText(
                            resources.getString(
                                R.string.next_to_x_vote_for_y,
                                eventFormatter.formatTimestampRelative(participantRecord.getVotetime()),
                                VobeTextUtils.getBubbleTitles(votes, ", ")));
                    }
                } else if (inviter != null) {
                    // When the current user is the inviter, the text is "you invited", even if the
                    // current user is also the participant.
                    if (inviter.getUid().equals(myUid)) {
                        viewHolder.description.setText(
                            resources.getString(
                                R.string.next_to_x_you_invited,
                                eventFormatter.formatTimestampRelative(participantRecord.getInvitationtime())));
                    } else {
                        if (userRecord.getUid().equals(myUid)) {
                            viewHolder.description.setText(
                                    resources.getString(
                                        R.string.next_to_x_y_invited_you,
                                        eventFormatter.formatTimestampRelative(participantRecord.getInvitationtime()),
                                        inviter.getName()));
                        } else {
                            viewHolder.description.setText(
                                resources.getString(
                                    R.string.next_to_x_y_invited,
                                    eventFormatter.formatTimestampRelative(participantRecord.getInvitationtime()),
                                    inviter.getName()));
                        }
                    }
                } else if (userRecord.getUid().equals(myUid)) {
                    viewHolder.description.setText(R.string.next_undecided_you);
                } else {
                    viewHolder.description.setText(R.string.next_undecided);
                }
                viewHolder.description.setVisibility(View.VISIBLE);
            } else {
                viewHolder.description.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView userImage;
        public ImageView userImageOverlay;
        public TextView userName;
        public TextView description;
        public ParticipantListUserItem item;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
