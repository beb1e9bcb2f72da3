/*
 * Keeps process-wide screen and poll layout measurements in one shared instance. setDisplayMetrics
 * reads the display density and pixel size from an Activity, and where the platform offers it uses
 * the full physical size including system bars. setGlobalLayout then stores the overlay, header
 * and title rectangles, marks the geometry as initialized and initializes BenchLayoutStrategy. The
 * overlay-height and title getters copy their value out of those rectangles on first call and keep
 * it afterwards, so they need setGlobalLayout to have run first and later calls to it do not
 * change values already read.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;

public class PollGeometry {

    private static final Logger LOGGER = Logger.getLogger(PollGeometry.class);
    
    /**
     * Eager singleton. The private constructor means this is the only instance, and every caller
     * shares its state.
     */
    public static final PollGeometry INSTANCE = new PollGeometry();
    
    public static PollGeometry getInstance() {
        return INSTANCE;
    }
    
    /**
     * Stores metrics.densityDpi as a float. It stays 0 until setDisplayMetrics runs, which makes
     * font sizes computed from it 0.
     */
    private float dpi;
    
    private float width;
    private float height;
    /**
     * A value of 0 means unset. getRootLayoutHeight then falls back to the screen height.
     */
    private int rootLayoutHeight;
    
    private boolean isInitialized;
    
    private Rectangle overlayRect;
    private Rectangle headerRect;
    private Rectangle titleRect;
    
    /**
     * These are boxed so that null can mean "not yet read from the rectangles". Each getter fills
     * its field once and reuses it.
     */
    private Float overlayHeight;  
    private Float titleX;
    private Float titleY;
    private Float titleWidth;
    private Float titleHeight;
    
    
    private PollGeometry() {
    }
    
    
    public void setDisplayMetrics(Activity activity) {
        WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        // This is the density bucket; 160 is the baseline that getFontSize divides by.
        dpi = metrics.densityDpi;

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            try {
                // On API 14 to 16 the raw size is looked up by reflection. Any exception is
                // swallowed, and the window metrics values read above stay in place.
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {
            }
        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= 17)
            try {
                // On API 17 and later getRealSize reports the whole display including decorations.
                // If it fails, the metrics size stays.
                Point realSize = new Point();
                d.getRealSize(realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {
            }

        width = widthPixels;
        height = heightPixels;
    }
    
    public float getDpi() {
        return dpi;
    }
    
    public float getWidth() {
        return width;
    }
    
    public float getHeight() {
        return height;
    }
    
    public int getRootLayoutHeight() {
        // Example: with rootLayoutHeight still 0 and height 1920.0, this returns 1920.
        return rootLayoutHeight > 0 ? rootLayoutHeight : (int) height;
    }
    
    public void setRootLayoutHeight(int rootLayoutHeight) {
        this.rootLayoutHeight = rootLayoutHeight;
    }

    
    /**
     * Synchronized on the same monitor as the getters' lazy blocks, so a getter sees the
     * rectangles and the flag together. The flag is set before BenchLayoutStrategy is initialized,
     * so anything that init reads through these getters finds the layout in place.
     */
    public synchronized void setGlobalLayout(Rectangle overlayRect,
            Rectangle headerRect, Rectangle titleRect) {
        LOGGER.i("init PollGeometry: overlayRect=" + overlayRect + "; headerRect=" + headerRect + "; titleRect=" + titleRect);
        
        this.overlayRect = overlayRect;
        this.headerRect = headerRect;
        this.titleRect = titleRect;
        
        this.isInitialized = true;
        
        BenchLayoutStrategy.getInstance().init();
    }
    
    
    /**
     * Uses a check then lock: the null test outside the lock skips synchronization once the value
     * is cached. Calling this before setGlobalLayout throws IllegalStateException.
     */
    public float getPollOverlayHeight() {
        if (overlayHeight == null) {
            synchronized (this) {
                if (! isInitialized)
                    throw new IllegalStateException("not initialized");
                
                overlayHeight = overlayRect.getHeight();
            }
        }
        return overlayHeight;
    }
    
    /**
     * Returns the overlay region below the header. Example: a header at y 0 with height 200 inside
     * a 1080x1800 overlay gives x 0, y 200, width 1080, height 1600. There is no initialized check
     * here, so it relies on setGlobalLayout having stored the rectangles.
     */
    public Rectangle createVotingArea() {
        float y = headerRect.getY() + headerRect.getHeight();
        return new Rectangle(0, y, overlayRect.getWidth(), overlayRect.getHeight() - y);
    }
    
    /**
     * The title getters follow the same once-only pattern as getPollOverlayHeight, each reading
     * one field of titleRect.
     */
    public float getTitleX() {
        if (titleX == null) {
            synchronized (this) {
                if (! isInitialized)
                    throw new IllegalStateException("not initialized");
                
                titleX = titleRect.getX();
            }
        }
        return titleX;
    }
    

    public float getTitleY() {
        if (titleY == null) {
            synchronized (this) {
                if (! isInitialized)
                    throw new IllegalStateException("not initialized");
                
                titleY = titleRect.getY();
            }
        }
        return titleY;
    }
    
    public float getTitleWidth() {
        if (titleWidth == null) {
            synchronized (this) {
                if (! isInitialized)
                    throw new IllegalStateException("not initialized");
                
                titleWidth = titleRect.getWidth();
            }
        }
        return titleWidth;
    }
    
    public float getTitleHeight() {
        if (titleHeight == null) {
            synchronized (this) {
                if (! isInitialized)
                    throw new IllegalStateException("not initialized");
                
                titleHeight = titleRect.getHeight();
            }
        }
        return titleHeight;
    }
}
