package com.lanberix.udiag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: the Wi-Fi's DHCP gateway (the device's address for
 * direct profiles) comes from -Dudiag.gateway, then the manifest's launcher activity is created
 * from the launch intent and the texts of its visible views are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.HostWifiManager.class)
public class AppStart {
    /**
     * The host's Wi-Fi: joining a network keeps the DHCP gateway that was set, where Robolectric's
     * own shadow would put a fixed one of its own. Both are synchronized, so that no read of the
     * gateway falls between Robolectric's connect and the restore.
     */
    @Implements(WifiManager.class)
    public static class HostWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected synchronized DhcpInfo getDhcpInfo() {
            return super.getDhcpInfo();
        }

        @Implementation
        @Override
        protected synchronized void connect(WifiConfiguration configuration, WifiManager.ActionListener listener) {
            DhcpInfo dhcpInfo = getDhcpInfo();
            super.connect(configuration, listener);
            setDhcpInfo(dhcpInfo);
        }
    }

    public static void setGateway(String address) throws Exception {
        byte[] b = InetAddress.getByName(address).getAddress();
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.gateway = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    public static Activity launch() throws Exception {
        setGateway(System.getProperty("udiag.gateway", "127.0.0.1"));
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    public static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }
}
