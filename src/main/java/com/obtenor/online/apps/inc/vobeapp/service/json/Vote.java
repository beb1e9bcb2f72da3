/*
 * Holds one vote: aid and bid link it to a participant and a bubble, and two dates record its last
 * change and its deletion.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A vote of a participant for a bubble in a multi-select poll.
 */
public class Vote {

    private String aid;

    private String bid;

    private Date lastupdate;

    /**
     * Deletion is carried as this date on the vote itself; it is null until set.
     */
    private Date deletetime;

    public String getAid() {
        return aid;
    }

    public void setAid( String aid ) {
        this.aid = aid;
    }

    public String getBid() {
        return bid;
    }

    public void setBid( String bid ) {
        this.bid = bid;
    }

    public Date getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate( Date lastupdate ) {
        this.lastupdate = lastupdate;
    }

    public Date getDeletetime() {
        return deletetime;
    }

    public void setDeletetime( Date deletetime ) {
        this.deletetime = deletetime;
    }
}
