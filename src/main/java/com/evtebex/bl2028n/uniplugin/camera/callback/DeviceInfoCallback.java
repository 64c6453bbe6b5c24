/*
 * Receives the device info answer as StationInfo text, or an ErrorCode.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;

public interface DeviceInfoCallback {
    void onDeviceInfo(String devInfo);

    void onError(ErrorCode code, Exception e);
}
