/*
 * Declares access to the listener registry of an ActionParamsDialog.
 */
package com.privenex.cursorcontrol.prefs;

public interface ActionParamsInterface {
    public ActionParamsDialog listeners();
}
