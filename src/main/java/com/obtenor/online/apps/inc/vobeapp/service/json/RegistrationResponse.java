/*
 * Carries the result of a registration: a success flag with an error message and, on success, the
 * user's uid, authentication token, secret, a reactivation flag and an image. All fields are
 * plain, and nothing here ties which of them are set to the value of success.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Answer of a registration.
 */
public class RegistrationResponse {

    private boolean success;

    private String errorMessage;

    private String uid;

    /**
     * Stored and returned unchanged.
     */
    private String authtoken;

    /**
     * Held as a plain String and returned unchanged by getSecret; nothing in this class clears it.
     */
    private String secret;

    /**
     * Primitive boolean, so it is false unless set.
     */
    private boolean reactivated;

    private String image;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    public String getUid() {
        return uid;
    }

    public void setUid( String uid ) {
        this.uid = uid;
    }

    public String getAuthtoken() {
        return authtoken;
    }

    public void setAuthtoken( String authtoken ) {
        this.authtoken = authtoken;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret( String secret ) {
        this.secret = secret;
    }

    public boolean isReactivated() {
        return reactivated;
    }

    public void setReactivated( boolean reactivated ) {
        this.reactivated = reactivated;
    }

    public String getImage() {
        return image;
    }

    public void setImage( String image ) {
        this.image = image;
    }
}
