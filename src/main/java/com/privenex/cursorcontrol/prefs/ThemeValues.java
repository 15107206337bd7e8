/*
 * Stored values for the theme setting; LIGHT is the default.
 */
package com.privenex.cursorcontrol.prefs;

public interface ThemeValues {
    public static final String DARK = "dark";
    public static final String LIGHT = "light";
}
