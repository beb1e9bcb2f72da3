package com.obtenor.online.apps.inc.vobeapp.service.json;

/**
 * This request uploads a JPEG image, base64 encoded.
 */
public class UploadImageRequest extends ApiRequest {

    private String image;

    public String getImage() {
        return image;
    }

    public void setImage( String image ) {
        this.image = image;
    }
}
