/*
 * Checks, under Robolectric, that NetWorkUtils.getLocalIpAddress returns the shadow WifiManager's
 * connection address as dotted text, that int2ip orders the bytes, and that an empty string comes
 * back when no Wi-Fi service is available.
 */
package com.telmetro.dadpat.niosocketlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetWorkUtilsTest {

    @Test
    public void localIpAddressIsWifiAddressAsDottedText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadow WifiInfo carries the address and is then installed as the connection info, so
        // it is the only address the code can find.
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("10.1.2.3", NetWorkUtils.getLocalIpAddress(context));
    }

    @Test
    public void int2ipTakesLowByteFirstAndUnreadableWifiGivesEmpty() {
        // The low byte 0x01 comes out first and the high byte 0xC8 (200) comes out last.
        assertEquals("1.2.3.200", NetWorkUtils.int2ip(0xC8030201));
        // getApplicationContext returns the wrapper itself, so the code cannot get around the null
        // service by reaching the real application context.
        Context noWifi = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        assertEquals("", NetWorkUtils.getLocalIpAddress(noWifi));
    }
}
