/*
 * Drives the device configuration screen under Robolectric, from the start screen's add-profile
 * link to a saved profile, against the DeviceStub server held in the inherited device field.
 * Direct profiles are checked and stored locally. Indirect profiles go through the device: a
 * near-SSID scan, a Wi-Fi restart that only goes on when the paused main-looper clock is advanced,
 * an SSID pick and a password sent to the device. Each toast is read and then reset, so a later
 * wait only ends on a new toast. The last test points Statics.SERVER_PORT at a second DeviceStub
 * with no networks and stops it in a finally block.
 */
package com.lanberix.udiag.activities;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import devicestub.DeviceStub;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceConfigurationTest extends AppTestBase {

    /**
     * Sets the text straight on the EditText, so no key events or keyboard are involved; the cast
     * fails if the id is not an EditText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fills the three serial sections in order; the tests compare the stored serial with their
     * concatenation, not section by section.
     */
    private static void serial(Activity a, String s1, String s2, String s3) {
        type(a, R.id.editSerialSection1, s1);
        type(a, R.id.editSerialSection2, s2);
        type(a, R.id.editSerialSection3, s3);
    }

    /**
     * True only when Direct is checked and Indirect is not, so a state with both radio buttons
     * checked also fails.
     */
    private static boolean direct(Activity a) {
        return ((RadioButton) a.findViewById(R.id.rbtnDirect)).isChecked()
                && !((RadioButton) a.findViewById(R.id.rbtnIndirect)).isChecked();
    }

    /**
     * Compares the newest toast with the string resource, then resets the shadow so a later wait
     * on getTextOfLatestToast() != null only ends on a toast shown after this call.
     */
    private static void assertToast(Activity a, int text) {
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Opens a fresh configuration screen from the start screen's add-new-profile link; every test
     * after the first starts this way.
     */
    private static ActivityDeviceConfiguration addProfile() throws Exception {
        ActivityMain main = startApp();
        click(main.findViewById(R.id.txtAddNewProfile));
        return next(main);
    }

    /** Indirect mode with the power-on dialog answered yes. */
    private static void indirect(Activity a) {
        click(a.findViewById(R.id.rbtnIndirect));
        // Answering yes starts the indirect flow; when the serial is incomplete no dialog appears,
        // so serialNeedsSevenSixAndThreeTrimmedCharacters clicks the radio button alone.
        click(find(latestDialog(), R.id.txtYes));
    }

    /** Moves the clock past the Wi-Fi restart delay until the device receives the next request. */
    private static void afterWifiRestart(DeviceStub stub, String request) throws Exception {
        // Each check advances the paused main-looper clock by one second, so delayed work posted
        // there, such as the reconnect after the restart, gets to run; the wait ends once the
        // device has logged the request.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return stub.received().toString().contains(request);
        });
    }

    private static WifiManager wifi(Activity a) {
        // Application context's Wi-Fi service, whose enabled state the tests poll to see the
        // restart begin.
        return (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void addsDirectProfileFromFreshStart() throws Exception {
        ActivityMain main = startApp();
        click(main.findViewById(R.id.txtAddNewProfile));
        ActivityDeviceConfiguration conf = next(main);
        click(conf.findViewById(R.id.rlDeviceModel));
        // The seventh model in the picker is stored as model MD9010 with series 2, as the
        // assertions below expect.
        click(find(latestDialog(), R.id.txtModel7));
        serial(conf, SERIAL_1, SERIAL_2, SERIAL_3);
        click(conf.findViewById(R.id.txtSave));

        assertTrue(conf.isFinishing());
        assertEquals(1, storedProfiles().size());
        Device d = storedProfiles().get(0);
        assertEquals("DIRECT", d.getConnectionMethod());
        assertEquals("MD9010", d.getModel());
        assertEquals(2, d.getDeviceSeries());
        // The sections are compared joined, so only the whole serial is pinned, not how the app
        // splits it over its three fields.
        assertEquals(SERIAL_1 + SERIAL_2 + SERIAL_3, d.getSerial_1() + d.getSerial_2() + d.getSerial_3());

        // The test relies on onResume to reload the profiles: afterwards the grid has one row and
        // the add-new-profile panel is hidden.
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        GridView grid = (GridView) main.findViewById(R.id.gv);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("MD9010", ((TextView) row(grid, 0).findViewById(R.id.txtDeviceModel)).getText().toString());
        assertEquals(View.GONE, main.llAddNewProfile.getVisibility());
    }

    @Test
    public void serialNeedsSevenSixAndThreeTrimmedCharacters() throws Exception {
        ActivityDeviceConfiguration conf = addProfile();
        // each one character short once trimmed
        String[][] invalid = {{" 123456 ", "123456", "123"}, {"1234567", " 12345 ", "123"},
                {"1234567", "123456", " 12 "}};
        for (String[] s : invalid) {
            serial(conf, s[0], s[1], s[2]);
            click(conf.findViewById(R.id.txtSave));
            assertToast(conf, R.string.device_configuration_please_enter_serial_number);
            // A refused save leaves the screen open, so the next case reuses it.
            assertFalse(conf.isFinishing());
        }
        // indirect mode needs the full serial too: no power-on dialog, back to direct
        click(conf.findViewById(R.id.rbtnIndirect));
        assertToast(conf, R.string.device_configuration_please_enter_serial_number);
        assertTrue(direct(conf));
        // Still null: none of the refused saves and not the refused indirect switch stored a
        // profile.
        assertNull(Utility.getDevices());

        // Spaces are trimmed before the length check and before storing: " 1234567 " is stored as
        // 1234567.
        serial(conf, " 1234567 ", "1234567", "123");
        click(conf.findViewById(R.id.txtSave));
        assertTrue(conf.isFinishing());
        assertEquals("1234567", storedProfiles().get(0).getSerial_1());
    }

    @Test
    public void addsIndirectProfileThroughTheDevice() throws Exception {
        ActivityDeviceConfiguration conf = addProfile();
        serial(conf, SERIAL_1, SERIAL_2, SERIAL_3);
        indirect(conf);
        // The scan request reaches the device before Wi-Fi is switched off; GETNEARSSID only
        // arrives after the clock is moved past the restart.
        waitForRequest("SCANNEARSSID");
        waitFor(() -> !wifi(conf).isWifiEnabled());
        afterWifiRestart(device, "GETNEARSSID");
        // Waits for the dialog that holds the SSID list; the device's data gives it two networks,
        // and the first is Workshop.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && find(latestDialog(), R.id.lv) != null);
        ListView ssids = (ListView) find(latestDialog(), R.id.lv);
        assertEquals(2, ssids.getAdapter().getCount());
        click(row(ssids, 0).findViewById(R.id.rlRow));
        assertEquals("Workshop", ((TextView) conf.findViewById(R.id.txtSSIDName)).getText().toString());

        click(conf.findViewById(R.id.txtSave));
        assertToast(conf, R.string.device_configuration_please_enter_ssid_password);
        // An empty password is refused first; then " 12345 " trims to five characters and falls
        // short of the six-character minimum.
        type(conf, R.id.editSSIDPassword, " 12345 ");
        click(conf.findViewById(R.id.txtSave));
        assertToast(conf, R.string.device_configuration_please_enter_ssid_password_min_6);
        // Neither refused password reached the device, since no SETWIFI request was logged.
        assertFalse(device.received().toString().contains("SETWIFI"));

        // a wrong password: FAIL is shown, the screen stays in indirect mode for another try
        type(conf, R.id.editSSIDPassword, "diag12");
        click(conf.findViewById(R.id.txtSave));
        // The device's answer comes in on another thread, so the toast is awaited before it is
        // checked.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertToast(conf, R.string.init_connection_rejected);
        assertTrue(((RadioButton) conf.findViewById(R.id.rbtnIndirect)).isChecked());

        type(conf, R.id.editSSIDPassword, "diag1234");
        click(conf.findViewById(R.id.txtSave));
        // The accepted password sets off a second Wi-Fi restart, and the app reconnects with
        // GETSTATUS once the clock passes the delay.
        afterWifiRestart(device, "GETSTATUS");
        waitFor(conf::isFinishing);
        // as the system does with a finished screen: its socket closes, no task lingers into the next test
        getInstrumentation().callActivityOnDestroy(conf);
        // The logged SETWIFI text is matched literally, so key order and spacing of the SSID and
        // password fields matter.
        assertTrue(device.received().toString().contains("\"SSID_Name\":\"Workshop\",\"PASSWORD\":\"diag1234\""));
        Device d = storedProfiles().get(0);
        assertEquals("INDIRECT", d.getConnectionMethod());
        // The stored IP is the loopback address the DeviceStub listens on, saved together with the
        // picked network's name, password and WPA2 security.
        assertEquals("127.0.0.1", d.getDeviceIp());
        assertEquals("Workshop", d.getSsidName());
        assertEquals("diag1234", d.getSsidPassword());
        assertEquals("WPA2", d.getSsidSecurity());
        assertEquals(SERIAL_1 + SERIAL_2 + SERIAL_3, d.getSerial_1() + d.getSerial_2() + d.getSerial_3());
    }

    /** Leaving while the Wi-Fi restarts drops the reconnect that waits for it. */
    @Test
    public void closedScreenDropsItsWifiRestart() throws Exception {
        ActivityDeviceConfiguration conf = addProfile();
        serial(conf, SERIAL_1, SERIAL_2, SERIAL_3);
        indirect(conf);
        waitFor(() -> !wifi(conf).isWifiEnabled());
        // Leaves by the back icon and destroys the screen while Wi-Fi is off; ten seconds of clock
        // then cover any delayed reconnect, and awaitSerialTasks lets queued socket tasks finish.
        click(conf.findViewById(R.id.imgBack));
        getInstrumentation().callActivityOnDestroy(conf);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // There is no assertion of its own: the test relies on these steps completing without an
        // exception after the screen is gone.
        awaitSerialTasks();
    }

    @Test
    public void rejectAndNoNetworkGoBackToDirectMode() throws Exception {
        ActivityDeviceConfiguration conf = addProfile();
        // A first section of 7654321 is rejected by the device; the screen shows the rejected
        // toast and falls back to Direct.
        serial(conf, "7654321", SERIAL_2, SERIAL_3);
        indirect(conf);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertToast(conf, R.string.init_connection_rejected);
        assertTrue(direct(conf));

        File data = File.createTempFile("device", ".json");
        data.deleteOnExit();
        // A one-off data file with a serial and an empty networks list, so the near-SSID scan
        // finds nothing.
        Files.write(data.toPath(), "{\"serial\":\"1234567123456123\",\"networks\":[]}".getBytes("UTF-8"));
        // Port 0 lets the system choose a free port, read back with port().
        DeviceStub empty = DeviceStub.start(0, data);
        try {
            // The app connects to whatever port Statics.SERVER_PORT holds, so this sends the
            // second indirect attempt to the empty device.
            Statics.SERVER_PORT = empty.port();
            serial(conf, SERIAL_1, SERIAL_2, SERIAL_3);
            indirect(conf);
            afterWifiRestart(empty, "GETNEARSSID");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // No networks ends the flow with the no-SSID toast and the screen back in Direct mode.
            assertToast(conf, R.string.device_configuration_no_find_ssid);
            assertTrue(direct(conf));
        } finally {
            // Stopped in finally so a failed assertion does not leave the second server listening.
            empty.stop();
        }
    }
}
