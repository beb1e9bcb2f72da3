package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request resolves the code of a vobe.me link.
 */
public class GetVobeMeContactRequest extends ApiRequest {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }
}
