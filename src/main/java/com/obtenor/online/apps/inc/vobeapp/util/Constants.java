/*
 * Compile-time switches for logging, cache and lock checks, draw and preview-rate logging, and
 * saving scan previews.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

public class Constants {

    /**
     * The three flags below are each the negation of this one, so they switch on together only
     * when it is false.
     */
    public static final boolean IS_PRODUCTION_RELEASE = "production".equalsIgnoreCase("production");
    public static final boolean LOG_TO_LOGCAT = !IS_PRODUCTION_RELEASE;
    public static final boolean VERIFY_CACHE_CONSISTENCY = !IS_PRODUCTION_RELEASE;
    public static final boolean VERIFY_DB_LOCKING = !IS_PRODUCTION_RELEASE;

    public static final boolean LOG_OPENGL_DRAW_PERFORMANCE = false;
    public static final boolean LOG_OVERLAY_DRAW_PERFORMANCE = false;
    public static final boolean LOG_CAMERA_PREVIEW_FPS = false;

    public static final boolean SAVE_SCAN_PREVIEW = false;
}
