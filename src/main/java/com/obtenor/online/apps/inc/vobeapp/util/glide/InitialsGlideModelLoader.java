/*
 * Tells Glide how to load an initials model. Each request gets a new fetcher around that model,
 * and the requested width and height are not used.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class InitialsGlideModelLoader implements StreamModelLoader<InitialsGlideModel> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(InitialsGlideModel model, int width, int height) {
        return new InitialsGlideDataFetcher(model);
    }
}
