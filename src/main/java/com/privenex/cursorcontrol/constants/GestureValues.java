package com.privenex.cursorcontrol.constants;

/**
 * Mode identifiers; the two strings must stay distinct from each other.
 */
public interface GestureValues
{
	static final String MANUAL_MODE = "manualMode";
	static final String AUTOMATIC_MODE = "automaticMode";	
}
