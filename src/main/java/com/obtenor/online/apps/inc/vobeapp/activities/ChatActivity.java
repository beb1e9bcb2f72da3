/*
 * Shows a chat screen whose background comes from the cached poll record for the chat's pid. The
 * pid is read from the "chatPid" extra, or else from "chatContext". It keeps the attached
 * ChatFragment, so getPid, getChatPartner and isGroupChat answer from it, and they return null or
 * false before the fragment attaches.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.chat.ChatFragment;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;

public class ChatActivity extends BaseActivity {
    private static final Logger LOGGER = Logger.getLogger(ChatActivity.class);

    private ChatFragment chatFragment;

    @Override
    protected void onLocalBroadcastReceived(Context context, String message, Intent intent) {
        //nothing to do for now
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGGER.i("onCreate");
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.chat_activity, null, false);

        final Intent intent = getIntent();
        String pid = null;
        if (intent != null) {
            pid = intent.getStringExtra("chatPid");
            // A missing or null intent leaves pid null, and it is passed to Cache.getPoll as is.
            if (pid == null) {
                pid = intent.getStringExtra("chatContext");
            }
        }
        final PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        // The background is applied to the inflated view before setContentView wraps it in the
        // base root.
        BackgroundManager.getInstance().setViewBackgroundDrawable(pollRecord, getResources(), contentView);

        setContentView(contentView);
    }

    public String getPid() {
        return chatFragment != null ? chatFragment.getPid() : null;
    }

    public String getChatPartner() {
        return chatFragment != null ? chatFragment.getChatPartner() : null;
    }

    public boolean isGroupChat() { return chatFragment == null ? false : chatFragment.isGroupChat(); }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ChatFragment) {
            chatFragment = (ChatFragment)fragment;
        }
    }
}
