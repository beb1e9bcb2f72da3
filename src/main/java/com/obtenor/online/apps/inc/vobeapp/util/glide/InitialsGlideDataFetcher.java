/*
 * Glide fetcher that serves an initials avatar as a stream. loadData hands out a stream from the
 * model, while cleanup closes a stream taken from the model and then drops the model.
 */
package com.obtenor.online.apps.inc.vobeapp.util.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;

public class InitialsGlideDataFetcher implements DataFetcher<InputStream> {

    private InitialsGlideModel model;

    public InitialsGlideDataFetcher(InitialsGlideModel model) {
        this.model = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        return model.getInputStream();
    }

    @Override
    public void cleanup() {
        if (model != null) {
            InputStream inputStream = model.getInputStream();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // Once the model is dropped, getId and loadData have nothing to read, so the fetcher is
        // not reused after cleanup.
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
