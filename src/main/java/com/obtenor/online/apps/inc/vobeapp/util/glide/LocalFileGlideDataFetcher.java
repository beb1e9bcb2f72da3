/*
 * Glide fetcher for a local image file. loadData returns the model's file stream, and cleanup
 * closes that stream and then releases the model.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class LocalFileGlideDataFetcher implements DataFetcher<InputStream> {

    private static final Logger LOGGER = Logger.getLogger(LocalFileGlideDataFetcher.class);

    private LocalFileGlideModel model;

    public LocalFileGlideDataFetcher(LocalFileGlideModel model) {
        this.model = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        return model.getInputStream();
    }

    @Override
    public void cleanup() {
        if (model != null) {
            try {
                // While the stream from loadData is still open, the model returns that same
                // stream, so this closes it. If it is already closed, a new one is opened and then
                // closed.
                InputStream inputStream = model.getInputStream();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        model = null;
    }

    @Override
    public String getId() {
        return model.getId();
    }

    @Override
    public void cancel() {
    }
}
