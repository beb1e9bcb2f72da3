package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;

/**
 * A participant as exchanged via the API. Every field is a reference type and stays null until
 * set. Nothing here checks that aid, uid or the timestamps agree with each other.
 */
public class Participant {

    /**
     * Unique id of a Participant
     */
    private String aid;

    /**
     * Time of last update of this participant object
     */
    private Date lastupdate;

    /**
     * the corresponding uid of the actor
     */
    private String uid;

    /**
     * the name of the actor
     */
    private String name;

    /**
     * the id of the participant who invited this participant
     */
    private String inviteraid;

    /**
     * the interface method the participant object was invited via
     */
    private String invitedvia;

    /**
     * the time the participant was first invited
     */
    private Date invitationtime;

    /**
     * the time the participant opened the invitation the first time
     */
    private Date firstvisit;

    /**
     * the vote of the participant for the current poll
     */
    private String vote;


    /**
     * the time of the vote of the participant for the current poll
     */
    private Date votetime;

    /**
     * the time of deletion of the participant
     */
    private Date deletetime;


    /**
     * the id of the participant who deleted this participant
     */
    private String deleteraid;

    /**
     * Flag if this participant muted this poll from push notifications
     */
    public static final int FLAG_POLL_MUTED = 1;

    public String getAid() {
        return aid;
    }

    public void setAid( String aid ) {
        this.aid = aid;
    }

    /**
     * The Date accessors share the stored instance rather than copying it, so changing a returned
     * Date also changes this participant.
     */
    public Date getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate( Date lastupdate ) {
        this.lastupdate = lastupdate;
    }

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

    public String getInviteraid() {
        return inviteraid;
    }

    public void setInviteraid( String inviteraid ) {
        this.inviteraid = inviteraid;
    }

    public String getInvitedvia() {
        return invitedvia;
    }

    public void setInvitedvia( String invitedvia ) {
        this.invitedvia = invitedvia;
    }

    public Date getInvitationtime() {
        return invitationtime;
    }

    public void setInvitationtime( Date invitationtime ) {
        this.invitationtime = invitationtime;
    }

    public Date getFirstvisit() {
        return firstvisit;
    }

    public void setFirstvisit( Date firstvisit ) {
        this.firstvisit = firstvisit;
    }

    public String getVote() {
        return vote;
    }

    public void setVote( String vote ) {
        this.vote = vote;
    }


    /**
     * votetime is set independently of vote, and the setters do not keep the two in step.
     */
    public Date getVotetime() {
        return votetime;
    }

    public void setVotetime( Date votetime ) {
        this.votetime = votetime;
    }

    public String getDeleteraid() {
        return deleteraid;
    }

    public void setDeleteraid( String deleteraid ) {
        this.deleteraid = deleteraid;
    }

    /**
     * deletetime and deleteraid are separate fields; setting one leaves the other unchanged.
     */
    public Date getDeletetime() {
        return deletetime;
    }

    public void setDeletetime( Date deletetime ) {
        this.deletetime = deletetime;
    }

}
