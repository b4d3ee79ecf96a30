/*
 * Robolectric tests of connecting from the main screen's profile grid against a DeviceStub server
 * on loopback. Each test stores one DIRECT profile, starts the app, taps the first row's connect
 * button or menu and confirms the dialog. It then checks the started Intent and its init type, the
 * row's status text, the request the server received, that a pending retry is dropped, or the
 * toast after repeated refusals.
 */
package com.lanberix.udiag.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.InitType;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import devicestub.DeviceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTestBase {
    private ActivityMain main;

    private String rowText(int id) {
        // Builds the first row anew through the adapter, so the text reflects the row's current
        // state rather than a cached view.
        return ((TextView) row((GridView) main.findViewById(R.id.gv), 0).findViewById(id)).getText().toString();
    }

    private void startWithOneProfile() throws Exception {
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        // The storage permission is granted before startApp, so the launched screen already holds
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startApp();
    }

    private Intent started() throws Exception {
        // The activity is started from work the socket thread posts to the UI thread, so the UI
        // loop is run until it appears; peek leaves the Intent in place, and get then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void connectButtonOpensDiagnostics() throws Exception {
        startWithOneProfile();
        click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.txtConnect));
        // performClick does not idle the looper, so the status can be read while the attempt is
        // still in progress.
        find(latestDialog(), R.id.txtYes).performClick();
        assertEquals(main.getString(R.string.row_main_status_connecting), rowText(R.id.txtConnect));

        Intent intent = started();
        assertEquals(ActivityDiagnostics.class.getName(), intent.getComponent().getClassName());
        assertEquals(InitType.DIAGNOSTICS, intent.getStringExtra(ActivityDiagnostics.EXTRA_INIT_TYPE));
        // Once the activity has been started, the same row reads as connected.
        assertEquals(main.getString(R.string.row_main_status_connected), rowText(R.id.txtConnect));
    }

    @Test
    public void settingsMenuOpensTheDeviceSettings() throws Exception {
        startWithOneProfile();
        click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.imgMenu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item's listener is called directly with the settings item, standing in for a
        // tap on the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings));
        click(find(latestDialog(), R.id.txtYes));

        Intent intent = started();
        assertEquals(InitType.SETTING, intent.getStringExtra(ActivityDiagnostics.EXTRA_INIT_TYPE));
        // The started Intent is only recorded, so the settings screen is built from it here.
        final ActivityDiagnostics settings = Robolectric.buildActivity(ActivityDiagnostics.class, intent).setup().get();
        // The settings screen's request to the server carries "dtype":"Setting"; the grid fills
        // only after the reply arrives.
        waitForRequest("\"dtype\":\"Setting\"");
        waitFor(() -> {
            GridView grid = (GridView) settings.findViewById(R.id.gv);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
        });
        // The device's settings menu, as component rows without a header.
        TextView first = (TextView) row((GridView) settings.findViewById(R.id.gv), 0).findViewById(R.id.txtComponentName);
        assertEquals("Device options", first.getText().toString());
    }

    /** Leaving the start screen drops the retry that a refused attempt scheduled. */
    @Test
    public void closedStartScreenDropsItsPendingRetry() throws Exception {
        startWithOneProfile();
        // With the server stopped, the connection attempt is refused.
        device.stop();
        click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.txtConnect));
        click(find(latestDialog(), R.id.txtYes));
        // Waits for the failing connection task, then idles so its posted result runs and
        // schedules the retry.
        awaitSerialTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys the start screen while the retry is still pending.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // A fresh server on a new port means a retry that still fired would now succeed.
        device = DeviceStub.start(0, new File("stubs/device/device.json"));
        Statics.SERVER_PORT = device.port();
        // Advances the UI clock past the retry interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // a retry would connect now and open the diagnostics screen
        awaitSerialTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Each failed attempt logs "STATUS ERROR"; its retry is due RETRY_TIME_INTERVAL (10 s) later. */
    @Test
    public void unreachableDeviceEndsInToastAfterThreeRetries() throws Exception {
        startWithOneProfile();
        device.stop();
        // Logger stays silent unless debug mode is on, and the errors are counted from the log, so
        // it is enabled here and reset in finally so other tests are not affected.
        Utility.isDebugMode = true;
        try {
            click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.txtConnect));
            click(find(latestDialog(), R.id.txtYes));
            // Four errors are counted: the first attempt plus three retries, with no toast shown
            // before each retry.
            for (int attempt = 1; attempt <= 4; attempt++) {
                final int errors = attempt;
                waitFor(() -> ShadowLog.getLogsForTag(Statics.TAG).stream()
                        .filter(l -> l.msg.equals("STATUS ERROR")).count() == errors);
                assertNull(ShadowToast.getTextOfLatestToast());
                // Advances the clock by the ten-second interval to release the next retry.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
        } finally {
            Utility.isDebugMode = false;
        }
        // After the fourth failure the rejection toast is shown, the row returns to its start
        // label and no screen is opened.
        assertEquals(main.getString(R.string.init_connection_rejected), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.row_main_status_start_diagnostics), rowText(R.id.txtConnect));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
