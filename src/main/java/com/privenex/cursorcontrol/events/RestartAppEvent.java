/*
 * Carries no data; its type alone is the signal.
 */
package com.privenex.cursorcontrol.events;

public class RestartAppEvent
{
    public RestartAppEvent()
    {}
}
