package com.obtenor.online.apps.inc.vobeapp.view.geometry;

/**
 * An axis-aligned rectangle in screen coordinates: (x, y) is the top left corner and y grows
 * downwards.
 */
public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rectangle(Rectangle rectangle) {
        this(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * The top edge stays where it is.
     */
    public void setHeight(float height) {
        this.height = height;
    }

    public Vec2 getCenter() {
        return new Vec2(x + width * 0.5f, y + height * 0.5f);
    }

    /**
     * The full width and height, not the half axes.
     */
    public Vec2 getAxes() {
        return new Vec2(width, height);
    }

    /**
     * The four edges as {point, direction} pairs, clockwise on screen from the top edge, so the
     * outside lies on the left side of each (see Algorithms.pointOnLeftSideOnLine).
     */
    public Vec2[][] getLineSegments() {
        return new Vec2[][] {
                { new Vec2(x, y), new Vec2(width, 0) },
                { new Vec2(x + width, y), new Vec2(0, height) },
                { new Vec2(x + width, y + height), new Vec2(-width, 0) },
                { new Vec2(x, y + height), new Vec2(0, -height) }
        };
    }

    /**
     * Points on an edge count as inside.
     */
    public boolean isInside(Vec2 point) {
        return point.x >= x && point.x <= x + width && point.y >= y && point.y <= y + height;
    }

    @Override
    public String toString() {
        return "Rectangle[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
