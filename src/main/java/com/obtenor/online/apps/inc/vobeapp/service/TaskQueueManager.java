/*
 * A process-wide FIFO queue of Tasks. Creating the instance starts its one handler thread, so the
 * first getInstance call starts processing. A UniqueTask is not added while an equal task is still
 * waiting.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskQueueManager {
    private static final Logger LOGGER = Logger.getLogger(TaskQueueManager.class);
    private static final TaskQueueManager INSTANCE = new TaskQueueManager();
    private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
    private final TaskHandlerThread thread = new TaskHandlerThread();

    public static TaskQueueManager getInstance() {
        return INSTANCE;
    }

    private TaskQueueManager() {
        thread.start();
    }

    public void addToQueue(final Task task) {
        // contains compares with equals and sees only waiting tasks. A task already taken by the
        // thread is no longer in the queue, so an equal one can be added again.
        if (!(task instanceof UniqueTask) || !queue.contains(task)) {
            queue.add(task);
        }
    }

    Task pollQueue() {
        try {
            return queue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
