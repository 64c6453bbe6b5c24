/*
 * Receives a battery answer as a charging flag and level, or an ErrorCode.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;

public interface BatteryCallback {
    void receiveBattery(boolean chargeFlag, int battery);

    void onError(ErrorCode code, Exception e);
}
