package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * Answer of an image upload: the id of the stored image.
 */
public class UploadImageResponse {

    private boolean success;

    private String iid;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess( boolean success ) {
        this.success = success;
    }

    public String getIid() {
        return iid;
    }

    public void setIid( String iid ) {
        this.iid = iid;
    }
}
