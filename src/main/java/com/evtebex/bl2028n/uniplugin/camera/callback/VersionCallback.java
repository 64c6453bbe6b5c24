/*
 * Receives the camera's firmware version text, or an ErrorCode.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;

public interface VersionCallback {
    void onGetVersion(String version);

    void onError(ErrorCode code, Exception e);
}
