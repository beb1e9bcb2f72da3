/*
 * One row of the contact list with buttons that invite people to a poll. createViewHolder inflates
 * the layout and looks up the five buttons. bindViewHolder shows each button only when AppUtils
 * reports its channel as available, and gives it a click that records an analytics event and sends
 * the invite for the stored poll.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.AppUtils;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class InviteViaItem extends ContactListItem {
    /**
     * The poll sent by every invite button of this row.
     */
    private final PollRecord pollRecord;

    public InviteViaItem(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
    }

    @Override
    public void bindViewHolder(ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;

        Context context = viewHolder.itemView.getContext();

        // Availability is checked again on every bind, so a rebind picks up channels that became
        // available or unavailable since the last one.
        boolean whatsAppIntentAvailable = AppUtils.isWhatsAppIntentAvailable(context);
        if (whatsAppIntentAvailable) {
            viewHolder.whatsApp.setVisibility(View.VISIBLE);
            viewHolder.whatsApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes the context from the clicked view at click time, not the one read
                    // during bind.
                    Context context = v.getContext();
                    GoogleAnalytics.trackButtonPress("invitation_invite_via_whatsapp");
                    AppUtils.inviteViaWhatsApp(context, pollRecord);
                }
            });
        } else {
            viewHolder.whatsApp.setVisibility(View.GONE);
        }

        boolean facebookIntentAvailable = AppUtils.isFacebookIntentAvailable(context);
        if (facebookIntentAvailable) {
            viewHolder.facebook.setVisibility(View.VISIBLE);
            viewHolder.facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    GoogleAnalytics.trackButtonPress("invitation_invite_via_facebook");
                    AppUtils.inviteViaFacebook(context, pollRecord);
                }
            });
        } else {
            viewHolder.facebook.setVisibility(View.GONE);
        }

        if (!(facebookIntentAvailable && whatsAppIntentAvailable) && AppUtils.isTwitterIntentAvailable(context)) { // Twitter only if WhatsApp and Facebook are not both available
            // Example: with WhatsApp and Facebook both available, Twitter stays hidden; with only
            // one of them, or neither, Twitter shows if its own check passes.
            viewHolder.twitter.setVisibility(View.VISIBLE);
            viewHolder.twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    GoogleAnalytics.trackButtonPress("invitation_invite_via_twitter");
                    AppUtils.inviteViaTwitter(context, pollRecord);
                }
            });
        } else {
            viewHolder.twitter.setVisibility(View.GONE);
        }

        if (AppUtils.isSmsIntentAvailable(context)) {
            viewHolder.sms.setVisibility(View.VISIBLE);
            viewHolder.sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    GoogleAnalytics.trackButtonPress("invitation_invite_via_sms");
                    AppUtils.inviteViaSms(context, pollRecord);
                }
            });
        } else {
            viewHolder.sms.setVisibility(View.GONE);
        }

        if (AppUtils.isMailIntentAvailable(context)) {
            viewHolder.mail.setVisibility(View.VISIBLE);
            viewHolder.mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    GoogleAnalytics.trackButtonPress("invitation_invite_via_mail");
                    AppUtils.inviteViaMail(context, pollRecord);
                }
            });
        } else {
            viewHolder.mail.setVisibility(View.GONE);
        }
    }

    @Override
    public ContactListItem.Type getType() {
        // Matches the INVITE_VIA case that ContactListItemAdapter uses to call createViewHolder.
        return Type.INVITE_VIA;
    }

    public static ViewHolder createViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false, since RecyclerView attaches the row to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contactlist_item_invite_via, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.facebook = ViewUtils.findViewById(v, R.id.inviteViaFacebookButton);
        viewHolder.whatsApp = ViewUtils.findViewById(v, R.id.inviteViaWhatsAppButton);
        viewHolder.twitter = ViewUtils.findViewById(v, R.id.inviteViaTwitterButton);
        viewHolder.sms = ViewUtils.findViewById(v, R.id.inviteViaSmsButton);
        viewHolder.mail = ViewUtils.findViewById(v, R.id.inviteViaMailButton);
        return viewHolder;
    }

    public static class ViewHolder extends ContactListItemViewHolder<InviteViaItem> {
        /**
         * Set only by createViewHolder; bindViewHolder reads them directly, since the enclosing
         * class can access private members of its nested class.
         */
        private View facebook, whatsApp, twitter, sms, mail;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
