/*
 * Stand-in for the taflib library, which can't be had: LocaleHelper, written from its callers.
 */
package com.privenex.taflib.helpers;

import java.util.Locale;

/**
 * Locale queries.
 */
public class LocaleHelper {

    public static String TAG = LocaleHelper.class.getSimpleName();

    /**
     * The language code of the default Locale, e.g. "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
