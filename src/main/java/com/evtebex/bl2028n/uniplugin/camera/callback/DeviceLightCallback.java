/*
 * Receives the light mode and brightness the camera reports, or an ErrorCode.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;

public interface DeviceLightCallback {
    void onDeviceLight(int model, int brightness);

    void onError(ErrorCode code, Exception e);
}
