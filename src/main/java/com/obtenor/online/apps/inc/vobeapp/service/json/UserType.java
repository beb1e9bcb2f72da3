/*
 * Translates between the user type strings used by the API and the enum constants. Each constant
 * stores its string and getType returns it, while valueOfType looks the string up again and gives
 * UNKNOWN, whose string is null, for null or unmatched input.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Type of a user.
 *
 */
public enum UserType {
    /**
     * Friend
     */
    FRIEND( Constants.FRIEND_TYPE ),
    /**
     * Met: not a friend, but met on a vobe
     */
    MET( Constants.MET_TYPE ),
    /**
     * The current user has blocked that user
     */
    BLACKLIST( Constants.BLACKLIST_TYPE ),
    /**
     * Deleted
     */
    DELETED( Constants.DELETED_TYPE ),
    /**
     * Unknown type
     */
    UNKNOWN( null );


    final String type;

    UserType( String type ) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static UserType valueOfType( String type ) {
        // Switching on a null String throws NullPointerException, so null is handled first.
        if ( type == null ) {
            return UNKNOWN;
        }

        // Matching is exact and case-sensitive, so "Friend" falls through to UNKNOWN.
        switch ( type ) {
            case Constants.FRIEND_TYPE:
                return FRIEND;
            case Constants.MET_TYPE:
                return MET;
            case Constants.BLACKLIST_TYPE:
                return BLACKLIST;
            case Constants.DELETED_TYPE:
                return DELETED;
        }

        return UNKNOWN;
    }

    /**
     * Kept in a nested class because enum constant arguments cannot refer to the enum's own static
     * fields, and the switch labels need these compile-time constants.
     */
    private static class Constants {
        public static final String FRIEND_TYPE = "friend";
        public static final String MET_TYPE = "met";
        public static final String BLACKLIST_TYPE = "blacklist";
        public static final String DELETED_TYPE = "deleted";
    }
}
