package com.obtenor.online.apps.inc.vobeapp;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's GL driver (robolectric.properties): this host has none, so every GLES10 call draws nothing; texture
 * names are handed out as a driver does, so that the app's textures get ids.
 */
@Implements(GLES10.class)
public class ShadowGLES10 {

    private static int lastTexture;

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            textures[offset + i] = ++lastTexture;
        }
    }
}
