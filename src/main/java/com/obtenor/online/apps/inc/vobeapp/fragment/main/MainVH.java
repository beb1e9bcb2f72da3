/*
 * Base holder for every row of the main list, carrying the adapter, the click listener and the
 * views that the swipe code reads through SwipeableViewHolder. Subclasses decide swiping through
 * canBeSwiped and bind a pid in onBind.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.swipe.SwipeableViewHolder;

public abstract class MainVH extends RecyclerView.ViewHolder implements SwipeableViewHolder {
    protected MainRecordAdapter adapter;
    protected RecordClickListener recordClickListener;

    /**
     * Reported to the swipe code through getItemAlpha; PollVH lowers it to 0.7 for muted polls.
     */
    public float itemAlpha = 1.0f;
    public View contentView;
    public View backView;

    public abstract void onBind(String pid);

    public MainVH(View itemView) {
        super(itemView);

        // canBeSwiped runs here, inside the super constructor, so an override must not depend on
        // subclass fields, which are not yet set.
        if (canBeSwiped()) {
            contentView = ViewUtils.findViewById(itemView, R.id.content);
            backView = ViewUtils.findViewById(itemView, R.id.back);
        }
    }

    public void setRecordClickListener(RecordClickListener recordClickListener) {
        this.recordClickListener = recordClickListener;
    }

    @Override
    public void onSwipeProgress(float progress) {
        // animations of sub classes
    }

    /**
     * Needs contentView and backView set, which holds for swipeable holders and for NewPollVH,
     * which looks them up itself.
     */
    protected void resetSwipe() {
        contentView.setTranslationX(0);
        backView.setAlpha(0);
        backView.setVisibility(View.GONE);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public abstract boolean canBeSwiped();

    @Override
    public View getBackView() {
        return backView;
    }

    @Override
    public float getItemAlpha() {
        return itemAlpha;
    }

    @Override
    public View getItemView() {
        return itemView;
    }
}
