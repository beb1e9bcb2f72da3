/*
 * Measures a frame layout against its width alone, so the height it gets follows the width
 * constraint it is given.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout as high as it is wide.
 */
public class SquareLayout extends FrameLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice makes FrameLayout measure its own height, and give its
        // children a height limit, from the width constraint; the given height spec is never read.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
