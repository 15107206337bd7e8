/*
 * Carries one package name, set by the constructor and read through getPackage.
 */
package com.privenex.cursorcontrol.events;

public class AppSelectedEvent
{
    private String mPackage = "";
    public AppSelectedEvent( String _package)
    {
        mPackage = _package;
    }

    public String getPackage()
    {
        return mPackage;
    }
}
