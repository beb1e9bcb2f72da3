/*
 * Plain data holder that a JSON mapper fills from an API reply; it has no logic. Every field has
 * an object type, so a field that the reply lacks stays null. Boxed Integer and Boolean let a
 * caller tell a missing value apart from 0 or false.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

import java.util.Date;
import java.util.List;

/**
 * Answer of the API endpoints, e.g. /api/execute: the objects changed since lastUpdate and the
 * number of processed commands.
 */
public class ApiResponse {

    /**
     * users, polls and feed are null, not empty lists, when the reply leaves them out, so loops
     * over them need a null check first.
     */
    private List<User> users;

    private List<Poll> polls;

    private List<FeedItem> feed;

    private Date lastUpdate;

    private List<String> online;

    /**
     * null when the reply carries no count, which differs from a count of 0.
     */
    private Integer processed;

    private ServerSettings settings;

    private Date fed;

    private String errorMessage;

    /**
     * A reply without success gives null here; unboxing it straight into a boolean would throw
     * NullPointerException.
     */
    private Boolean success;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers( List<User> users ) {
        this.users = users;
    }

    public List<Poll> getPolls() {
        return polls;
    }

    public void setPolls( List<Poll> polls ) {
        this.polls = polls;
    }

    public List<FeedItem> getFeed() {
        return feed;
    }

    public void setFeed( List<FeedItem> feed ) {
        this.feed = feed;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate( Date lastUpdate ) {
        this.lastUpdate = lastUpdate;
    }

    public List<String> getOnline() {
        return online;
    }

    public void setOnline( List<String> online ) {
        this.online = online;
    }

    public Integer getProcessed() {
        return processed;
    }

    public void setProcessed( Integer processed ) {
        this.processed = processed;
    }

    public ServerSettings getSettings() {
        return settings;
    }

    public void setSettings( ServerSettings settings ) {
        this.settings = settings;
    }

    public Date getFed() {
        return fed;
    }

    public void setFed( Date fed ) {
        this.fed = fed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess( Boolean success ) {
        this.success = success;
    }
}
