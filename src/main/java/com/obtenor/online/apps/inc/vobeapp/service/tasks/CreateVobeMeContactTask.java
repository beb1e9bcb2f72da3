/*
 * Stores a contact obtained through a code as a local user and queues an "acceptVobeMeContact"
 * server command with that code. In a transaction it creates a user record from the contact's
 * fields, but only when no user with that uid exists yet. The command and the
 * "vobeme_contact_created" broadcast follow in both cases.
 */
package com.obtenor.online.apps.inc.vobeapp.service.tasks;

import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.Task;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.json.User;
import com.obtenor.online.apps.inc.vobeapp.service.records.UserRecord;
import com.obtenor.online.apps.inc.vobeapp.util.DbUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.Date;

/*
stores a vobe.me contact and enqueues the acceptVobeMeContact command
 */
public class CreateVobeMeContactTask extends Task {

    private static final Logger LOGGER = Logger.getLogger(CreateVobeMeContactTask.class);

    private String code;
    private User contact;
    /**
     * Set inside the transaction body and read after it, only to decide whether to log the
     * creation.
     */
    private boolean contactWasCreated;

    public CreateVobeMeContactTask(Context context, String code, User contact) {
        super(context);
        this.code = code;
        this.contact = contact;
    }

    @Override
    public void execute() {
        DbUtils.doInTransaction(new Runnable() {
            @Override
            public void run() {
                UserRecord userRecord = Cache.getInstance().getUser(contact.getUid());
                // Only a missing user is inserted; a known user keeps its stored name, image and
                // other fields unchanged.
                if (userRecord == null) {
                    // create user record in db, if it does not exist
                    userRecord = new UserRecord();
                    userRecord.setUid(contact.getUid());
                    userRecord.setName(contact.getName());
                    // The created time is the local insertion time, while the last-update value is
                    // copied from the contact.
                    userRecord.setCreated(new Date());
                    userRecord.setImage(contact.getImage());
                    userRecord.setCidh(contact.getCidh());
                    userRecord.setLastupdate(contact.getLastupdate());
                    Cache.getInstance().saveUser(userRecord);
                    contactWasCreated = true;
                }
                else {
                    // user already exists
                    LOGGER.i("no vobe.me contact will be created, because user " + contact.getUid() + " is already in database");
                }
            }
        });

        // add command queue item, for a user already known too (e.g. met in a vobe): only the server makes him a contact
        CommandQueueItem commandQueueItem = new CommandQueueItem("acceptVobeMeContact");
        // Only the code is sent; the contact's uid and other fields stay local.
        commandQueueItem.setParameter("code", code);
        UpdateAndExecuteManager.getInstance().addToService(context, commandQueueItem);
        if (contactWasCreated) {
            LOGGER.i("created vobe.me contact " + contact.getUid());
        }

        // send broadcast
        sendLocalBroadcast(createLocalBroadcast("vobeme_contact_created"));
    }

}
