/*
 * Carries the answer to a settings request: a success flag and the list of Setting name and value
 * pairs, each stored and returned by plain accessors.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * Answer of a settings request.
 */
public class GetSettingsResponse {

    private boolean success;

    /**
     * Null until setSettings is called; nothing here ties it to success.
     */
    private List<Setting> settings;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings( List<Setting> settings ) {
        this.settings = settings;
    }
}
