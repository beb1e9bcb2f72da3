package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Type exchanged via API for a vobe me link request result.
 *
 */
public class GetVobeMeLinkResponse {

    /**
     * Share link.
     */
    private String vobeMeLink;

    /**
     * Null until set. Holds the share link exactly as received.
     */
    public String getVobeMeLink() {
        return vobeMeLink;
    }

    public void setVobeMeLink( String vobeMeLink ) {
        this.vobeMeLink = vobeMeLink;
    }
}
