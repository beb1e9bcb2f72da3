package com.obtenor.online.apps.inc.vobeapp.service;

/**
 * Marker for tasks that are not queued again while an equal task is still waiting in the queue.
 */
public interface UniqueTask {
}
