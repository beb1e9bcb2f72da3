/*
 * Data holder for one bubble in the API's JSON, with one getter and one setter per field and no
 * logic. All fields have object types, so any value missing from the JSON stays null, including
 * flags. The dates are java.util.Date, so the mapper in use decides their format on the wire.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A bubble as exchanged via the API. flags bit 1 marks a decided result.
 */
public class Bubble {

    private String bid;

    private String title;

    private String creatoraid;

    private Date created;

    private Date lastupdate;

    private Date deadline;

    private String bgimage;

    private String deleteraid;

    private Date deletetime;

    /**
     * Boxed, so it is null when the JSON has no flags; check for null before testing any bit.
     */
    private Integer flags;

    public String getBid() {
        return bid;
    }

    public void setBid( String bid ) {
        this.bid = bid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getCreatoraid() {
        return creatoraid;
    }

    public void setCreatoraid( String creatoraid ) {
        this.creatoraid = creatoraid;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated( Date created ) {
        this.created = created;
    }

    public Date getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate( Date lastupdate ) {
        this.lastupdate = lastupdate;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline( Date deadline ) {
        this.deadline = deadline;
    }

    public String getBgimage() {
        return bgimage;
    }

    public void setBgimage( String bgimage ) {
        this.bgimage = bgimage;
    }

    public String getDeleteraid() {
        return deleteraid;
    }

    public void setDeleteraid( String deleteraid ) {
        this.deleteraid = deleteraid;
    }

    public Date getDeletetime() {
        return deletetime;
    }

    public void setDeletetime( Date deletetime ) {
        this.deletetime = deletetime;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags( Integer flags ) {
        this.flags = flags;
    }
}
