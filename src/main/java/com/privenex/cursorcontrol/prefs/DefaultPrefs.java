/*
 * Fallback settings values, used by SettingsHelper's getters when a key is absent and written out
 * by loadDefaultPrefs.
 */
package com.privenex.cursorcontrol.prefs;

public interface DefaultPrefs{
	public static final boolean GLOBAL_ACTIVATION = false;
	public static final boolean PERSISTENT_NOTIFICATION = true;
	public static final String THEME = ThemeValues.LIGHT; 
	public static final boolean AUTOSTART_SERVER_ONBOOT = false;
	public static final String CURSOR_DIRECTION = CursorDirectionValues.RIGHT_LEFT; 
	public static final boolean DISABLE_BY_AUDIO = false; 
}
