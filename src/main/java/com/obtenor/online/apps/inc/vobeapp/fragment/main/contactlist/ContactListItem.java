/*
 * Base type for every row of the contact list: each item names its view Type and binds itself into
 * a holder, and selection is off by default. Type.valueOfOrdinal maps an int back to a Type and
 * gives UNKNOWN for anything outside the range, such as 7 or -1.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main.contactlist;

import java.util.HashMap;
import java.util.Map;

public abstract class ContactListItem {

    public static enum Type {

        /**
         * The order of these constants fixes their ordinals, so reordering them changes what
         * valueOfOrdinal returns.
         */
        UNKNOWN, USER_RECORD, ADDRESS_BOOK_CONTACT, SECTION, INVITE_VIA, USER_GROUP_RECORD, FBFRIENDS_CONNECT;

        private static final Map<Integer, Type> ORDINAL_MAP = new HashMap<Integer, Type>();
        static {
            for (Type type : Type.values()) {
                ORDINAL_MAP.put(type.ordinal(), type);
            }
        }

        public static Type valueOfOrdinal(int ordinal) {
            Type type = ORDINAL_MAP.get(ordinal);
            return type != null ? type : UNKNOWN;
        }
    }

    public abstract void bindViewHolder(final ContactListItemViewHolder<? extends ContactListItem> viewHolder);

    public abstract Type getType();

    public boolean isSelected() {
        return false;
    }

}
