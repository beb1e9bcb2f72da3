/*
 * Holds one address-book entry as public final fields set once in the constructor: a name, email
 * and phone lists, a thumbnail URI string and a matched UserRecord. The lists are stored as the
 * caller passed them, so later changes to those lists show through.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.invitation;

import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;

import java.util.List;

public class AddressBookContact {
    public final String name;
    public final List<String> emails;
    public final List<String> phones;
    public final String photoThumbnailUri;
    public final UserRecord matchedUserRecord;

    public AddressBookContact(String name, List<String> emails, List<String> phones, String photoThumbnailUri, UserRecord matchedUserRecord) {
        this.name = name;
        this.emails = emails;
        this.phones = phones;
        this.photoThumbnailUri = photoThumbnailUri;
        this.matchedUserRecord = matchedUserRecord;
    }
}
