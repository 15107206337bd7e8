/*
 * MainFragment receives this as a sticky event and reloads its list; the no-argument constructor
 * leaves the package empty.
 */
package com.privenex.cursorcontrol.events;

public class PerAppListChangeddEvent
{
    private String mPackage = "";
    public PerAppListChangeddEvent(  )
    {
        
    }
    public PerAppListChangeddEvent( String _package)
    {
        mPackage = _package;
    }

    public String getPackage()
    {
        return mPackage;
    }
}
