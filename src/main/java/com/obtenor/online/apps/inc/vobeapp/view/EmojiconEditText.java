/*
 * Each constructor calls the emoji edit text's own constructor and only then applies the app font,
 * so views built in code and from layouts get the same font.
 */
package com.obtenor.online.apps.inc.vobeapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obtenor.online.apps.inc.vobeapp.view.typeface.TypefaceUtils;

/**
 * The emoji edit text in the app font.
 */
public class EmojiconEditText extends github.ankushsachdeva.emojicon.EmojiconEditText {

    public EmojiconEditText(Context context) {
        super(context);
        TypefaceUtils.applyAppFont(this);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceUtils.applyAppFont(this);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefaceUtils.applyAppFont(this);
    }
}
