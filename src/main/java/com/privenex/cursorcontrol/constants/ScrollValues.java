package com.privenex.cursorcontrol.constants;

/**
 * String identifiers; each of the four values must stay unique.
 */
public interface ScrollValues {
	public static final String SPEED_VARIABLE = "speedVariable";
	public static final String SPEED_CONSTANT = "speedConstant";
	public static final String RECYCLING = "recycling";	
	public static final String SMOOTH = "smooth";
	
}
