package com.obtenor.online.apps.inc.vobeapp.view.poll;

/**
 * Simple class for keeping fading edges coordinates specification.
 * 
 */
public class FadingEdgesSpec {

    /**
     * Y-coordinates defining four horizontal lines which define start and end
     * of the top and bottom fading edge.
     */
    private float[] y = new float[4];

    public float getY(int i) {
        // Valid indices are 0..3; the four values are expected in ascending order.
        return y[i];
    }
    
    
    /**
     * Return {@code true} if the coordinate {@code yCoord} is within the relevant interval of the i-th fading edge.
     * @param yCoord The y-coordinate.
     * @param i Index of the fading edge (0..2).
     * @return {@code true} if {@code yCoord} is within the relevant interval.
     */
    public boolean between(float yCoord, int i) {
        boolean result;
        if (i == 0) {
            // Edge 0 has no lower bound: everything above y[1] belongs to it.
            result = yCoord <= y[i+1];
        } else if (i == 1) {
            result = yCoord >= y[i] && yCoord <= y[i+1];
        } else if (i == 2) {
            result = yCoord >= y[i];
        } else {
            // Negative indices also end up here.
            throw new IllegalArgumentException("i>2: i=" + i);
        }
        return result;
    }
    
    public float getFraction(float yCoord, int i) {
        float result = 1.0f;
        
        if (i == 0) {
            // we are going ">> ---- >>" here
            result = (yCoord - y[i]) / (y[i+1] - y[i]);   
        } else if (i == 1) {
            result = 1.0f;
        } else if (i == 2) {
            // we are going ">> >> ---- >>" (reverse compared to top fading edge) here
            result = 1.0f - (yCoord - y[i]) / (y[i+1] - y[i]);
        } else {
            throw new IllegalArgumentException("i>2: i=" + i);
        }
        return result;
    }
}
