/*
 * Receives each firmware update progress percent, or an ErrorCode on failure.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

import com.evtebex.bl2028n.uniplugin.camera.ErrorCode;

public interface OTACallback {
    void onPercent(int percent);

    void onError(ErrorCode code, Exception e);
}
