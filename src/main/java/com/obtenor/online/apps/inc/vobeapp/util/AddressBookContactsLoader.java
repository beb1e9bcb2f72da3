/*
 * Builds a contact list from the device address book in three passes. The first query reads
 * contacts with a non-empty display name, sorted by name with localized collation. These go into a
 * LinkedHashMap keyed by contact id, so the sort order survives. The next two queries attach email
 * addresses and phone numbers to those entries by contact id. Only contacts with at least one
 * email or phone are returned.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.AddressBookContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddressBookContactsLoader {

    private Context context;

    public AddressBookContactsLoader(Context context) {
        this.context = context;
    }

    public List<AddressBookContact> load() {
        List<AddressBookContact> addressBookContacts = new ArrayList<AddressBookContact>();
        // Excludes contacts whose name is null or empty. Their emails and phones are skipped later
        // because their ids never enter the map.
        String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                },
                select, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        // A null first cursor leaves the result empty, and the email and phone queries are skipped
        // entirely.
        if (cursor != null) {
            Map<String, AddressBookContact> contactIdMap = new LinkedHashMap<String, AddressBookContact>();
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                // Each contact starts with two fresh empty lists and a null last argument. The
                // thumbnail URI may be null.
                AddressBookContact addressBookContact = new AddressBookContact(
                        cursor.getString(1), new ArrayList<String>(), new ArrayList<String>(),
                        cursor.getString(2), null);
                // The LinkedHashMap keeps insertion order, which is the query's display-name
                // order, and the returned list follows it.
                contactIdMap.put(contactId, addressBookContact);
            }
            cursor.close();
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Email.DATA1,
                    },
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(0);
                    // Rows for contacts not loaded above, such as unnamed ones, are ignored. Blank
                    // addresses are dropped, but duplicates are kept.
                    AddressBookContact addressBookContact = contactIdMap.get(contactId);
                    if (addressBookContact != null) {
                        String email = cursor.getString(1);
                        if (!TextUtils.isEmpty(email)) {
                            addressBookContact.emails.add(email);
                        }
                    }
                }
                cursor.close();
            }

            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DATA1,
                    },
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(0);
                    // Numbers are stored as they appear in the address book, without
                    // normalization.
                    AddressBookContact addressBookContact = contactIdMap.get(contactId);
                    if (addressBookContact != null) {
                        String phoneNumber = cursor.getString(1);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            addressBookContact.phones.add(phoneNumber);
                        }
                    }
                }
                cursor.close();
            }

            for (AddressBookContact addressBookContact : contactIdMap.values()) {
                // A contact with neither an email nor a phone is left out, so the result can be
                // shorter than the first query.
                if (!addressBookContact.emails.isEmpty() || !addressBookContact.phones.isEmpty()) {
                    addressBookContacts.add(addressBookContact);
                }
            }
        }
        return addressBookContacts;
    }
}
