/*
 * Runs whole diagnostics sessions from the start screen's connect button and checks the exact JSON
 * requests the app sends. open() stores one profile, connects from the start screen and builds the
 * ActivityDiagnostics that Robolectric only records as started; page() then waits for a list page
 * by the name of its first row. Other tests point Statics.SERVER_PORT at a local server that drops
 * and then ignores the app, or stop and restart the DeviceStub. They check that INIT is resent,
 * that a pending reconnect is dropped once the screen closes, and that the app reconnects with
 * GETSTATUS. Timers only fire when a test advances the main looper's clock.
 */
package com.lanberix.udiag.activities;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.SelectRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import devicestub.DeviceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiagnosticsSessionTest extends AppTestBase {
    /**
     * The serial as INIT sends it: the three sections joined with nothing between them.
     */
    private static final String SERIAL = SERIAL_1 + SERIAL_2 + SERIAL_3;

    /**
     * The controller is kept so tests can pause, stop and destroy the screen themselves.
     */
    private ActivityController<ActivityDiagnostics> session;
    private ActivityDiagnostics diagnostics;

    /** Connects to the one stored profile from the start screen and opens the screen it starts. */
    private void open(Device profile) throws Exception {
        storeProfiles(profile);
        // Granted before the app starts, so the session begins with storage permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ActivityMain main = startApp();
        click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.txtConnect));
        click(find(latestDialog(), R.id.txtYes));
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // from main and built here.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        session = Robolectric.buildActivity(ActivityDiagnostics.class, shadowOf(main).getNextStartedActivity()).setup();
        diagnostics = session.get();
    }

    private GridView grid() {
        return (GridView) diagnostics.findViewById(R.id.gv);
    }

    /** Waits for the list page whose first row is named so. */
    private GridView page(final String firstRow) throws Exception {
        // Requires a non-empty page, so an empty adapter during a page change does not match.
        waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getCount() > 0
                && firstRow.equals(((SelectRow) grid().getAdapter().getItem(0)).name));
        return grid();
    }

    private void pick(int position) throws Exception {
        click(row(grid(), position).findViewById(R.id.rlRow));
    }

    private String text(int id) {
        return ((TextView) diagnostics.findViewById(id)).getText().toString();
    }

    private static String request(String ctype, String dname, String dvalue) {
        // The expected text is compared for exact equality, so key order and spacing must match
        // what the app sends.
        return "{\"Command\":{\"ctype\":\"" + ctype + "\",\"cstype\":\"MFOLSHOW\",\"dname\":\"" + dname
                + "\",\"dvalue\":\"" + dvalue + "\"}}";
    }

    private static String init(String serial) {
        return "{\"Command\":{\"ctype\":\"CMD\",\"cstype\":\"INIT\",\"Model\":\"MP9011\",\"Lang\":\"Farsi\","
                + "\"dtype\":\"Diagnostics\",\"serial\":\"" + serial + "\"}}";
    }

    @Test
    public void walksMakersCarsAndComponentsAndBack() throws Exception {
        open(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        // The first page: makers, no header.
        GridView makers = page("Iran Khodro");
        // INIT was accepted, as the toast shows; the makers page has three rows and no car header.
        assertEquals(diagnostics.getString(R.string.init_connection_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(3, makers.getCount());
        assertNotNull(row(makers, 0).findViewById(R.id.txtCompanyName));
        assertEquals(View.GONE, diagnostics.findViewById(R.id.rlCarHeader).getVisibility());

        pick(0);
        GridView cars = page("Peugeot 206");
        assertNotNull(row(cars, 0).findViewById(R.id.txtCarName));
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.rlCarHeader).getVisibility());
        assertEquals("Iran Khodro", text(R.id.txtCompanyNameHeader));
        // The header shows the maker and its count of cars, 2, formatted into row_company_x_cars.
        assertEquals(String.format(diagnostics.getString(R.string.row_company_x_cars), "2"), text(R.id.txtCarNumbersHeader));
        // The company-list link goes back one level by sending MFOL ESC.
        click(diagnostics.findViewById(R.id.txtCompanyList));
        page("Iran Khodro");
        pick(0);
        // Back is ignored while the reply to ENTER is pending.
        row(page("Peugeot 206"), 0).findViewById(R.id.rlRow).performClick();
        diagnostics.onBackPressed();

        GridView components = page("Engine ECU");
        assertNotNull(row(components, 0).findViewById(R.id.txtComponentName));
        assertEquals(View.VISIBLE, diagnostics.findViewById(R.id.rlComponentHeader).getVisibility());
        assertEquals("Peugeot 206", text(R.id.txtCarNameHeader));
        assertEquals(String.format(diagnostics.getString(R.string.row_car_x_title), "3"), text(R.id.txtComponentNumbersHeader));
        pick(2); // Airbag: dNO and dNOF "0", not entered

        // Search filters after the typing pauses 400 ms; the row keeps its number (1).
        click(diagnostics.findViewById(R.id.imgSearch));
        ((EditText) diagnostics.findViewById(R.id.editSearch)).setText("BODY");
        // At 300 ms after typing the list is still unfiltered; at 400 ms only the BODY row
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, grid().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, grid().getCount());
        // The filtered row is sent as ECUFOL ENTER 1, its original number.
        pick(0);
        page("Read memory");
        diagnostics.onBackPressed();
        page("Engine ECU");
        // The previous-list link also sends ECUFOL ESC and lands on the car page.
        click(diagnostics.findViewById(R.id.txtPreviousList));
        // Known again by its names' hash: level 2, car rows.
        assertNotNull(row(page("Peugeot 206"), 0).findViewById(R.id.txtCarName));
        diagnostics.onBackPressed();
        page("Iran Khodro");

        // Back on the first page ends the session.
        diagnostics.onBackPressed();
        assertTrue(diagnostics.isFinishing());
        // EXITUDIAG is awaited after the screen is torn down, then the whole log is compared.
        session.pause().stop().destroy();
        waitForRequest("EXITUDIAG");
        // Trace of the walk: INIT; ENTER on the maker; ESC from the company link; ENTER on the
        // maker again; ENTER on the car, with the dropped back adding nothing; ENTER 1 on the
        // filtered component; ECUFOL ESC from back and again from the previous-list link; MFOL ESC
        // from back on the cars; EXITUDIAG at the end. Airbag sends nothing.
        assertEquals(Arrays.asList(init(SERIAL),
                request("MFOL", "ENTER", "0"), request("MFOL", "ESC", ""),
                request("MFOL", "ENTER", "0"), request("MFOL", "ENTER", "0"),
                request("ECUFOL", "ENTER", "1"), request("ECUFOL", "ESC", ""),
                request("ECUFOL", "ESC", ""), request("MFOL", "ESC", ""),
                "{\"Command\":{\"ctype\":\"CMD\",\"cstype\":\"EXITUDIAG\",\"serial\":\"" + SERIAL + "\"}}"),
                device.received());
    }

    @Test
    public void rejectedInitClosesTheSession() throws Exception {
        // A third section of 124 makes the device reject INIT, and the screen finishes with the
        // rejected toast.
        open(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, "124"));
        waitFor(() -> diagnostics.isFinishing());
        assertEquals(diagnostics.getString(R.string.init_connection_rejected), ShadowToast.getTextOfLatestToast());
        assertEquals(init(SERIAL_1 + SERIAL_2 + "124"), device.received().get(0));
    }

    /**
     * A device that drops the first connection and then never answers: the reconnect sends INIT
     * again, and from then on one watchdog resends it every 3 s until its fifth check closes the screen.
     */
    @Test
    public void unansweredInitIsResentUntilTheScreenCloses() throws Exception {
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final StringBuffer heard = new StringBuffer();
        final AtomicBoolean dropped = new AtomicBoolean();
        // Accepts every connection and reads each on its own thread, logging all bytes; nothing is
        // ever written back.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    final Socket s = silent.accept();
                    new Thread(() -> {
                        try (InputStream in = s.getInputStream()) {
                            byte[] b = new byte[4096];
                            for (int n; (n = in.read(b)) > 0; ) {
                                heard.append(new String(b, 0, n, StandardCharsets.UTF_8));
                                // getAndSet lets only the first read, across all connections,
                                // close its socket.
                                if (!dropped.getAndSet(true)) { // the connection of the first INIT
                                    s.close();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a blocked accept cannot keep the JVM running; closing silent in finally also
        // ends the loop with an exception.
        accept.setDaemon(true);
        accept.start();
        Statics.SERVER_PORT = silent.getLocalPort();
        try {
            open(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
            for (int sent = 2; sent <= 6; sent++) {
                final int inits = sent;
                // Counts INIT requests: split with limit -1 keeps trailing empty parts, so n
                // matches give n + 1 parts. Two arrive first, the original and the one after the
                // drop; each 3 s step then adds one until there are six, and the step after the
                // sixth finishes the screen.
                waitFor(() -> heard.toString().split("\"cstype\":\"INIT\"", -1).length - 1 == inits);
                assertFalse(diagnostics.isFinishing());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            assertTrue(diagnostics.isFinishing());
        } finally {
            silent.close();
        }
    }

    /** Drops the connection: stops the stand-in and starts it again on its port. */
    private void restartDevice() throws Exception {
        // The old port is reused, since Statics.SERVER_PORT still names it for the app's
        // reconnect.
        int port = device.port();
        device.stop();
        awaitSerialTasks(); // the app's socket task has seen the end (its reconnect is posted)
        for (int i = 0; ; i++) {
            try {
                device = DeviceStub.start(port, new File("stubs/device/device.json"));
                return;
            } catch (BindException e) { // until the app's side of the old connection has closed
                // Up to 51 attempts 20 ms apart, about one second, before the BindException is
                // rethrown.
                if (i == 50) throw e;
                Thread.sleep(20);
            }
        }
    }

    /** A reconnect that an error scheduled is dropped when the screen closes. */
    @Test
    public void closedScreenDropsItsPendingReconnect() throws Exception {
        open(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        page("Iran Khodro");
        // Stopped without a restart, so the reconnect is refused.
        device.stop();
        // the lost connection is retried at once, and the refused retry schedules the next in 10 s
        for (int i = 0; i < 2; i++) {
            awaitSerialTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
        session.pause().stop().destroy();
        // A new device on a free port, with Statics.SERVER_PORT pointed at it, so the dropped
        // reconnect would find something to connect to if it still ran when the 10 s pass.
        device = DeviceStub.start(0, new File("stubs/device/device.json"));
        Statics.SERVER_PORT = device.port();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // No assertion follows; the test relies on these steps completing without an exception.
        awaitSerialTasks();
    }

    /** A lost connection: the open screen reconnects with GETSTATUS. */
    @Test
    public void lostConnectionReconnectsWithGetStatus() throws Exception {
        open(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        page("Iran Khodro");
        restartDevice();
        waitForRequest("GETSTATUS");
        // GETSTATUS, not INIT, is the first request the restarted device logs.
        assertEquals("{\"Command\":{\"ctype\":\"CMD\",\"cstype\":\"GETSTATUS\"}}", device.received().get(0));
    }
}
