/*
 * Holds a variable-length float vector and does its arithmetic in place. Every operation mutates
 * this vector's own array and loops over this vector's length, so the other operand must be at
 * least as long. The array is public, and get() returns it directly, so callers share the storage.
 */
package com.obtenor.online.apps.inc.vobeapp.view.geometry;

public class Vec {
    public float[] a;

    public Vec(int n) {
        a = new float[n];
    }

    /**
     * Copies the arguments, so later changes to the caller's array do not affect this vector.
     */
    public Vec(float... values) {
        this.a = new float[values.length];

        for (int i = 0; i < this.a.length; i++) {
            this.a[i] = values[i];
        }
    }

    public Vec(Vec vec) {
        this.a = new float[vec.a.length];

        for (int i = 0; i < this.a.length; i++) {
            this.a[i] = vec.a[i];
        }
    }

    public float get(int index) {
        return a[index];
    }

    public float[] get() {
        return a;
    }

    /**
     * Compares only the first a.length entries; any extra entries in values are ignored.
     */
    public boolean isEqual(float[] values) {
        for (int i = 0; i < this.a.length; i++) {
            if (this.a[i] != values[i])
                return false;
        }

        return true;
    }

    public void setToZero() {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0f;
        }
    }

    public void set(float[] values) {
        for (int i = 0; i < this.a.length; i++) {
            this.a[i] = values[i];
        }
    }

    public void add(float[] values) {
        for (int i = 0; i < this.a.length; i++) {
            this.a[i] += values[i];
        }
    }

    /**
     * For a = {1, 2}, values = {4, 6} and fraction 0.5, the result is {3, 5}.
     */
    public void addFraction(float[] values, float fraction) {
        for (int i = 0; i < this.a.length; i++) {
            this.a[i] += fraction * values[i];
        }
    }

    public void sub(float[] values) {
        for (int i = 0; i < this.a.length; i++) {
            this.a[i] -= values[i];
        }
    }

    public void add(Vec vec) {
        for (int i = 0; i < a.length; i++) {
            a[i] += vec.a[i];
        }
    }

    public void sub(Vec vec) {
        for (int i = 0; i < a.length; i++) {
            a[i] -= vec.a[i];
        }
    }

    public void set(Vec vec) {
        for (int i = 0; i < a.length; i++) {
            a[i] = vec.a[i];
        }
    }

    public void mul(float scalar) {
        for (int i = 0; i < a.length; i++) {
            a[i] *= scalar;
        }
    }

    public void div(float scalar) {
        for (int i = 0; i < a.length; i++) {
            a[i] /= scalar;
        }
    }

    public float distance(Vec vec) {
        double d2 = distance2(vec);
        return (float) Math.sqrt(d2);
    }

    /**
     * Squared distance skips the square root, which is enough for comparisons against a squared
     * radius.
     */
    public float distance2(Vec vec) {
        float result = 0f;
        for (int i = 0; i < a.length; i++) {
            float d = a[i] - vec.a[i];
            result += d * d;
        }
        return result;
    }

    public float length2() {
        float result = 0f;
        for (int i = 0; i < a.length; i++) {
            result += a[i] * a[i];
        }
        return result;
    }

    public float length() {
        double len2 = length2();
        return (float) Math.sqrt(len2);
    }

    /**
     * A zero-length vector divides 0 by 0, leaving every component NaN.
     */
    public void normalize() {
        float length = length();
        div(length);
    }
}
