/*
 * Glide model for an image file on local storage, keyed by its file name together with a version.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileGlideModel {

    private String id;
    private String filename;
    private InputStream inputStream;

    public LocalFileGlideModel(String filename, String version) {
        // Because the version is part of the id, a new version of the same file gets a new Glide
        // cache key, such as "a.png;2" after "a.png;1".
        this.id = filename + ";" + version;
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Opens the file and returns the same stream on later calls until that stream is closed.
     */
    public InputStream getInputStream() throws FileNotFoundException {
        if (inputStream == null || isClosed(inputStream)) {
            inputStream = new FileInputStream(filename);
        }
        return inputStream;
    }

    /**
     * FileInputStream.available throws an IOException once the stream is closed, and that
     * exception is taken as the closed signal.
     */
    private static boolean isClosed(InputStream stream) {
        try {
            stream.available();
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
