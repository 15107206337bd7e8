/*
 * Stored values for the cursor direction setting, as plain text.
 */
package com.privenex.cursorcontrol.prefs;

public interface CursorDirectionValues{
	public static final String RIGHT_LEFT = "rl";
	public static final String LEFT_RIGHT = "lr";
}
