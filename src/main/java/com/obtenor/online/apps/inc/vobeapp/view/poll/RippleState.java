/*
 * Holds the state of one ripple: a fixed center vector that callers update in place, a maximum
 * radius of half the radius returned by StateInitializer.getBubbleRadius(0), a current radius, and
 * an optional placement rectangle that other classes set and read.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Rectangle;
import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

public class RippleState {

    private final Vec2 center;
    /**
     * Fixed when the object is built. Example: a bubble radius of 80 gives 40.
     */
    private final float maxRadius;
    private float currentRadius;
    private Rectangle randomPlacementArea;
    
    public RippleState() {
        center = new Vec2();
        maxRadius = StateInitializer.getBubbleRadius(0) * 0.5f;
    }
    
    
    public Vec2 getCenter() {
        return center;
    }
    
    public float getMaxRadius() {
        return maxRadius;
    }

    public float getCurrentRadius() {
        return currentRadius;
    }
    
    /**
     * The current radius starts at 0 and changes only through this setter.
     */
    public void setCurrentRadius(float currentRadius) {
        this.currentRadius = currentRadius;
    }
    
    public Rectangle getRandomPlacementArea() {
        return randomPlacementArea;
    }
    
    public void setRandomPlacementArea(Rectangle randomPlacementArea) {
        this.randomPlacementArea = randomPlacementArea;
    }
}
