package com.evtebex.bl2028n.uniplugin.camera;

/**
 * Failures the camera client reports through a callback's onError.
 */
public enum ErrorCode {
    /** The camera did not answer in time. */
    TIMEOUT,
    /** The request could not be sent. */
    SOCKET_ERROR,
    /** The camera answered that it could not do it. */
    DEVICE_REFUSED
}
