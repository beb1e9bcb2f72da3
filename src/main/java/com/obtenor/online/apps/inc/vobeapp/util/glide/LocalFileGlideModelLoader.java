/*
 * Tells Glide how to load a local-file model. Each request gets a new fetcher around the model,
 * and the requested size is ignored.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class LocalFileGlideModelLoader implements StreamModelLoader<LocalFileGlideModel> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(LocalFileGlideModel model, int width, int height) {
        return new LocalFileGlideDataFetcher(model);
    }
}
