package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Settings a Server can provide.
 *
 */
public class ServerSettings {

    /**
     * Null when the server sends no interval.
     */
    public Long getUpdateinterval() {
        return updateinterval;
    }

    public void setUpdateinterval( Long updateinterval ) {
        this.updateinterval = updateinterval;
    }

    /**
     * Time interval for updating event data
     */
    private Long updateinterval;

}
