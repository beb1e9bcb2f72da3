package com.obtenor.online.apps.inc.vobeapp.view.swipe;

import android.view.View;

/**
 * The back view's width sets how far the content slides left to open.
 */
public interface SwipeableViewHolder {

    /**
     * @return content
     */
    View getContentView();

    /**
     * 隐藏在底下的  “按钮” 部分 View
     *
     * @return the back view
     */
    View getBackView();

    /**
     * @return entire item view
     */
    View getItemView();


    /**
     * This is the upper bound for the back view's alpha; it is multiplied by the swipe progress,
     * from 0 to 1.
     */
    float getItemAlpha();

    /**
     * 滑动进度的回调刷新
     *
     * @param percentage the percentage to update view
     */
    void onSwipeProgress(float percentage);

    /**
     * 滑动限制（是否可滑动）
     *
     * @return true, if item can be swiped
     */
    boolean canBeSwiped();
}
