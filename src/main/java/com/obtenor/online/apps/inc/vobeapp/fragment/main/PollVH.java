/*
 * Row for regular polls: it can be swiped, dims muted polls and turns taps on the row, its buttons
 * and the state icon into RecordClickListener actions. A long press reports LONG_CLICK.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.service.cache.Cache;
import com.obtenor.online.apps.inc.vobeapp.service.records.PollRecord;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.tooltip.TooltipManager;

public class PollVH extends AbstractPollVH implements View.OnClickListener, View.OnLongClickListener {

    public static PollVH create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_poll, parent, false);
        return new PollVH(view);
    }

    public View addToFavorites;
    public ImageView mute;
    public View delete;

    /**
     * Chooses what a tap on stateView does: the tooltip when true, MUTE when false.
     */
    private boolean swipeHintShown;

    public PollVH(View itemView) {
        super(itemView);

        addToFavorites = ViewUtils.findViewById(itemView, R.id.addToFavorites);
        mute = (ImageView) ViewUtils.findViewById(itemView, R.id.mute);
        delete = ViewUtils.findViewById(itemView, R.id.delete);

        itemView.setClickable(true);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        addToFavorites.setOnClickListener(this);
        mute.setOnClickListener(this);
        delete.setOnClickListener(this);
        stateView.setOnClickListener(this);
    }

    @Override
    public void onBind(String pid) {
        super.onBind(pid);

        PollRecord pollRecord = Cache.getInstance().getPoll(pid);
        boolean muted = pollRecord != null && pollRecord.isMuted();

        // Hidden on every bind, so ADD_TO_FAVORITES is not reachable through this view as bound.
        addToFavorites.setVisibility(View.GONE);

        mute.setImageResource(muted ? R.drawable.ic_muted_black : R.drawable.ic_stop);
        mute.setVisibility(View.VISIBLE);

        // The hint needs an adapter with the hint enabled; MainRecordAdapter disables it, so rows
        // under it take the else branch.
        if (!muted && adapter != null && !adapter.isSwipeHintDisabled()) {
            stateView.setImageResource(R.drawable.ic_swipe_hint);
            stateView.setVisibility(View.VISIBLE);
            swipeHintShown = true;
        }
        else {
            stateView.setImageResource(R.drawable.ic_muted_black);
            stateView.setVisibility(muted ? View.VISIBLE : View.INVISIBLE);
            swipeHintShown = false;
        }

        // Stored in itemAlpha as well, so the swipe code reads the same dimmed value.
        itemAlpha = muted ? 0.7f : 1.0f;
        contentView.setAlpha(itemAlpha);
        contentView.invalidate();
    }

    @Override
    public boolean canBeSwiped() {
        return true;
    }

    @Override
    public void onSwipeProgress(float progress) {
        // align visibility of stateView image with the end of swipe
        stateView.setAlpha(1 - progress);
    }

    @Override
    public void onClick(View v) {
        RecordClickListener.Action action = null;

        if (v == contentView || v == itemView) {
            action = RecordClickListener.Action.SHOW;
        }
        else if (v == delete) {
            action = RecordClickListener.Action.DELETE;
        }
        else if (v == mute) {
            action = RecordClickListener.Action.MUTE;
        }
        else if (v == addToFavorites) {
            action = RecordClickListener.Action.ADD_TO_FAVORITES;
        }
        else if (v == stateView) {
            float currentAlpha = stateView.getAlpha();

            // Taps are ignored while the icon has faded below 0.1, such as late in a swipe.
            if (currentAlpha > 0.1f) {

                if (swipeHintShown) {
                    TooltipManager.getInstance(adapter.getParentActivity()).create(0)
                            .anchor(stateView, TooltipManager.Gravity.LEFT)
                            .text(R.string.tooltip_swipe_hint)
                            .closePolicy(TooltipManager.ClosePolicy.TouchOutside, 2000L)
                            .show();
                }
                else {
                    action = RecordClickListener.Action.MUTE;
                }
            }
        }

        if (action != null) {
            recordClickListener.onRecordClick(itemView, pid, action);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        recordClickListener.onRecordClick(itemView, pid, RecordClickListener.Action.LONG_CLICK);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
