/*
 * Stand-in for the taflib library, which can't be had: Size, written from its callers.
 */
package com.privenex.taflib.types;

/**
 * A width and a height in pixels.
 */
public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
