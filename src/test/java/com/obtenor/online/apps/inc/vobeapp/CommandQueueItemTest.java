/*
 * Checks that a queued SendMessageTask comes back out of UpdateAndExecuteManager as a
 * SendMessageItem. The item's parameters must match the message record, and its onProcessed must
 * write the server's fed time back into the message cache. The database must be ready before the
 * task is queued, and the device is pumped until an item appears.
 */
package com.obtenor.online.apps.inc.vobeapp;

import static com.obtenor.online.apps.inc.vobeapp.OtherPhone.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtenor.online.apps.inc.vobeapp.service.CommandQueueItem;
import com.obtenor.online.apps.inc.vobeapp.service.SendMessageItem;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.UpdateAndExecuteManager;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.records.MessageRecord;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SendMessageTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A command goes to UpdateAndExecuteService as an intent and is rebuilt from it for the sync's queue. */
@RunWith(RobolectricTestRunner.class)
public class CommandQueueItemTest {

    @Test
    public void queuedMessageRoundTripsThroughTheIntent() {
        Device device = new Device();
        device.waitFor("the database", () -> Cache.getInstance().isDatabaseReady());
        MessageRecord message = new MessageRecord();
        message.setMid("mid00001");
        message.setSent(new Date(1234567));
        message.setFed(new Date(1234567));
        message.setPartner("bob");
        message.setMsg("Hi Bob");
        // The record's sent and fed times are both 1234567 ms, so a later fed value of 2000000
        // shows the update clearly.
        TaskQueueManager.getInstance().addToQueue(new SendMessageTask(RuntimeEnvironment.getApplication(), message));

        List<CommandQueueItem> queued = new ArrayList<>();
        // Each pump step passes every queue item to the list, which is never cleared, so it can
        // grow; only the first entry is inspected.
        device.waitFor("the queued command", () -> {
            UpdateAndExecuteManager.getInstance().applyToAllQueueItems(queued::add);
            return !queued.isEmpty();
        });
        CommandQueueItem item = queued.get(0);
        assertTrue(item instanceof SendMessageItem);
        // a one-on-one message outside polls; the Date is sent as ms, as the server reads it
        assertEquals(map("cmd", "sendMessage", "pid", null, "context", null, "uid", "bob", "msg", "Hi Bob", "sent", 1234567L),
                item.getParameters());

        // the server's fed time goes to the message the rebuilt item names
        ApiResponse response = new ApiResponse();
        // The response's fed time differs from the record's, so the assertion below can tell
        // whether onProcessed wrote it.
        response.setFed(new Date(2000000));
        item.onProcessed(response);
        // The cache is looked up by the mid given to the record, so this proves the rebuilt item
        // still names that message.
        assertEquals(2000000, MessageCache.getInstance().findForUpdateByMid("mid00001").getFed().getTime());
    }
}
