/*
 * Robolectric unit tests of Utility's static helpers: digit conversion, MD5 formatting, joining
 * serial parts, stored settings and their defaults, and joining a Wi-Fi network for a profile. The
 * private profile builder fixes the three serial parts from AppTestBase and varies only connection
 * method, security, network name and password. joined reads back, through the WifiManager shadow,
 * the network that Utility last enabled.
 */
package com.lanberix.udiag.general;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.general.models.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void convertsPersianAndArabicIndicDigits() {
        // The input mixes Persian and Arabic-Indic digits; both map to ASCII, and every other
        // character, separators and x included, passes through unchanged.
        assertEquals("2024-09-10_19:38 x", Utility.convertToEnglishDigits("۲۰۲۴-۰۹-١٠_١٩:٣٨ x"));
    }

    @Test
    public void md5IsZeroPaddedHex() {
        // The expected value starts with zeros, so this checks that leading zero digits are kept
        // and the result is 32 lowercase hex characters.
        assertEquals("0000000018e6137ac2caab16074784a6", Utility.md5("jk8ssl"));
    }

    @Test
    public void serialIsJoinedTheSameWayEverywhere() {
        Device d = profile("DIRECT", "NONE", "", "");
        // The parts 1234567, 123456 and 123 join in order with no separator; the
        // configuration-screen variant must give the same string from raw parts.
        assertEquals("1234567123456123", Utility.getCompleteSerial(d));
        assertEquals("1234567123456123", Utility.getCompleteSerialInDeviceConfiguration("1234567", "123456", "123"));
    }

    @Test
    public void settingsHaveDefaultsAndAreKept() {
        // With nothing stored, the language defaults to fa and the mode to WIFI; values that are
        // set then read back.
        assertEquals("fa", Utility.getLanguage());
        assertEquals("WIFI", Utility.getComMode());
        Utility.setLanguage("en");
        Utility.setComMode("BLUETOOTH");
        assertEquals("en", Utility.getLanguage());
        assertEquals("BLUETOOTH", Utility.getComMode());
    }

    @Test
    public void connectToMPJoinsTheProfilesNetwork() {
        // A DIRECT profile joins an open network named after the full serial, with no key; the
        // SSID is quoted, as WifiConfiguration expects.
        Utility.connectToMP(null, profile("DIRECT", "NONE", "", ""));
        WifiConfiguration direct = joined();
        assertEquals("\"1234567123456123\"", direct.SSID);
        assertTrue(direct.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(direct.preSharedKey);

        // An INDIRECT profile with WPA2 uses the profile's own name and password, both quoted.
        Utility.connectToMP(null, profile("INDIRECT", "WPA2", "Workshop", "diag1234"));
        WifiConfiguration workshop = joined();
        assertEquals("\"Workshop\"", workshop.SSID);
        assertEquals("\"diag1234\"", workshop.preSharedKey);

        // An INDIRECT profile with NONE security gets an open network and no key.
        Utility.connectToMP(null, profile("INDIRECT", "NONE", "Guest", ""));
        WifiConfiguration guest = joined();
        assertEquals("\"Guest\"", guest.SSID);
        assertTrue(guest.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(guest.preSharedKey);
    }

    private static Device profile(String method, String security, String ssid, String password) {
        Device d = new Device();
        d.setConnectionMethod(method);
        d.setSerial_1(AppTestBase.SERIAL_1);
        d.setSerial_2(AppTestBase.SERIAL_2);
        d.setSerial_3(AppTestBase.SERIAL_3);
        d.setSsidName(ssid);
        d.setSsidPassword(password);
        d.setSsidSecurity(security);
        return d;
    }

    /** The network that Wi-Fi was last told to join, with Wi-Fi on. */
    private static WifiConfiguration joined() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        // The shadow's last enabled network is a pair whose first value is the network id; the
        // loop matches it against the configured networks and fails, naming the id, when none has
        // it.
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.networkId == id) {
                return c;
            }
        }
        throw new AssertionError("no network " + id);
    }
}
