/*
 * Each constructor calls the platform one and then applies the app font, so the font is set
 * whichever constructor inflation picks.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtenor.online.apps.inc.vobeapp.view.typeface.TypefaceUtils;

/**
 * The platform EditText in the app font.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
        TypefaceUtils.applyAppFont(this);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.applyAppFont(this);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypefaceUtils.applyAppFont(this);
    }
}
