/*
 * Moves command items between Android components and a worker thread. addToService writes an item
 * into an Intent and starts UpdateAndExecuteService. That service rebuilds the item and calls
 * addToQueue. The thread started in the constructor is the queue's intended consumer, through
 * drainQueue, and wakeUp is passed on to it.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import android.content.Context;
import android.content.Intent;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class UpdateAndExecuteManager {
    private static final Logger LOGGER = Logger.getLogger(UpdateAndExecuteManager.class);
    private static final UpdateAndExecuteManager INSTANCE = new UpdateAndExecuteManager();
    private final LinkedBlockingQueue<CommandQueueItem> queue = new LinkedBlockingQueue<>();
    private final UpdateAndExecuteThread thread = new UpdateAndExecuteThread();

    public static UpdateAndExecuteManager getInstance() {
        return INSTANCE;
    }

    private UpdateAndExecuteManager() {
        thread.start();
    }

    public void addToService(Context context, CommandQueueItem commandQueueItem) {
        // The item is sent through an Intent rather than queued directly, so it reaches the
        // service, which can ask for redelivery.
        final Intent intent = new Intent(context, UpdateAndExecuteService.class);
        commandQueueItem.writeToIntent(intent);
        LOGGER.i("startService for " + commandQueueItem.getCommandName() + " command");
        context.startService(intent);
    }

    void addToQueue(final CommandQueueItem task) {
        queue.add(task);
    }

    int drainQueue(List<CommandQueueItem> commandQueueItems, int maxItems) {
        // Moves up to maxItems items into the list in FIFO order and returns how many it moved, 0
        // when the queue is empty.
        return queue.drainTo(commandQueueItems, maxItems);
    }

    public void applyToAllQueueItems(ItemConsumer itemConsumer) {
        // The LinkedBlockingQueue iterator is weakly consistent, so items added or drained at the
        // same time may or may not be visited.
        for (CommandQueueItem commandQueueItem: queue) {
            itemConsumer.consume(commandQueueItem);
        }
    }

    public void wakeUp() {
        thread.wakeUp();
    }

    public interface ItemConsumer {
        void consume(CommandQueueItem commandQueueItem);
    }
}
