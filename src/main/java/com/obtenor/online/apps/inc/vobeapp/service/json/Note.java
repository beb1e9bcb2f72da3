/*
 * Holds one pinned chat message of a poll: who sent it, when, the text and when it was pinned. The
 * two times are separate Date fields, and nothing here orders them.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A pinned chat message of a poll.
 */
public class Note {

    private String sender;

    private Date sent;

    private String msg;

    /**
     * Null until setPinned is called.
     */
    private Date pinned;

    public String getSender() {
        return sender;
    }

    public void setSender( String sender ) {
        this.sender = sender;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent( Date sent ) {
        this.sent = sent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg( String msg ) {
        this.msg = msg;
    }

    public Date getPinned() {
        return pinned;
    }

    public void setPinned( Date pinned ) {
        this.pinned = pinned;
    }
}
