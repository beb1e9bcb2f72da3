/*
 * Carries the answer to a nearby polls request: a success flag and the list of polls found, both
 * set and read through plain accessors.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * Answer of a nearby polls request.
 */
public class GetNearbyPollsResponse {

    private boolean success;

    /**
     * Null until setNearbyPolls is called; nothing here ties it to success.
     */
    private List<NearbyPoll> nearbyPolls;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public List<NearbyPoll> getNearbyPolls() {
        return nearbyPolls;
    }

    public void setNearbyPolls( List<NearbyPoll> nearbyPolls ) {
        this.nearbyPolls = nearbyPolls;
    }
}
