/*
 * A contact list row for a phone address book contact that cannot be swiped. bindViewHolder fills
 * a holder made by createViewHolder: it sets a thumbnail or initials avatar and the name, and
 * hides the description and badges. Taps go to the listener set on the item, which the fragment
 * attaches when loaded data arrives.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.AddressBookContact;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

public class AddressBookContactItem extends ContactListItem {

    private final AddressBookContact addressBookContact;
    private Listener listener;

    public interface Listener {

        public void onClick(AddressBookContactItem item);

    }

    public AddressBookContactItem(AddressBookContact addressBookContact) {
        this.addressBookContact = addressBookContact;
    }

    public String getUserName() {
        // Returns an empty string rather than null when the item has no contact.
        return addressBookContact!=null ? addressBookContact.name : "";
    }

    public AddressBookContact getAddressBookContact() {
        return addressBookContact;
    }

    @Override
    public void bindViewHolder(final ContactListItemViewHolder<? extends ContactListItem> recyclerViewHolder) {

        // The cast holds for holders built by createViewHolder below; any other holder type throws
        // ClassCastException.
        final ViewHolder viewHolder = (ViewHolder) recyclerViewHolder;
        final Context context = viewHolder.itemView.getContext();

        // Set first because the click handler and isSelected read the holder's item.
        viewHolder.setItem(this);
        viewHolder.description.setVisibility(View.GONE);
        // Uses the contact's photo thumbnail when present, otherwise an image drawn from the
        // initials of the name.
        if (addressBookContact.photoThumbnailUri!=null) {
            ImageUtils.loadImageCircleTransformedInto(context, addressBookContact.photoThumbnailUri, viewHolder.userImage);
        } else {
            ImageUtils.loadUserInitialsImageInto(context, addressBookContact.name, viewHolder.userImage);
        }

        viewHolder.userName.setText(addressBookContact.name);

        viewHolder.newUserIcon.setVisibility(View.GONE);
        viewHolder.newChatMsgIcon.setVisibility(View.GONE);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the holder's item at click time rather than this item, so after rebinding
                // the tap goes to the row now shown; with no listener the tap is ignored.
                if (viewHolder.item.listener!=null) {
                    viewHolder.item.listener.onClick(viewHolder.getItem());
                }
            }
        });

        // Clears any swipe offset left over from the holder's previous row.
        viewHolder.resetSwipe();
    }

    @Override
    public Type getType() {
        return Type.ADDRESS_BOOK_CONTACT;
    }

    public static ContactListItemViewHolder<? extends ContactListItem> createViewHolder(ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_contactlist_item_addressbook_contact, viewGroup, false);
        // Inflates the layout, then wires the shared subviews onto the new holder.
        return AbstractContactViewHolder.createViewHolder(new AddressBookContactItem.ViewHolder(v),v);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends AbstractContactViewHolder<AddressBookContactItem> {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean canBeSwiped() {
            return false;
        }
    }
}
