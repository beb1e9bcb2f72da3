/*
 * Returns the pid from an intent extra; chatContext wins over chatPid, which wins over pid,
 * because each later check overwrites the value, and the result is null if none is present.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Intent;

public class IntentUtils {

    public static String getPidFromIntent(Intent intent){
        String pid = null;
        if(intent.hasExtra("pid")){
            pid = intent.getStringExtra("pid");
        }
        if(intent.hasExtra("chatPid")){
            pid = intent.getStringExtra("chatPid");
        }
        if(intent.hasExtra("chatContext")){
            pid = intent.getStringExtra("chatContext");
        }
        return pid;
    }

}
