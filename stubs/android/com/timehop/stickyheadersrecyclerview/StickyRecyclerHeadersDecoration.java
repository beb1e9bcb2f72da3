/*
 * Stand-in for the sticky-headers RecyclerView library's decoration (see StickyRecyclerHeadersAdapter): it keeps
 * room for a header above the first row of each header group and draws the headers over the list, the topmost one
 * stuck to the top until the next group's header pushes it away. Subclasses may restyle a header in onDrawHeader.
 */
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter adapter;
    private final LongSparseArray<RecyclerView.ViewHolder> headers = new LongSparseArray<>();
    private final LongSparseArray<Rect> headerRects = new LongSparseArray<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsGroup(position)) {
            outRect.set(0, getHeaderView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        headerRects.clear();
        long drawnTopId = Long.MIN_VALUE;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            long headerId = adapter.getHeaderId(position);
            if (headerId < 0) {
                continue;
            }
            boolean first = drawnTopId == Long.MIN_VALUE;
            if (!first && !startsGroup(position)) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int top = child.getTop() - header.getHeight();
            if (first) {
                // the topmost header sticks to the top, and the next group's header pushes it up
                top = Math.max(0, top);
                int next = nextGroupTop(parent, i, headerId);
                if (next != Integer.MIN_VALUE) {
                    top = Math.min(top, next - 2 * header.getHeight());
                }
                drawnTopId = headerId;
            }
            Rect offset = new Rect(child.getLeft(), top, child.getLeft() + header.getWidth(), top + header.getHeight());
            headerRects.put(headerId, offset);
            onDrawHeader(canvas, parent, header, offset, child);
        }
    }

    private int nextGroupTop(RecyclerView parent, int from, long headerId) {
        for (int i = from + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && startsGroup(position) && adapter.getHeaderId(position) != headerId) {
                return child.getTop();
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Draws the header view at the offset; firstView is the row the header belongs to. */
    protected void onDrawHeader(Canvas canvas, RecyclerView parent, View header, Rect offset, View firstView) {
        canvas.save();
        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }

    /** Drops the cached header views, so the next layout builds them from the adapter anew. */
    public void invalidateHeaders() {
        headers.clear();
        headerRects.clear();
    }

    /** The position of the row whose header is drawn at (x, y), or -1. */
    public int findHeaderPositionUnder(RecyclerView parent, int x, int y) {
        for (int i = 0; i < headerRects.size(); i++) {
            if (headerRects.valueAt(i).contains(x, y)) {
                long headerId = headerRects.keyAt(i);
                for (int position = 0; position < adapter.getItemCount(); position++) {
                    if (adapter.getHeaderId(position) == headerId) {
                        return position;
                    }
                }
            }
        }
        return -1;
    }

    public View getHeaderView(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            // a header is bound once, when it is made; invalidateHeaders() drops it for a fresh one
            holder = adapter.onCreateHeaderViewHolder(parent, headerId);
            adapter.onBindHeaderViewHolder(holder, position);
            headers.put(headerId, holder);
        }
        View header = holder.itemView;
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    long getHeaderId(int position) {
        return adapter.getHeaderId(position);
    }

    private boolean startsGroup(int position) {
        long headerId = adapter.getHeaderId(position);
        return headerId >= 0 && (position == 0 || adapter.getHeaderId(position - 1) != headerId);
    }
}
