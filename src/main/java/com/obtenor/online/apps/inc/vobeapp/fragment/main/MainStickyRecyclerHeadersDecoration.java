/*
 * Sticky header decoration that paints each header over a black background whose alpha follows the
 * row below it, then hands drawing to the library. The header is fully opaque while that row's top
 * is at or above zero and fades out as the row moves down, reaching transparent at the header's
 * height.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.main;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

public class MainStickyRecyclerHeadersDecoration extends StickyRecyclerHeadersDecoration {

    public MainStickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void onDrawHeader(Canvas canvas, RecyclerView parent, View headerView, Rect offset, View child) {
        // Changes the alpha channel of the header background depending on child view position.
        //   child.top 0 => header is fully opaque
        //   child.top headerHeight => header is fully transparent

        float alpha;

        // A row at or below the header's bottom edge leaves the header fully transparent.
        if (child.getTop() < offset.bottom) {
            int headerHeight = offset.height();
            float childTop = Math.max(0, child.getTop());
            // Example: header height 100, row top 40 gives (100 - 40) / 100 = 0.6, so alpha 153; a
            // negative top is clamped to 0 and gives 255.
            alpha = (headerHeight - childTop) / headerHeight;
        }
        else {
            alpha = 0;
        }

        headerView.setBackgroundResource(android.R.color.black);
        // mutate keeps the alpha change from reaching other views that share the same black
        // drawable state.
        Drawable background = headerView.getBackground().mutate();
        int backgroundAlpha = (int) (alpha * 255);
        background.setAlpha(backgroundAlpha);

        super.onDrawHeader(canvas, parent, headerView, offset, child);
    }
}
