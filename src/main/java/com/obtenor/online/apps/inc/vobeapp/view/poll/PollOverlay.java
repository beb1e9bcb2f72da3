/*
 * A RelativeLayout container that draws nothing of its own and measures how long drawing its
 * children takes. dispatchDraw times each child drawing pass and adds it to per-second counters.
 * When the wall-clock second changes, it logs the average milliseconds per pass and the pass count
 * if Constants.LOG_OVERLAY_DRAW_PERFORMANCE is on, then starts a new second.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.obtenor.online.apps.inc.vobeapp.util.Constants;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class PollOverlay extends RelativeLayout {

    private static final Logger LOGGER = Logger.getLogger(PollOverlay.class);

    private long childrenDrawTime;
    private int childrenDrawCount;
    private long currentSecond;
    
    @SuppressWarnings("unused")
    private int displayWidth;
    @SuppressWarnings("unused")
    private int displayHeight;
    @SuppressWarnings("unused")
    private int displayDpi;
    @SuppressWarnings("unused")
    private Rect bounds = new Rect();
    
    
    public PollOverlay(Context context) {
        super(context);
        init(context);
    }
    
    public PollOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractAttributes(context, attrs);
        init(context);
    }
    
    private void extractAttributes(Context context, AttributeSet attrs) {
    }


    private void init(Context context) {
        // Tells the framework it may skip this view's own drawing. Children are still drawn
        // through dispatchDraw.
        setWillNotDraw(true);
        // Sets the first one-second bucket, in whole seconds since the epoch.
        currentSecond = System.currentTimeMillis() / 1000L;
        
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        displayDpi = dm.densityDpi;
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
    }
    
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        long start = System.currentTimeMillis();
        super.dispatchDraw(canvas);
        long time = System.currentTimeMillis() - start;
        
        childrenDrawTime += time;
        childrenDrawCount++;
        
        // Example: 30 passes totalling 90 ms inside one second log "3.0 ms" and "30". The pass
        // that crosses into the new second is counted in the old bucket.
        long newCurrentSecond = System.currentTimeMillis() / 1000L; 
        if (newCurrentSecond > currentSecond) {
            if (Constants.LOG_OVERLAY_DRAW_PERFORMANCE)
                LOGGER.i("dispatchDraw: " + (double) childrenDrawTime / childrenDrawCount + " ms; calls per second: " + childrenDrawCount);
            
            // The counters reset whether or not logging is enabled, so they only ever span about
            // one second.
            currentSecond = newCurrentSecond;
            childrenDrawTime = 0;
            childrenDrawCount = 0;
        }
    }

    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
