package com.obtenor.online.apps.inc.vobeapp.view.geometry;

import com.obtenor.online.apps.inc.vobeapp.view.poll.Ball;

import java.util.ArrayList;
import java.util.List;

public class Algorithms {
    private static Vec2[][] unitCirclePoints;
    private static float[] unitCircleRadiuses;
    private static boolean unitCirclePointsInitialized = false;

    /**
     * Runs only once, so later calls with a larger maxCircleRadius are ignored. Radii grow 6% per
     * step from 2. A radius is kept only when it needs at least 3 more points than the last kept
     * one. With maxCircleRadius below 2 the table stays empty.
     */
    public static void cacheUnitCirclePoints(float maxCircleRadius) {
        if (!unitCirclePointsInitialized) {
            List<Float> radiuses = new ArrayList<Float>();
            List<Vec2[]> unitCircles = new ArrayList<Vec2[]>();
            float r = 2f;
            int count = 0;
            int previousPoints = 0;
            while (r <= maxCircleRadius) {
                int n = getNumberOfPointsForRadius(r);
                if (n >= previousPoints + 3) {
                    // circle with 'r' needs 'n' points
                    radiuses.add(r);
                    // Each entry is a unit circle walked with decreasing angle. The caller scales
                    // it.
                    unitCircles.add(createCirclePoints(1, 1, 0, 0, n, false));
                    previousPoints = n;
                    count++;
                }
                r *= 1.06f;
            }

            unitCircleRadiuses = new float[count];
            unitCirclePoints = new Vec2[count][];
            for (int i = 0; i < count; i++) {
                unitCircleRadiuses[i] = radiuses.get(i);
                unitCirclePoints[i] = unitCircles.get(i);
            }

            unitCirclePointsInitialized = true;
        }
    }

    /**
     * Returns the first cached circle whose radius is at least the requested one, or the largest
     * cached circle. Throws if the cache is empty or was never built.
     */
    public static Vec2[] getCachedUnitCirclePoints(float radius) {
        Vec2[] result = null;

        for (int i = 0; i < unitCircleRadiuses.length; i++) {
            if (unitCircleRadiuses[i] >= radius) {
                result = unitCirclePoints[i];
                break;
            }
        }

        if (result == null)
            result = unitCirclePoints[unitCirclePoints.length - 1];

        return result;
    }

    /**
     * Here b is a direction, not an endpoint. The result is t where a + t*b is the foot of the
     * perpendicular from p. A zero b divides by zero.
     */
    public static float perpendicular(Vec2 a, Vec2 b, Vec2 p) {
        float dx = b.x;
        float dy = b.y;

        float h = dx * dx + dy * dy;
        float g = ((p.x - a.x) * dx + dy * (p.y - a.y));

        return g / h;
    }

    /**
     * Dot product with (-d.y, d.x), d rotated by 90 degrees. Points exactly on the line return
     * false.
     */
    public static boolean pointOnLeftSideOnLine(Vec2 o, Vec2 d, Vec2 v) {
        float ux = v.x - o.x;
        float uy = v.y - o.y;
        float px = -d.y;
        float py = d.x;
        float result = ux * px + uy * py;
        return result < 0;
    }

    /**
     * Solves |o + t*d - end1|^2 = radius^2 for t, with end1 as the circle center. Returns the
     * smallest t in [0,1], or -1.
     */
    public static float intersectLineSegmentWithCircle(Vec2 o, Vec2 d, Vec2 end1, float radius) {
        float dx = d.x;
        float dy = d.y;
        float fx = o.x - end1.x;
        float fy = o.y - end1.y;
        float a = dx * dx + dy * dy;
        float b = 2f * (fx * dx + fy * dy);
        float c = fx * fx + fy * fy - radius * radius;
        return solveQuadraticEquation(a, b, c);
    }

    /**
     * a must be nonzero. All branches return either a root in [0,1] or -1.
     */
    private static float solveQuadraticEquation(float a, float b, float c) {
        float result;

        float s = b * b - 4 * a * c;
        if (s == 0) {
            // discriminant is 0 -> returning solution in range [0,1] 
            result = (-b / (2f * a));
            if (result < 0 || result > 1) {
                // solution not in range, returning -1
                result = -1f;
            }
        } else if (s > 0) {
            // discriminant > 0 -> return smaller solution in range [0,1]
            float k = (float) Math.sqrt(s);
            float x1 = (-b + k) / (2f * a);
            float x2 = (-b - k) / (2f * a);

            boolean inrange1 = false;
            boolean inrange2 = false;

            if (x1 >= 0 && x1 <= 1)
                inrange1 = true;
            if (x2 >= 0 && x2 <= 1)
                inrange2 = true;

            if (inrange1 && inrange2) {
                // both solutions in range
                result = x1 < x2 ? x1 : x2;
            } else if (inrange1 == false) {
                if (inrange2) {
                    // only x2 in range
                    result = x2;
                } else
                    // both out of range 
                    result = -1f;
            } else
                // only x1 in range
                result = x1;
        } else
            // discriminant < 0, line misses circle
            result = -1f;
        return result;
    }

    /**
     * Returns whether point is inside ball.
     *
     * @param point Point to be tested.
     * @param ball  Ball that is checked.
     * @return True if ball contains vector defining point.
     */
    public static boolean isInside(Vec2 point, Ball ball) {
        double d2 = ball.getPos().distance2(point);
        double r2 = ball.getCurrentRadius() * ball.getCurrentRadius();
        // Strict comparison, so a point on the rim counts as outside. Squared values avoid a
        // square root.
        return d2 < r2;
    }

    /**
     * Returns number of points needed to draw a circle with given radius.
     *
     * @param r Radius of circle.
     * @return Number of points, at least 3.
     */
    public static int getNumberOfPointsForRadius(float r) {
        // Step angle acos(1 - 1/r): r = 2 gives pi/3, so 6 points, and r = 1 gives 4. For r below
        // 0.5 acos returns NaN, which casts to 0 and is raised to 3.
        double part = 2 * Math.PI / Math.acos(1.0 - 1.0 / r);
        int result = (int) part;
        if (result < 3) {
            result = 3;
        }
        return result;
    }

    /**
     * Creates points for drawing a circle. Points are gained by angle steps of 2*PI/points. The angle
     * decreases if direction is false and increases if direction is true.
     *
     * @param xRadius   Radius in direction of x axis.
     * @param yRadius   Radius in direction of y axis.
     * @param xOffset   Position of circle on x axis.
     * @param yOffset   Position of circle on y axis.
     * @param points    Number of points on circle.
     * @param direction Direction in which the points are generated.
     * @return Array with positions on circle.
     */
    public static Vec2[] createCirclePoints(float xRadius, float yRadius, float xOffset, float yOffset,
                                            int points, boolean direction) {
        // One extra entry at angle 2*pi repeats the start so the outline closes.
        Vec2[] result = new Vec2[points + 1];
        float w = 2 * (float) Math.PI / points;
        float a = 0;

        for (int i = 0; i <= points; i++) {
            float dx = xOffset + (float) Math.cos(a) * xRadius;
            float dy = yOffset + (float) Math.sin(a) * yRadius;
            result[i] = new Vec2(dx, dy);

            if (direction) {
                a += w;
            } else {
                a -= w;
            }
        }

        return result;
    }
}
