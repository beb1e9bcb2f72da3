/*
 * Stand-in for Google Analytics (play-services-analytics is not served; analytics is not rebuilt). It hands out
 * trackers that record nothing: each hit is a log line through the logger the app sets.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private Logger logger;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    void log(String message) {
        if (logger != null) {
            logger.verbose((dryRun ? "analytics (dry run): " : "analytics: ") + message);
        }
    }
}
