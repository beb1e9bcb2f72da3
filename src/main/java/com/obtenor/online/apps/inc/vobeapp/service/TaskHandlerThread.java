/*
 * A single background thread that keeps taking tasks from TaskQueueManager and runs them one after
 * another. A task that throws is logged, and the loop moves on.
 */
package com.obtenor.online.apps.inc.vobeapp.service;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

class TaskHandlerThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(TaskHandlerThread.class);

    public TaskHandlerThread() {
        super("TaskHandlerThread");
    }

    @Override
    public void run() {
        LOGGER.i("TaskHandlerThread running");
        while (true) {
            // Returns null after waiting up to one second with an empty queue, or when
            // interrupted, so the loop simply polls again.
            Task task = TaskQueueManager.getInstance().pollQueue();
            if (task != null) {
                try {
                    task.execute();
                }
                catch (Exception e) {
                    LOGGER.e("task.execute() failed", e);
                }
            }
        }
    }
}
