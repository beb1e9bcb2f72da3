package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * This request fetches the user's profile settings of the given keys.
 */
public class GetProfileSettingsRequest extends ApiRequest {

    private List<String> keys;

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys( List<String> keys ) {
        this.keys = keys;
    }
}
