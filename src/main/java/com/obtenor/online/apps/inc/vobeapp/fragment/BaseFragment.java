/*
 * Base fragment that shows an optional progress view, tells a listener when its view is ready, and
 * listens for local broadcasts only while resumed. onResume registers the receiver and sets the
 * running flag, and onPause clears the flag and unregisters, so onLocalBroadcastReceived runs only
 * between those calls. The progress calls use the layout's own progress view when there is one and
 * otherwise pass to a BaseActivity host.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

public class BaseFragment extends Fragment
{
    private Listener listener;
    private View progressBar;

    /**
     * True only from the end of onResume until the start of onPause.
     */
    private boolean isRunning;

    public interface Listener
    {
        public void onViewCreated(BaseFragment fragment, View view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The progress view is optional: if the layout has no view with this id, the field stays
        // null and showProgress and hideProgress fall back to the host activity.
        this.progressBar = view.findViewById(R.id.progress);
        if (progressBar != null)
        {
            ViewUtils.initProgress(progressBar);
        }

        // This runs after the progress view is set up. A listener set after this point is not
        // called for the current view.
        if (listener != null)
        {
            listener.onViewCreated(this, view);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Once the view is destroyed, dropping this reference sends later progress calls to the
        // host activity rather than to a detached view.
        progressBar = null;

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This registration is paired with the unregister in onPause. Only intents with the action
        // "localBroadcast" are delivered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localBroadcastReceiver, new IntentFilter("localBroadcast"));

        isRunning = true;
    }

    @Override
    public void onPause()
    {
        isRunning = false;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);

        super.onPause();
    }

    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra gives a null message, which is passed on unchanged together with the
            // full intent.
            String message = intent.getStringExtra("message");
            onLocalBroadcastReceived(context, message, intent);
        }
    };

    /**
     * This hook does nothing by default. Subclasses override it to react to broadcasts that arrive
     * while the fragment is resumed.
     */
    protected void onLocalBroadcastReceived(Context context, String message, Intent intent)
    {
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void showProgress()
    {
        if (progressBar != null)
        {
            ViewUtils.showProgress(progressBar);
        }
        else if (getActivity() instanceof BaseActivity)
        {
            ((BaseActivity) getActivity()).showProgress();
        }
    }

    public void hideProgress()
    {
        if (progressBar != null)
        {
            ViewUtils.hideProgress(progressBar);
        }
        else if (getActivity() instanceof BaseActivity)
        {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
