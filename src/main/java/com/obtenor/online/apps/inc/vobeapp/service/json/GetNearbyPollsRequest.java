/*
 * Adds longitude, latitude and radius to the ApiRequest fields as boxed doubles, so each stays
 * null until it is set. Longitude is declared before latitude, so set them by name and not by
 * position.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request fetches the published polls within radius of a location.
 */
public class GetNearbyPollsRequest extends ApiRequest {

    private Double longitude;

    private Double latitude;

    private Double radius;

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

    public Double getRadius() {
        return radius;
    }

    public void setRadius( Double radius ) {
        this.radius = radius;
    }
}
