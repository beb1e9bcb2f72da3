/*
 * Thin wrapper over android.util.Log that tags each message with the owning class's fully
 * qualified name. It writes only when Constants.LOG_TO_LOGCAT is set; otherwise every method
 * returns 0 without logging.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.util.Log;

public class Logger {
    private String className;
    
    public static Logger getLogger(Class<?> cl) { 
        return new Logger(cl);
    }
    
    /**
     * Describes the current process and thread, e.g. "pid_1234/thread_1:main".
     */
    public static String getProcessInfo() {
        final Thread currentThread = Thread.currentThread();
        int pid = android.os.Process.myPid();
        return "pid_"+pid+"/thread_"+currentThread.getId()+":"+currentThread.getName();
    }
    
    private Logger(Class<?> cl) {
        // getName gives the fully qualified class name, which becomes the logcat tag.
        this.className = cl.getName();
    }
    
    public int v(String msg) {
        if (Constants.LOG_TO_LOGCAT)
            return Log.v(className, msg);
        else
            return 0;
    }
    
    public int d(String msg) {
        if (Constants.LOG_TO_LOGCAT)
            return Log.d(className, msg);
        else
            return 0;
    }
    
    public int d(String msg, Throwable tr){
        if (Constants.LOG_TO_LOGCAT)
            return Log.d(className, msg, tr);
        else
            return 0;
    }
    public int i(String msg) {
        if (Constants.LOG_TO_LOGCAT)
            return Log.i(className, msg);
        else
            return 0;
    }
    
    public int w(String msg) {
        if (Constants.LOG_TO_LOGCAT)
            return Log.w(className, msg);
        else
            return 0;
    }
    
    public int e(String msg) {
        if (Constants.LOG_TO_LOGCAT)
            return Log.e(className, msg);
        else
            return 0;
    }
    
    public int e(String msg, Throwable tr){
        if (Constants.LOG_TO_LOGCAT)
            return Log.e(className, msg, tr);
        else
            return 0;
    }
}
