/*
 * Row model for the blacklist screen that binds one user to a recycled row view. createViewHolder
 * inflates the row and wires a single click handler that reaches whichever item was last bound to
 * that holder. bindViewHolder fills in the image and name, picks a description from the user's
 * type, contact name and poll, and dims blacklisted users. Clicks go to the listener set on the
 * item, and nothing happens if no listener is set.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.blacklist;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.json.UserType;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class BlacklistItem
{
    private String contactDisplayName;
    private UserRecord userRecord;
    /**
     * When this is null, the poll text is skipped and the description falls back to friend or
     * not-friend wording.
     */
    private PollRecord seenInPoll;
    private Listener listener;

    public BlacklistItem(UserRecord userRecord, String contactDisplayName, PollRecord seenInPoll)
    {
        this.userRecord = userRecord;
        this.contactDisplayName = contactDisplayName;
        this.seenInPoll = seenInPoll;
    }

    public UserRecord getUserRecord()
    {
        return userRecord;
    }

    public String getUserName()
    {
        return userRecord.getName();
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blacklist, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);

        viewHolder.userImage = (ImageView) ViewUtils.findViewById(v, R.id.user_image);
        viewHolder.userImageOverlay = (ImageView) ViewUtils.findViewById(v, R.id.user_image_overlay);
        viewHolder.blacklistedIcon = (ImageView) ViewUtils.findViewById(v, R.id.blacklisted_icon);
        viewHolder.userName = (TextView) ViewUtils.findViewById(v, R.id.user_name);
        viewHolder.description = (TextView) ViewUtils.findViewById(v, R.id.description);
        viewHolder.userIsContact = ViewUtils.findViewById(v, R.id.user_is_contact);
        viewHolder.userIsNew = ViewUtils.findViewById(v, R.id.user_is_new);

        // The handler reads viewHolder.item at click time, so after a holder is recycled it acts
        // on the item that bindViewHolder attached most recently.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (viewHolder.item.listener != null)
                {
                    viewHolder.item.listener.onClick(viewHolder.item, viewHolder);
                }
            }
        });

        return viewHolder;
    }

    public void bindViewHolder(RecyclerView.ViewHolder recyclerViewHolder)
    {
        ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;

        Context context = viewHolder.itemView.getContext();
        Resources resources = context.getResources();

        // This must be set on every bind so that the click handler from createViewHolder targets
        // this item.
        viewHolder.item = this;

        ImageUtils.loadUserImageInto(context, userRecord, viewHolder.userImage);
        viewHolder.userName.setText(userRecord.getName());

        UserType userType = UserType.valueOfType(userRecord.getType());
        // Descriptions are checked in order: blacklisted first, then non-friends seen in a poll,
        // then friend or not-friend wording. Example: a MET user seen in a poll titled T, whose
        // contact name differs from the profile name, gets the contact-and-poll text with both the
        // contact name and T filled in.
        if (userType == UserType.BLACKLIST)
        {
            viewHolder.description.setText(R.string.blacklist_removed);
        }
        else if (userType != UserType.FRIEND && seenInPoll != null)
        {
            // The contact name is shown only when it is present and differs from the profile name,
            // so the same name never appears twice.
            if (!TextUtils.isEmpty(contactDisplayName) && !TextUtils.equals(contactDisplayName, userRecord.getName()))
            {
                viewHolder.description.setText(resources.getString(R.string.blacklist_profile_description_contact_and_poll, contactDisplayName, seenInPoll.getTitle()));
            }
            else
            {
                viewHolder.description.setText(resources.getString(R.string.blacklist_profile_description_poll, seenInPoll.getTitle()));
            }
        }
        else
        {
            if (!TextUtils.isEmpty(contactDisplayName) && !TextUtils.equals(contactDisplayName, userRecord.getName()))
            {
                // A friend seen in a poll also ends up here, because the poll branch leaves
                // friends out.
                int strResId = (userType == UserType.FRIEND) ? R.string.blacklist_profile_description_friend_and_contact_contact_name : R.string.blacklist_profile_description_not_friend_and_contact_contact_name;
                viewHolder.description.setText(resources.getString(strResId, contactDisplayName));
            }
            else
            {
                viewHolder.description.setText((userType == UserType.FRIEND) ? R.string.blacklist_profile_description_friend : R.string.blacklist_profile_description_not_friend);
            }
        }

        // Both branches set all three properties, so a recycled row never keeps the dimmed look of
        // an earlier blacklisted user.
        if (userType == UserType.BLACKLIST)
        {
            viewHolder.blacklistedIcon.setVisibility(View.VISIBLE);
            viewHolder.userImage.setAlpha(0.5f);
            viewHolder.userName.setAlpha(0.5f);
        }
        else
        {
            viewHolder.blacklistedIcon.setVisibility(View.INVISIBLE);
            viewHolder.userImage.setAlpha(1f);
            viewHolder.userName.setAlpha(1f);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView userImage, userImageOverlay, blacklistedIcon;
        public TextView userName;
        public TextView description;
        public View userIsContact;
        public View userIsNew;
        /**
         * Set by bindViewHolder; the click handler reads it to find the item it acts on.
         */
        public BlacklistItem item;

        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Callback that receives the clicked item and its holder, so the receiver can update just that
     * row.
     */
    public interface Listener
    {
        public void onClick(BlacklistItem item, RecyclerView.ViewHolder viewHolder);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

}
