/*
 * Looks up a contact's display name in the device contacts provider by contact id, through a
 * single shared instance.
 */
package com.obtenor.online.apps.inc.vobeapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class ContactManager {

    private static final Logger LOGGER = Logger.getLogger(ContactManager.class);
    private static final ContactManager INSTANCE = new ContactManager();

    public static ContactManager getInstance (){
        return INSTANCE;
    }

    private ContactManager (){

    }

    /**
     * Queries only the DISPLAY_NAME column, with the id bound as a selection argument. It returns
     * the first matching row's name, or null when no contact has that id, and closes the cursor
     * before returning.
     */
    public String getDisplayName(String id, Context ctx){
        String result = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String []{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = ?", new String[]{id},
                null);
        if (cur.moveToNext()) {
            result = cur.getString(0);
        }
        cur.close();
        return result;
    }


}
