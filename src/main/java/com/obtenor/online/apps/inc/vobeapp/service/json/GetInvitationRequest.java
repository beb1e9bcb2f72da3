package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request resolves an invitation code of a vobe-it link.
 */
public class GetInvitationRequest extends ApiRequest {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }
}
