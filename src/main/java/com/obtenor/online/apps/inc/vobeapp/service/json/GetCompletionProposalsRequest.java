/*
 * Adds a location to the ApiRequest fields as two boxed doubles; a field left unset stays null
 * rather than 0.0.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request fetches poll title proposals for a location.
 */
public class GetCompletionProposalsRequest extends ApiRequest {

    private Double longitude;

    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude( Double longitude ) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude( Double latitude ) {
        this.latitude = latitude;
    }
}
