/*
 * Data holder for one feed entry of the API's JSON, with no logic. Every field has an object type
 * and stays null when the entry lacks it. The four dates are separate fields, so a caller reads
 * whichever of them the entry's type fills.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * An item of the user's feed: a chat message ("msg") or a read acknowledgement ("ack").
 */
public class FeedItem {

    /**
     * A plain String, not an enum, so any value maps without error; callers compare it against
     * "msg" or "ack" themselves.
     */
    private String type;

    private String from;

    private String pid;

    private String context;

    private String msg;

    private Date sent;

    private Date fed;

    private Date first;

    private Date last;

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom( String from ) {
        this.from = from;
    }

    public String getPid() {
        return pid;
    }

    public void setPid( String pid ) {
        this.pid = pid;
    }

    public String getContext() {
        return context;
    }

    public void setContext( String context ) {
        this.context = context;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg( String msg ) {
        this.msg = msg;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent( Date sent ) {
        this.sent = sent;
    }

    public Date getFed() {
        return fed;
    }

    public void setFed( Date fed ) {
        this.fed = fed;
    }

    public Date getFirst() {
        return first;
    }

    public void setFirst( Date first ) {
        this.first = first;
    }

    public Date getLast() {
        return last;
    }

    public void setLast( Date last ) {
        this.last = last;
    }
}
