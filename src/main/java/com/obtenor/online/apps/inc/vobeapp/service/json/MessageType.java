package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Message type
 *
 */
public enum MessageType {
    /**
     * SMS service
     */
    SMS,
    /**
     * Voice call service
     */
    VOICE
}
