/*
 * Carries the result of a confirmation code request: a success flag and an error message.
 */
package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Answer of a confirmation code request.
 */
public class RequestConfirmationSmsResponse {

    private boolean success;

    /**
     * Null unless set; nothing here links it to success.
     */
    private String errorMessage;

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
}
