/*
 * Turns the device's Wi-Fi IPv4 address into dotted text, returning an empty string if the lookup
 * throws.
 */
package com.telmetro.dadpat.niosocketlib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 获取Ip的工具类
 */

public class NetWorkUtils {
    /**
     * The int holds the address low byte first, so the octets come from shifts of 0, 8, 16 and 24
     * bits, each masked to 0–255. For example, 0x0100A8C0 gives 192.168.0.1.
     */
    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return int2ip(wifiInfo.getIpAddress());
        } catch (Exception ex) {
            return "";
        }
    }
}
