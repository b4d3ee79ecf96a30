/*
 * Each test opens a session through open, which stores one profile, connects through
 * LogsAndImagesTest.session and taps through the list pages by name, then checks one page. The
 * device answers asynchronously, so the helpers only wait on what the screen shows, through
 * waitFor conditions. The device field from the base class holds the raw requests sent, and the
 * tests compare them with exact JSON strings. Data pages use the ListView lv and menu pages use
 * the GridView gv.
 */
package com.lanberix.udiag.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.models.SelectRow;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** The SCRIPT pages, reached as a user does: connect, then Iran Khodro, Peugeot 206, Engine ECU. */
public class ScriptPagesTest extends AppTestBase {

    @Test
    public void liveDataMovesGraphGrowsAndBackWaitsForNextPage() throws Exception {
        ActivityDiagnostics a = open("Live data");
        // The live page holds four rows, the fourth showing a text status; nextUpdate then
        // confirms that a later page changes the first row's value.
        final ListView lv = shown(a, 4);
        assertEquals("Closed loop", text(row(lv, 3), R.id.txtValue));
        nextUpdate(lv);

        // Tapping row 0 opens a graph dialog; waiting for two points beyond the starting count
        // shows that values keep arriving while the dialog is open.
        click(row(lv, 0).findViewById(R.id.rlRow));
        Dialog graphDialog = latestDialog();
        final GraphView graph = (GraphView) find(graphDialog, R.id.graph);
        final int start = points(graph);
        waitFor(() -> points(graph) >= start + 2);
        graphDialog.dismiss();
        click(row(lv, 3).findViewById(R.id.rlRow));
        // The row 3 tap must open no dialog, so the latest dialog is still the dismissed graph
        // one.
        assertSame(graphDialog, latestDialog());

        nextUpdate(lv);
        // Back must not send ESC at once: the received requests have no ESC right after the press,
        // and the PARAMSHOW ESC request arrives only later.
        a.onBackPressed();
        assertFalse(device.received().toString().contains("ESC"));
        waitForRequest("{\"ctype\":\"SCRIPT\",\"cstype\":\"PARAMSHOW\",\"dname\":\"ESC\"");
        // Finding and tapping the Live data row again shows that back returned to the page list.
        tap(a, "Live data");
    }

    @Test
    public void faultAndIdentificationPagesShowTheirRows() throws Exception {
        ActivityDiagnostics a = open("Fault codes");
        // Fault rows show number, code and status in three columns.
        ListView lv = shown(a, 2);
        assertRow(row(lv, 0), "1", "P0300", "Random misfire detected");
        assertRow(row(lv, 1), "2", "P0130", "O2 sensor circuit (stored)");

        // Back returns to the list, where the identification page uses the same row layout.
        a.onBackPressed();
        tap(a, "Identification");
        lv = shown(a, 2);
        assertRow(row(lv, 0), "1", "VIN", "NAAN01CA9EK000001");
        assertRow(row(lv, 1), "2", "Software version", "SW 2.14");
    }

    @Test
    public void configurationValueGoesUpAndDownThenConfirmOrEscape() throws Exception {
        ActivityDiagnostics a = open("Configuration");
        ListView lv = shown(a, 2);
        // The configuration page has its own title, and row 1 shows a name and value without any
        // edit.
        assertEquals("Engine ECU configuration", ((TextView) a.findViewById(R.id.txtPageTitle)).getText().toString());
        assertEquals("Air conditioning", text(row(lv, 1), R.id.txtName));
        assertEquals("Off", text(row(lv, 1), R.id.txtValue));

        // Up raises row 0 from 800 rpm to 850 rpm in the dialog; action 1 confirms, closing the
        // dialog and leaving the row at 850 rpm.
        Dialog d = edit(lv, "800 rpm", R.id.btnUp, "850 rpm");
        click(find(d, R.id.txtAction1));
        assertFalse(d.isShowing());
        rowValue(lv, "850 rpm");

        // Down brings the dialog back to 800 rpm, but action 2 escapes, so the row keeps 850 rpm.
        d = edit(lv, "850 rpm", R.id.btnDown, "800 rpm");
        click(find(d, R.id.txtAction2));
        rowValue(lv, "850 rpm");

        List<String> r = device.received();
        // The last six requests trace both edits: opening sends CONFIGSHOW ENTER with dvalue 0, a
        // key sends CONFIGEVENT with 255, confirm sends CONFIGSHOW ENTER with 255 and escape sends
        // CONFIGSHOW ESC with 255.
        assertEquals(Arrays.asList(config("CONFIGSHOW", "ENTER", "0"), config("CONFIGEVENT", "UPKEY", "255"),
                config("CONFIGSHOW", "ENTER", "255"), config("CONFIGSHOW", "ENTER", "0"),
                config("CONFIGEVENT", "DOWNKEY", "255"), config("CONFIGSHOW", "ESC", "255")),
                r.subList(r.size() - 6, r.size()));
    }

    /** Opens row 0's value dialog, checks the value shown, presses a key and waits for the new value. */
    private Dialog edit(ListView lv, final String before, int key, final String after) throws Exception {
        click(row(lv, 0).findViewById(R.id.rlRow));
        Dialog d = latestDialog();
        final TextView value = (TextView) find(d, R.id.txtConfigValue);
        // The dialog must first show the current value, so the key press is not made while the
        // value is still loading.
        waitFor(() -> value.getText().toString().equals(before));
        click(find(d, key));
        waitFor(() -> value.getText().toString().equals(after));
        return d;
    }

    private static void rowValue(final ListView lv, final String value) throws Exception {
        waitFor(() -> text(row(lv, 0), R.id.txtValue).equals(value));
    }

    private static String config(String cstype, String dname, String dvalue) {
        // The keys are built in a fixed order, because received requests are compared as whole
        // strings.
        return "{\"Command\":{\"ctype\":\"SCRIPT\",\"cstype\":\"" + cstype + "\",\"dname\":\"" + dname
                + "\",\"dvalue\":\"" + dvalue + "\"}}";
    }

    private ActivityDiagnostics open(String page) throws Exception {
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        ActivityDiagnostics a = LogsAndImagesTest.session(startApp());
        // Each name is waited for and tapped in turn, ending on the requested page.
        for (String name : new String[]{"Iran Khodro", "Peugeot 206", "Engine ECU", page}) {
            tap(a, name);
        }
        return a;
    }

    /** Waits for a list page holding a row of that name and taps the row. */
    private static void tap(final ActivityDiagnostics a, final String name) throws Exception {
        // A one-element array carries the found position out of the lambda, since a captured local
        // must be effectively final.
        final int[] at = {-1};
        waitFor(() -> {
            GridView gv = (GridView) a.findViewById(R.id.gv);
            // Each poll first checks for a grid with an adapter, since the page may still be
            // loading; items are cast to SelectRow and matched on name exactly.
            for (int i = 0; gv != null && gv.getAdapter() != null && i < gv.getCount(); i++) {
                if (((SelectRow) gv.getItemAtPosition(i)).name.equals(name)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // at[0] holds the found position here, because the condition turns true only after setting
        // it.
        click(row((GridView) a.findViewById(R.id.gv), at[0]).findViewById(R.id.rlRow));
    }

    private static ListView shown(final ActivityDiagnostics a, final int rows) throws Exception {
        waitFor(() -> {
            ListView lv = (ListView) a.findViewById(R.id.lv);
            // The list must exist, have an adapter and hold exactly the given number of rows; the
            // view is then looked up again for the caller.
            return lv != null && lv.getAdapter() != null && lv.getCount() == rows;
        });
        return (ListView) a.findViewById(R.id.lv);
    }

    /** Waits until the device's next parameter page has changed the first row's value. */
    private static void nextUpdate(final ListView lv) throws Exception {
        // The current value is read once, and the wait ends on any different text.
        final String before = text(row(lv, 0), R.id.txtValue);
        waitFor(() -> !text(row(lv, 0), R.id.txtValue).equals(before));
    }

    /** Points in the newest series: each value that arrives adds a series with all points so far. */
    private static int points(GraphView graph) {
        List<Series> all = graph.getSeries();
        int n = 0;
        // Only the last series is counted; the range from -1e9 to 1e9 is wide enough to take in
        // every x, and it.next() in the update clause only advances. A newest series holding five
        // values returns 5.
        for (Iterator<?> it = all.get(all.size() - 1).getValues(-1e9, 1e9); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    private static void assertRow(View row, String no, String code, String value) {
        assertEquals(Arrays.asList(no, code, value),
                Arrays.asList(text(row, R.id.txtNo), text(row, R.id.txtCode), text(row, R.id.txtStatus)));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
