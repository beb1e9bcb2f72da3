/* Stand-in for Google Analytics' Logger interface (play-services-analytics is not served). */
package com.google.android.gms.analytics;

public interface Logger {
    void verbose(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void setLogLevel(int level);

    int getLogLevel();
}
