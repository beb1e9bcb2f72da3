/*
 * Carries the answer to a profile settings request: a success flag and the list of ProfileSetting
 * entries, each stored and returned by plain accessors.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * Answer of a profile settings request.
 */
public class GetProfileSettingsResponse {

    private boolean success;

    /**
     * Null until setSettings is called; nothing here ties it to success.
     */
    private List<ProfileSetting> settings;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public List<ProfileSetting> getSettings() {
        return settings;
    }

    public void setSettings( List<ProfileSetting> settings ) {
        this.settings = settings;
    }
}
