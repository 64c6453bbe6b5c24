package com.evtebex.bl2028n.uniplugin.utils;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    /**
     * The phone's Wi-Fi address as dotted text.
     */
    public static String getWifiIpAddress(Context context) {
        int ip = wifiInfo(context).getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * The SSID as WifiInfo gives it (in quotes when it is text), or "" without a Wi-Fi connection.
     */
    public static String getConnectWifiSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        return info.getSupplicantState() == SupplicantState.COMPLETED ? info.getSSID() : "";
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo();
    }
}
