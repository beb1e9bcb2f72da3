package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Used in ApiRequest.osType to tell the server which platform the client runs on.
 */
public enum OSType {
    /**
     * Android platform
     */
    ANDROID,
    /**
     * iOS platform
     */
    IOS;
}
