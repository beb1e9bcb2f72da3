/*
 * Holds one user's request to join a poll as exchanged in JSON: uid, display name, image and a
 * last update time, each a plain field with getter and setter.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A request of a user to join a published poll.
 */
public class JoinPollRequest {

    /**
     * It extends no base class, unlike GetUsersRequest, so it carries no fields from ApiRequest.
     */
    private String uid;

    private String name;

    private String image;

    private Date lastupdate;

    public String getUid() {
        return uid;
    }

    public void setUid( String uid ) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage( String image ) {
        this.image = image;
    }

    public Date getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate( Date lastupdate ) {
        this.lastupdate = lastupdate;
    }
}
