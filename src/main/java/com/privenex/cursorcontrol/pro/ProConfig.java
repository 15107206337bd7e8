package com.privenex.cursorcontrol.pro;

/**
 * Limits of the free version.
 */
public class ProConfig {
    public static final int RESTRICTION_MAX_APPS = 4;
}
