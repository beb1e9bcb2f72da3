/*
 * Holds a 2-D float vector whose public fields callers may read and write directly. Every
 * arithmetic method mutates the receiver, so a caller that shares an instance copies it first with
 * the Vec2(Vec2) constructor.
 */
package com.obtenor.online.apps.inc.vobeapp.view.geometry;

/**
 * A mutable 2-D vector. The operations change this vector in place and return nothing.
 */
public class Vec2 {
    public float x;
    public float y;

    /**
     * Both components start at 0.
     */
    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 vec) {
        this.x = vec.x;
        this.y = vec.y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(Vec2 vec) {
        x = vec.x;
        y = vec.y;
    }

    public void add(Vec2 vec) {
        x += vec.x;
        y += vec.y;
    }

    public void sub(Vec2 vec) {
        x -= vec.x;
        y -= vec.y;
    }

    public void sub(float x, float y) {
        this.x -= x;
        this.y -= y;
    }

    public void mul(float scalar) {
        x *= scalar;
        y *= scalar;
    }

    public void div(float scalar) {
        // Division follows float rules, so a zero scalar gives infinite or NaN components.
        x /= scalar;
        y /= scalar;
    }

    public float length() {
        // For (3, 4), length2 is 25 and length is 5.
        return (float) Math.sqrt(length2());
    }

    /**
     * The squared length lets callers compare lengths without a square root.
     */
    public float length2() {
        return x * x + y * y;
    }

    public float distance(Vec2 vec) {
        return (float) Math.sqrt(distance2(vec));
    }

    /**
     * From (1, 1) to (4, 5) the squared distance is 9 + 16 = 25, and distance returns 5.
     */
    public float distance2(Vec2 vec) {
        float dx = x - vec.x;
        float dy = y - vec.y;
        return dx * dx + dy * dy;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
