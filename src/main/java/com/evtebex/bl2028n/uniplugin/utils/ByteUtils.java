package com.evtebex.bl2028n.uniplugin.utils;

public class ByteUtils {

    /**
     * Two upper-case hex digits per byte, for the log.
     */
    public static String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
