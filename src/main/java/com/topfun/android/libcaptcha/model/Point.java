package com.topfun.android.libcaptcha.model;

/**
 * Where the slider piece was dropped, in pixels of the background image.
 */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
