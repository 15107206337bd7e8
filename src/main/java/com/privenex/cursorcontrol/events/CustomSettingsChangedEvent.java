/*
 * Carries one package name, set by the constructor and read back through getPackage.
 */
package com.privenex.cursorcontrol.events;

public class CustomSettingsChangedEvent
{
    private String mPackage = "";
    public CustomSettingsChangedEvent( String _package)
    {
        mPackage = _package;
    }

    public String getPackage()
    {
        return mPackage;
    }
}
