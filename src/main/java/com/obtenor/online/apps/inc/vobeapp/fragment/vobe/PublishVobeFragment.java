/*
 * Hosts a PublishPollView for one poll, forwarding resume and pause to it and handing it the poll
 * record once both the view and the record exist, whichever comes first. A local "poll_updated"
 * broadcast that names the shown poll's pid makes the fragment reload that poll from the cache and
 * push it to the view again. Broadcasts about other polls are ignored.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.vobe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.BaseFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.invitation.PublishPollView;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class PublishVobeFragment extends BaseFragment
{
    private PollRecord pollRecord;

    private ViewGroup contentView;
    private PublishPollView publishPollView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        contentView = (ViewGroup) layoutInflater.inflate( R.layout.fragment_pool_qr_code, viewGroup, false );

        publishPollView = (PublishPollView) ViewUtils.findViewById(contentView, R.id.publish_poll_view);

        updateUI();

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Depends on onCreateView having set publishPollView.
        publishPollView.onResume();
    }

    @Override
    public void onPause()
    {
        // The view is paused before super.onPause, the reverse of onResume, where it resumes after
        // super.onResume.
        publishPollView.onPause();

        super.onPause();
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        switch (action) {
            case "poll_updated":
                String pid = intent.getStringExtra("pid");
                // TextUtils.equals treats two null pids as equal, and a null pollRecord means
                // nothing is shown yet, so nothing is reloaded.
                if (pollRecord != null && TextUtils.equals(pollRecord.getPid(), pid)) {
                    setPollRecord(Cache.getInstance().getPoll(pid));
                }
                break;
        }
    }

    public void setPollRecord(PollRecord pollRecord) {
        this.pollRecord = pollRecord;
        updateUI();
    }

    private void updateUI() {
        // Lets setPollRecord run before onCreateView; onCreateView calls updateUI again once the
        // view exists.
        if (contentView == null || pollRecord == null) {
            return;
        }

        publishPollView.setPollRecord(pollRecord);
    }
}
