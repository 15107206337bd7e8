package com.privenex.cursorcontrol.constants;

/**
 * Interface fields are implicitly public static final, so these are compile-time constants.
 */
public interface DefaultPrefs {
	 boolean AUTOSTART_SERVER_ON_APP_OPENING = false;
	 int WIDGET_TRANSPARENCY = 90;

    //scroll
    int HORIZONTAL_SCROLLING_SPEED = 40;
    int VERTICAL_SCROLLING_SPEED = 75;
    boolean INVERT_DIRECTION = false;
    boolean SCROLL_ACCELERATION_BY_VOLUME_BUTTONS = false;
    int SCROLL_ACCELERATION = 27;
    int SCROLL_DECELERATION = 70;

    boolean ONE_SHAKE_WIDGET= false;
}
