/*
 * Holds the uids of the users to fetch, added to what ApiRequest carries; the list is stored by
 * reference as passed.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * This request fetches users by uid.
 */
public class GetUsersRequest extends ApiRequest {

    private List<String> uids;

    public List<String> getUids() {
        return uids;
    }

    public void setUids( List<String> uids ) {
        this.uids = uids;
    }
}
