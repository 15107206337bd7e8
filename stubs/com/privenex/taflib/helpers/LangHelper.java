/*
 * Stand-in for the taflib library, which can't be had: LangHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

/**
 * Conversions between booleans and the integers stored in the database.
 */
public class LangHelper {

    public static String TAG = LangHelper.class.getSimpleName();

    /**
     * true gives 1, false gives 0.
     */
    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Any value other than 0 is true.
     */
    public static boolean intToBool(int value) {
        return value != 0;
    }
}
