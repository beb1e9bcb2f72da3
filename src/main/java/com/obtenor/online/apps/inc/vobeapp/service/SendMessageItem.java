/*
 * Wraps a "sendMessage" command together with the id of the message it sends (mid). writeToIntent
 * and readFromIntent carry mid alongside whatever the superclass writes, so an item rebuilt from
 * an Intent keeps its message id. When the server reply arrives, onProcessed stores the returned
 * fed value in the message cache and hands it to an EventUpdate. It then tells local listeners
 * through a "chat_message_fed" broadcast that carries both mid and fed.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.obtenor.online.apps.inc.vobeapp.BubblesApp;
import com.obtenor.online.apps.inc.vobeapp.service.cache.MessageCache;
import com.obtenor.online.apps.inc.vobeapp.service.json.ApiResponse;
import com.obtenor.online.apps.inc.vobeapp.service.logic.EventUpdate;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class SendMessageItem extends CommandQueueItem {
    private static final Logger LOGGER = Logger.getLogger(SendMessageItem.class);
    private String mid;
    /**
     * Leaves mid null until readFromIntent fills it from an Intent.
     */
    public SendMessageItem() {
        super("sendMessage");
    }
    public SendMessageItem(final String mid) {
        super("sendMessage");
        this.mid = mid;
    }

    @Override
    public void onProcessed(ApiResponse apiResponse) {
        // The superclass runs first. The cache, the event update and the broadcast below then all
        // receive the same fed value from the response.
        super.onProcessed(apiResponse);
        LOGGER.i("onProcessed: mid=" + mid + ", fed=" + apiResponse.getFed());
        MessageCache.getInstance().integrateFed(mid, apiResponse.getFed());
        EventUpdate eventUpdate = new EventUpdate();
        eventUpdate.integrateMessageSentByCurrentUser(this, apiResponse.getFed());
        // The broadcast goes out with action "localBroadcast", with "chat_message_fed" in its
        // "message" extra and with mid and fed as extras.
        LocalBroadcastManager.getInstance(BubblesApp.getContext()).sendBroadcast(Task.createLocalBroadcast("chat_message_fed").putExtra("mid", mid).putExtra("fed", apiResponse.getFed()));
    }

    @Override
    public void writeToIntent(final Intent intent) {
        super.writeToIntent(intent);
        intent.putExtra("mid", mid);
    }
    @Override
    public void readFromIntent(final Intent intent) {
        super.readFromIntent(intent);
        mid = intent.getStringExtra("mid");
    }
}
