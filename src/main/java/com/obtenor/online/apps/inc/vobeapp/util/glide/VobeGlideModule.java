/*
 * Glide configuration that keeps the disk cache in the app's internal cache directory and prefers
 * ARGB_8888 decoding; it registers no extra components.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class VobeGlideModule implements GlideModule {

    private static final Logger LOGGER = Logger.getLogger(VobeGlideModule.class);

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        LOGGER.i("applyOptions");

        // ARGB_8888 keeps alpha and full color depth at four bytes per pixel.
        builder
                .setDiskCache(new InternalCacheDiskCacheFactory(context))
                .setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
