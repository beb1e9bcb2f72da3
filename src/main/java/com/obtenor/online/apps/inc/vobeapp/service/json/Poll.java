/*
 * Represents a poll as exchanged via the API: identity, dates, appearance, flags and the nested
 * bubbles, participants, votes, pinned notes and join requests. Apart from plain accessors, only
 * isTerminated computes anything, by comparing the current time with the deadline.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;
import java.util.List;

/**
 * A poll as exchanged via the API, seen by the requesting user.
 */
public class Poll {

    private String pid;

    private String title;

    private String creatoruid;

    private Date created;

    private Date lastupdate;

    private Date deadline;

    private Date published;

    private String bgimage;

    private String color;

    /**
     * Boxed Integer, so it is null when not set, and unboxing it into an int without a null check
     * throws NullPointerException.
     */
    private Integer flags;

    /**
     * Primitive boolean, so it defaults to false when absent.
     */
    private boolean muted;

    /**
     * Each nested list is stored by reference as set and stays null until its setter is called.
     */
    private List<Bubble> bubbles;

    private List<Participant> participants;

    private List<Vote> votes;

    private List<Note> notes;

    private List<JoinPollRequest> joinPollRequests;

    public String getPid() {
        return pid;
    }

    public void setPid( String pid ) {
        this.pid = pid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getCreatoruid() {
        return creatoruid;
    }

    public void setCreatoruid( String creatoruid ) {
        this.creatoruid = creatoruid;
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

    public Date getPublished() {
        return published;
    }

    public void setPublished( Date published ) {
        this.published = published;
    }

    public String getBgimage() {
        return bgimage;
    }

    public void setBgimage( String bgimage ) {
        this.bgimage = bgimage;
    }

    public String getColor() {
        return color;
    }

    public void setColor( String color ) {
        this.color = color;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags( Integer flags ) {
        this.flags = flags;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted( boolean muted ) {
        this.muted = muted;
    }

    public List<Bubble> getBubbles() {
        return bubbles;
    }

    public void setBubbles( List<Bubble> bubbles ) {
        this.bubbles = bubbles;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public void setParticipants( List<Participant> participants ) {
        this.participants = participants;
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public void setVotes( List<Vote> votes ) {
        this.votes = votes;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes( List<Note> notes ) {
        this.notes = notes;
    }

    public List<JoinPollRequest> getJoinPollRequests() {
        return joinPollRequests;
    }

    public void setJoinPollRequests( List<JoinPollRequest> joinPollRequests ) {
        this.joinPollRequests = joinPollRequests;
    }

    /**
     * Like PollRecord.isTerminated: the deadline has been reached.
     */
    public boolean isTerminated() {
        // A null deadline means the poll never terminates. Otherwise the poll counts as terminated
        // from the deadline moment on, because compareTo returning 0 already passes. Example: a
        // deadline of 12:00:00.000 and a current time of 12:00:00.000 give true, and one
        // millisecond earlier gives false. The result follows the device clock, so it can change
        // between calls.
        return deadline != null && new Date().compareTo( deadline ) >= 0;
    }
}
