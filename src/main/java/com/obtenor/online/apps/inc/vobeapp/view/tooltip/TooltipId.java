package com.obtenor.online.apps.inc.vobeapp.view.tooltip;

/**
 * Tooltip ids with a name. The screens use the plain ids 0 to 4.
 */
public final class TooltipId {
    public static final int TOAST = 100;

    private TooltipId() {
    }
}
