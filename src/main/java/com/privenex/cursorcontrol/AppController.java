package com.privenex.cursorcontrol;

import com.privenex.cursorcontrol.ad.AdHelper;
import com.privenex.cursorcontrol.pro.Upgrader;

/**
 * Implemented by the activities that host fragments needing the upgrader or the ads.
 */
public interface AppController {
    Upgrader upgrader();

    AdHelper adHelper();
}
