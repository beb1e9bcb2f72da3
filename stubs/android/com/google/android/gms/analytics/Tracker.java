/* Stand-in for Google Analytics' Tracker: it sends nothing, each hit becomes a log line. */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<>(hit);
        if (screenName != null) {
            fields.put("screen", screenName);
        }
        analytics.log("hit " + fields);
    }
}
