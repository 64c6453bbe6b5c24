/*
 * Receives each streamed frame's JPEG with its angle, size and frame number.
 */
package com.evtebex.bl2028n.uniplugin.camera.callback;

public interface CameraCallback {
    void receiveVedio(byte[] jpeg, int angle, int videoWidth, int videoHeight, int frames);
}
