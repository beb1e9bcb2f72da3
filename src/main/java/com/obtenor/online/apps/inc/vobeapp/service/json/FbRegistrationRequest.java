package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request performs a facebook registration.
 *
 */
public class FbRegistrationRequest {
    /**
     * Unique Facebook ID
     */
    private String fbuid;

    /**
     * Name of the user as given by Facebook
     */
    private String fbname;

    /**
     * Facebook auth token
     */
    private String accesstoken;

    /**
     * Device Type
     */
    private String devicetype;

    /**
     * Version of app
     */
    private String version;

    /**
     * The locale of the user
     */
    private String locale;

    /**
     * URL of Facebook image
     */
    private String fbImageURL;

    /**
     * @return the uid
     */
    public String getFbuid() {
        return fbuid;
    }

    /**
     * @param fbuid the uid to set
     */
    public void setFbuid( String fbuid ) {
        this.fbuid = fbuid;
    }

    /**
     * @return the fbusername
     */
    public String getFbname() {
        return fbname;
    }

    /**
     * @param fbname the fbusername to set
     */
    public void setFbname( String fbname ) {
        this.fbname = fbname;
    }

    /**
     * @return the accesstoken
     */
    public String getAccesstoken() {
        return accesstoken;
    }

    /**
     * @param accesstoken the accesstoken to set
     */
    public void setAccesstoken( String accesstoken ) {
        // The Facebook token is kept as a plain String and is sent exactly as set.
        this.accesstoken = accesstoken;
    }

    /**
     * @return the devicetype
     */
    public String getDevicetype() {
        return devicetype;
    }

    /**
     * @param devicetype the devicetype to set
     */
    public void setDevicetype( String devicetype ) {
        this.devicetype = devicetype;
    }

    /**
     * The accessors below store and return values exactly as given, without validation or
     * defaulting.
     */
    public void setLocale( String locale ) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    public String getFbImageURL() {
        return fbImageURL;
    }

    public void setFbImageURL( String fbImageURL ) {
        this.fbImageURL = fbImageURL;
    }

    /**
     * This class does not extend ApiRequest, so it carries its own version field and has no actor
     * or authtoken.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }
}
