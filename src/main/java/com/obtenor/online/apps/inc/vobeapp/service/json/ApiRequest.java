package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Fields shared by API requests such as MatchUsersRequest. They use boxed types, so a value that
 * was never set stays null instead of falling back to 0 or false.
 */
public class ApiRequest {
    /**
     * Client type
     */
    private String actor;

    /**
     * Authentication token
     */
    private String authtoken;

    /**
     * Requesting data newer than the optionally specified timestamp.
     */
    private Long lastUpdate;

    /**
     * Current push id
     */
    private String currentPid;

    /**
     * Indicates if this is a request from a device running in background
     */
    private Boolean inBackground;


    /**
     * version identifier of the app
     */
    private String version;

    /**
     * the OS type of the client
     */
    private OSType osType;

    public String getActor() {
        return actor;
    }

    public void setActor( String actor ) {
        this.actor = actor;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public void setAuthtoken( String authtoken ) {
        this.authtoken = authtoken;
    }

    /**
     * Null means no timestamp was given, so no lower bound is requested.
     */
    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate( Long lastUpdate ) {
        this.lastUpdate = lastUpdate;
    }

    public String getCurrentPid() {
        return currentPid;
    }

    public void setCurrentPid( String currentPid ) {
        this.currentPid = currentPid;
    }

    public Boolean getInBackground() {
        return inBackground;
    }

    public void setInBackground( Boolean inBackground ) {
        this.inBackground = inBackground;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public OSType getOsType() {
        return osType;
    }

    public void setOsType( OSType osType ) {
        this.osType = osType;
    }
}
