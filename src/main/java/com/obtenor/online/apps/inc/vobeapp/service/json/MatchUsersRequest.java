package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.List;

/**
 * This request performs a match of user hashes.
 *
 */
public class MatchUsersRequest extends ApiRequest {

    /** Unique Facebook ID of the actual user**/
    private String actorFbuid;

    /**
     * List of hashes of contact data
     */
    private List<String> cidhs;

    /**
     * @return the cidhs
     */
    public List<String> getCidhs() {
        // Returns the list that was set, not a copy, so changes to it show up in this request.
        return cidhs;
    }

    /**
     * @param cidhs the cidhs to set
     */
    public void setCidhs( List<String> cidhs ) {
        // Stores the caller's list itself, so later edits by the caller change this request.
        this.cidhs = cidhs;
    }

    /**
     * @return the actorFbuid
     */

    public String getActorFbuid() {
        return actorFbuid;
    }

    /**
     * @param actorFbuid the uid to set
     */
    public void setActorFbuid( String actorFbuid ) {
        this.actorFbuid = actorFbuid;
    }

}
