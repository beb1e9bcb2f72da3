/*
 * Wraps the platform TextView so that each constructor passes the new view to
 * TypefaceUtils.applyAppFont, once the superclass constructor has finished with its attributes and
 * style.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtenor.online.apps.inc.vobeapp.view.typeface.TypefaceUtils;

/**
 * The platform TextView in the app font.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
        TypefaceUtils.applyAppFont(this);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.applyAppFont(this);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceUtils.applyAppFont(this);
    }
}
