/*
 * Holds four string fields describing a station: hardware version, version, IP and MAC. Each has a
 * plain getter and setter with no checks, and toString joins them into one brace-wrapped, quoted
 * text line.
 */
package com.evtebex.bl2028n.uniplugin.camera;

public class StationInfo {

    private String hwVer;
    private String version;
    private String staIP;
    private String staMAC;

    public String getHwVer() {
        return hwVer;
    }

    public void setHwVer(String hwVer) {
        this.hwVer = hwVer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStaIP() {
        return staIP;
    }

    public void setStaIP(String staIP) {
        this.staIP = staIP;
    }

    public String getStaMAC() {
        return staMAC;
    }

    public void setStaMAC(String staMAC) {
        this.staMAC = staMAC;
    }

    @Override
    public String toString() {
        // Fields that were never set still print, as the text null inside the quotes, for example
        // hwVer='null', rather than being left out.
        return "{" +
                "hwVer='" + hwVer + '\'' +
                ", version='" + version + '\'' +
                ", staIP='" + staIP + '\'' +
                ", staMAC='" + staMAC + '\'' +
                '}';
    }
}
