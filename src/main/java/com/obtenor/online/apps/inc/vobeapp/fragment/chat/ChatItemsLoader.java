/*
 * Loads one chat's items off the main thread for a LoaderManager: loadInBackground builds a
 * LoadChatItems from the constructor's fixed arguments and executes it. deliverResult caches each
 * result. onStartLoading redelivers the cache and reloads only when nothing is cached or the
 * content has changed, and onReset drops the cache. The arguments are final, so another chat or
 * date needs a new loader.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.chat;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.obtenor.online.apps.inc.vobeapp.view.colors.ColorSchema;

import java.util.Date;

/**
 * Runs LoadChatItems in the background. The last result is kept so it can be redelivered without
 * reloading.
 */
public class ChatItemsLoader extends AsyncTaskLoader<LoadChatItems.Result> {
    private final boolean isGroupChat;
    private final String pid;
    private final String chatPartner;
    private final Date date;
    private final int flags;
    private final ColorSchema colorSchema;
    /**
     * Last delivered result: null until the first load finishes, and null again after a reset.
     */
    private LoadChatItems.Result result;

    public ChatItemsLoader(Context context, boolean isGroupChat, String pid, String chatPartner, Date date, int flags,
                           ColorSchema colorSchema) {
        super(context);
        this.isGroupChat = isGroupChat;
        this.pid = pid;
        this.chatPartner = chatPartner;
        this.date = date;
        this.flags = flags;
        this.colorSchema = colorSchema;
    }

    @Override
    public LoadChatItems.Result loadInBackground() {
        return new LoadChatItems(isGroupChat, pid, chatPartner, date, flags, colorSchema).execute();
    }

    @Override
    public void deliverResult(LoadChatItems.Result result) {
        this.result = result;
        // A result that arrives while the loader is stopped is cached but not passed on; the next
        // onStartLoading delivers it.
        if (isStarted()) super.deliverResult(result);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) deliverResult(result);
        // takeContentChanged also clears the flag set by onContentChanged, so one change causes
        // exactly one reload, even when a cached result was just delivered.
        if (takeContentChanged() || result == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load, then forgets the cache so that the next start loads afresh.
        super.onReset();
        onStopLoading();
        result = null;
    }
}
