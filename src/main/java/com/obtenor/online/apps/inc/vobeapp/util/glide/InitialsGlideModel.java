/*
 * Glide model for an avatar drawn from a user's initials and encoded as PNG on demand.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import android.graphics.Bitmap;

import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class InitialsGlideModel {

    /**
     * The id is the initials themselves, so equal initials share one Glide cache key.
     */
    private String id;
    private String initials;

    private byte[] imageBytes;

    public InitialsGlideModel(String initials) {
        this.id = initials;
        this.initials = initials;
    }

    public String getId() {
        return id;
    }

    /**
     * Renders once and caches the PNG bytes; each call returns a new stream positioned at the start.
     */
    public InputStream getInputStream() {
        if (imageBytes == null) {
            Bitmap bitmap = ImageUtils.createUserInitialsBitmap(initials);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            imageBytes = outputStream.toByteArray();
        }
        // Each stream wraps the same cached array, so closing one leaves later calls unaffected.
        return new ByteArrayInputStream(imageBytes);
    }
}
