/*
 * Carries a user as exchanged via the API: uid, name, image, cidh, type and two timestamps. type
 * is kept as a raw String, and UserRecord maps its own copy to UserType when it checks for
 * deletion.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A user as exchanged via the API. type is the relation to the requesting user, see UserType.
 */
public class User {

    private String uid;

    private String name;

    private String image;

    private String cidh;

    /**
     * Stored as text rather than as UserType, so any value passes through unchanged.
     */
    private String type;

    private Date lastupdate;

    /**
     * Kept apart from lastupdate, so a change in the relationship and a change in the user's own
     * data can carry different times.
     */
    private Date relationshipUpdated;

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

    public String getCidh() {
        return cidh;
    }

    public void setCidh( String cidh ) {
        this.cidh = cidh;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public Date getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate( Date lastupdate ) {
        this.lastupdate = lastupdate;
    }

    public Date getRelationshipUpdated() {
        return relationshipUpdated;
    }

    public void setRelationshipUpdated( Date relationshipUpdated ) {
        this.relationshipUpdated = relationshipUpdated;
    }
}
