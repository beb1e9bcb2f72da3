/*
 * Answers the app's contacts-provider queries from three static lists that tests fill through add.
 * Each contact gets a row in CONTACTS and, when given, a phone row and an email row with the same
 * id, and query picks the list by URI and copies the projected columns into a MatrixCursor. The
 * write methods change nothing.
 */
package com.obtenor.online.apps.inc.vobeapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's address book: answers the contacts provider's queries (contacts, phone and email rows) from the
 * contacts a test adds. Selection by "_id = ?" is honoured; other selections return every row.
 */
public class AddressBook extends ContentProvider {

    /**
     * These lists are static, so they outlive any provider instance, and nothing in this class
     * empties them.
     */
    private static final List<Map<String, Object>> CONTACTS = new ArrayList<>();
    private static final List<Map<String, Object>> PHONES = new ArrayList<>();
    private static final List<Map<String, Object>> EMAILS = new ArrayList<>();

    /** Puts a contact into the phone's address book (phone or email may be null). */
    public static void add(String name, String phone, String email) {
        // Ids are 1-based positions: the third add gets "3". One id ties a contact's main, phone
        // and email rows together.
        String id = Integer.toString(CONTACTS.size() + 1);
        CONTACTS.add(row(id, name, null));
        if (phone != null) {
            PHONES.add(row(id, name, phone));
        }
        if (email != null) {
            EMAILS.add(row(id, name, email));
        }
    }

    /**
     * Each row sets both _ID and CONTACT_ID to the contact's id. The phone number or email address
     * goes in DATA1, the column that the Phone and Email data kinds use for it.
     */
    private static Map<String, Object> row(String id, String name, String data) {
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.Contacts._ID, id);
        row.put(ContactsContract.Data.CONTACT_ID, id);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        row.put(ContactsContract.Data.DATA1, data);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI other than the phone and email content URIs gets the contacts list.
        List<Map<String, Object>> rows = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? PHONES
                : uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? EMAILS : CONTACTS;
        // The cursor's columns are exactly the projection; a column the row lacks comes back as
        // null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            // Any non-null selectionArgs is compared with _ID, whatever the selection text says.
            // Phone and email rows carry the contact's id there, so asking by contact id returns
            // that contact's phone or email.
            if (selectionArgs == null || row.get(ContactsContract.Contacts._ID).equals(selectionArgs[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
