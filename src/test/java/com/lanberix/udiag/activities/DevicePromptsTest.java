/*
 * Drives the diagnostics screen through each kind of MESSAGESHOW prompt and checks the reply text
 * the app sends when a prompt is confirmed or escaped. Two tests walk the DeviceStub's menus to a
 * page of prompt rows. The listed helper keeps the last adapter in page, so each wait needs a
 * fresh page rather than the one still shown. The other tests use a scripted loopback server: a
 * reader thread accepts one connection, logs every byte into heard, answers the first INIT with
 * ACCEPT and only then publishes out, after which each test writes its own frames. The scripted
 * server and socket are closed after each test.
 */
package com.lanberix.udiag.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.models.InitType;
import com.lanberix.udiag.general.models.SelectRow;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's MESSAGESHOW prompts and the replies the app sends for them. */
public class DevicePromptsTest extends AppTestBase {
    /**
     * The diagnostics screen under test, set by openPrompts or scriptedSession before any helper
     * reads it.
     */
    private ActivityDiagnostics diag;
    /**
     * Adapter of the last list page seen by listed; typed Object because only its identity is
     * compared.
     */
    private Object page;

    @Test
    public void answersEachPromptOfTheDevice() throws Exception {
        openPrompts();

        // Row 0 opens a wait dialog that closes by itself, after which a new page whose first row
        // is Read memory appears.
        Dialog d = prompt(0, R.id.txtWait);
        assertEquals("Reading memory, please wait", text(d, R.id.txtWait));
        waitFor(() -> !d.isShowing());
        listed("Read memory");

        Dialog info = prompt(1, R.id.txtInfo);
        assertEquals("Turn the ignition on", text(info, R.id.txtInfo));
        // OK on an info prompt sends ENTER with an empty value.
        click(find(info, R.id.txtAction1));
        waitForRequest("\"dname\":\"ENTER\",\"dvalue\":\"\"");
        listed("Read memory");

        // The question prompt's first action answers 1; closingPromptsSendsTheirEscapeReplies
        // shows the second action answering 2 and back answering 3.
        click(find(prompt(2, R.id.txtAction2), R.id.txtAction1));
        replied("ASKQUESTION", "1");

        Dialog code = prompt(3, R.id.editInput);
        EditText input = (EditText) find(code, R.id.editInput);
        assertEquals("1234", input.getText().toString());
        click(find(code, R.id.txtAction1));
        // Confirming the prefilled 1234 is refused with the six-digit toast, back does not close
        // the dialog, and only 123456 goes out; the count of one GETCODE below shows the short
        // code never reached the device.
        assertEquals(String.format(diag.getString(R.string.message_get_code_number_of_str), 6), ShadowToast.getTextOfLatestToast());
        code.onBackPressed();
        assertTrue(code.isShowing());
        input.setText("123456");
        click(find(code, R.id.txtAction1));
        replied("GETCODE", "123456");
        assertEquals(1, device.received().stream().filter(r -> r.contains("GETCODE")).count());

        Dialog string = prompt(4, R.id.pickerString);
        NumberPicker choices = (NumberPicker) find(string, R.id.pickerString);
        // The displayed choices come from the device's prompt; setting the picker to 2 sends 2 as
        // the reply.
        assertEquals("[Petrol, CNG, Dual fuel]", Arrays.toString(choices.getDisplayedValues()));
        choices.setValue(2);
        click(find(string, R.id.txtAction1));
        replied("GETSTRING", "2");

        Dialog date = prompt(5, R.id.pickerDay);
        ((NumberPicker) find(date, R.id.pickerDay)).setValue(5);
        click(find(date, R.id.txtAction1));
        // Only the day picker changed, to 5, and the reply ends in 05.
        replied("GETDATE", "14030105");

        Dialog time = prompt(6, R.id.pickerMin);
        ((NumberPicker) find(time, R.id.pickerMin)).setValue(5);
        click(find(time, R.id.txtAction1));
        // Setting the minute picker to 5 yields the reply 090500.
        replied("GETTIME", "090500");

        Dialog number = prompt(7, R.id.pickerNumber);
        NumberPicker numbers = (NumberPicker) find(number, R.id.pickerNumber);
        // Picker values are 1-based positions in the displayed list: the start shows 50, and one
        // step up sends the next entry, 55.
        assertEquals("50", numbers.getDisplayedValues()[numbers.getValue() - 1]);
        numbers.setValue(numbers.getValue() + 1);
        click(find(number, R.id.txtAction1));
        replied("GETNUMBER", "55");

        Dialog auto = prompt(8, R.id.prog2);
        // The auto-configuration prompt moves both bars on its own; the test waits for the
        // device's values, 100 and 60, and then for the dialog to close by itself.
        waitFor(() -> progress(auto, R.id.prog1) == 100 && progress(auto, R.id.prog2) == 60);
        assertEquals("Writing keys", text(auto, R.id.txtProgName2));
        waitFor(() -> !auto.isShowing());
        listed("Read memory");

        Dialog download = prompt(9, R.id.prog1);
        assertEquals("Downloading data", text(download, R.id.txtProgName1));
        // The download dialog also closes by itself once it has reached 100.
        waitFor(() -> progress(download, R.id.prog1) == 100);
        waitFor(() -> !download.isShowing());
        listed("Read memory");
    }

    @Test
    public void closingPromptsSendsTheirEscapeReplies() throws Exception {
        openPrompts();
        // Backing out sends the values asserted below, such as 255 for GETSTRING and 32767 for
        // GETNUMBER, and each reply's info answer is confirmed before the next prompt is opened.
        click(find(prompt(2, R.id.txtAction2), R.id.txtAction2));
        replied("ASKQUESTION", "2");
        prompt(2, R.id.txtAction2).onBackPressed();
        replied("ASKQUESTION", "3");
        prompt(4, R.id.pickerString).onBackPressed();
        replied("GETSTRING", "255");
        prompt(5, R.id.pickerDay).onBackPressed();
        replied("GETDATE", "14030115");
        prompt(6, R.id.pickerMin).onBackPressed();
        replied("GETTIME", "093000");
        prompt(7, R.id.pickerNumber).onBackPressed();
        replied("GETNUMBER", "32767");
        // Back on an info prompt sends ESC instead of a MESSAGESHOW reply, so only the request
        // text is awaited.
        prompt(1, R.id.txtInfo).onBackPressed();
        waitForRequest("\"dname\":\"ESC\"");
        listed("Read memory");
    }

    // A scripted device for what the stand-in's data does not send.
    private ServerSocket server;
    private volatile Socket client;
    /**
     * Set only after ACCEPT has been written, so a test never sends a frame before the app's INIT
     * has been answered.
     */
    private volatile OutputStream out;
    /**
     * Everything the app sent on the scripted connection; a StringBuffer because the reader thread
     * appends while the test thread searches it.
     */
    private final StringBuffer heard = new StringBuffer();

    @Test
    public void numberOutsideTheListStartsAtTheFirstValue() throws Exception {
        scriptedSession();
        // Bounds 10 to 20 in steps of 3 give 10, 13, 16 and 19; the initial 12 is not among them,
        // so the picker starts at position 1 and confirming sends 10.
        show("\"dstype\":\"GETNUMBER\",\"dname\":\"Trim\",\"LBOUND\":\"10\",\"UBOUND\":\"20\",\"STEP\":\"3\",\"INITVALUE\":\"12\"");
        Dialog d = dialogWith(R.id.pickerNumber);
        NumberPicker numbers = (NumberPicker) find(d, R.id.pickerNumber);
        assertEquals("[10, 13, 16, 19]", Arrays.toString(numbers.getDisplayedValues()));
        assertEquals(1, numbers.getValue());
        click(find(d, R.id.txtAction1));
        waitFor(() -> heard.indexOf("\"dname\":\"GETNUMBER\",\"dvalue\":\"10\"") >= 0);
    }

    @Test
    public void codeWithoutLengthIsSentAsTyped() throws Exception {
        scriptedSession();
        // With no length field and an empty initial code, the typed 98765 is sent as it stands,
        // five digits.
        show("\"dstype\":\"GETCODE\",\"dname\":\"Code\",\"INKIND\":\"DIGIT\",\"INITCODE\":\"\"");
        Dialog d = dialogWith(R.id.editInput);
        ((EditText) find(d, R.id.editInput)).setText("98765");
        click(find(d, R.id.txtAction1));
        waitFor(() -> heard.indexOf("\"dname\":\"GETCODE\",\"dvalue\":\"98765\"") >= 0);
    }

    /** A parameter page ends and the next one starts in the same read: the ended page is shown. */
    @Test
    public void parameterPageShowsAsItEnded() throws Exception {
        scriptedSession();
        // One write carries a whole page (header, Speed, Load and the END OF PAGE marker) followed
        // by the start of the next page, so the app can read both at once.
        out.write(line("SCRIPT", "PARAMSHOW", param("PARAMH", "Live") + "," + param("PARAMSHOW", "Speed") + ","
                + param("PARAMSHOW", "Load") + "," + param("PARAMSHOW", "END OF PAGE") + ","
                + param("PARAMH", "Live") + "," + param("PARAMSHOW", "Speed")));
        // One UI task at a time, so the socket thread reads on before the page is handed over.
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // Polls up to 500 times, 20 ms apart, running at most one main-looper task per pass until
        // the list view has an adapter.
        for (int i = 0; i < 500 && (lv() == null || lv().getAdapter() == null); i++) {
            Thread.sleep(20);
            if (!ui.isIdle()) {
                ui.runOneTask();
            }
        }
        // Two rows, Speed and Load, from the ended page; the unfinished page after it has only
        // one.
        assertEquals(2, lv().getCount());
    }

    private ListView lv() {
        return (ListView) diag.findViewById(R.id.lv);
    }

    private static String param(String dstype, String dname) {
        // Builds one SCRIPT data item whose number and value are both 1.
        return "{\"dtype\":\"SCRIPT\",\"dstype\":\"" + dstype + "\",\"dname\":\"" + dname + "\",\"dNO\":\"1\",\"dvalue\":\"1\"}";
    }

    @Test
    public void progressIsClampedAndEndMarkersClose() throws Exception {
        scriptedSession();
        show("\"dstype\":\"WAITPROG\",\"dname\":\"Wait\"");
        Dialog wait = dialogWith(R.id.txtWait);
        // Back is dispatched as key down and then key up, as a hardware key would send it, and
        // cancelling the wait dialog sends ESC.
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> heard.indexOf("\"dname\":\"ESC\"") >= 0);

        // Showing the auto-configuration prompt takes the place of the wait dialog, which closes.
        show("\"dstype\":\"AUTOCONFIG\",\"NAME1\":\"A\",\"NAME2\":\"B\",\"PRGVALU1\":\"50\",\"PRGVALU2\":\"50\"");
        Dialog auto = dialogWith(R.id.prog2);
        waitFor(() -> !wait.isShowing());
        // Out-of-range values are clamped: -5 shows as 0 and 150 as 100.
        show("\"dstype\":\"AUTOCONFIG\",\"NAME1\":\"A\",\"NAME2\":\"B\",\"PRGVALU1\":\"-5\",\"PRGVALU2\":\"150\"");
        waitFor(() -> progress(auto, R.id.prog1) == 0 && progress(auto, R.id.prog2) == 100);
        // A first name of END AUTOCONFIG closes the dialog instead of updating it.
        show("\"dstype\":\"AUTOCONFIG\",\"NAME1\":\"END AUTOCONFIG\",\"NAME2\":\"\",\"PRGVALU1\":\"0\",\"PRGVALU2\":\"0\"");
        waitFor(() -> !auto.isShowing());

        show("\"dstype\":\"DOWNLOAD\",\"dname\":\"D\",\"dvalue\":\"40\"");
        Dialog download = dialogWith(R.id.prog1);
        // Download progress is clamped the same way, 150 to 100 and -3 to 0, and the name END
        // DOWNLOAD closes the dialog.
        show("\"dstype\":\"DOWNLOAD\",\"dname\":\"D\",\"dvalue\":\"150\"");
        waitFor(() -> progress(download, R.id.prog1) == 100);
        show("\"dstype\":\"DOWNLOAD\",\"dname\":\"D\",\"dvalue\":\"-3\"");
        waitFor(() -> progress(download, R.id.prog1) == 0);
        show("\"dstype\":\"DOWNLOAD\",\"dname\":\"END DOWNLOAD\",\"dvalue\":\"0\"");
        waitFor(() -> !download.isShowing());
        // ESC appears once, from the cancelled wait, so closing by end marker sent no escape.
        assertEquals(heard.indexOf("ESC"), heard.lastIndexOf("ESC"));
    }

    @After
    public void closeScriptedDevice() throws IOException {
        // Both are null in tests that never opened a scripted session; closing them makes the
        // reader thread's blocking read throw, which ends it.
        if (server != null) {
            server.close();
        }
        if (client != null) {
            client.close();
        }
    }

    /** Starts the app with a DIRECT profile, connects, and walks to the Body controller's prompt rows. */
    private void openPrompts() throws Exception {
        // Stores one direct MP9011 profile before the app starts, so the start screen has a
        // profile to connect with.
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        diag = LogsAndImagesTest.session(startApp());
        listed("Iran Khodro");
        // Picking row 0 twice and then row 1 reaches the page of prompt rows, whose first row is
        // Read memory.
        pick(0, "Peugeot 206");
        pick(0, "Engine ECU");
        pick(1, "Read memory");
    }

    private GridView grid() {
        return (GridView) diag.findViewById(R.id.gv);
    }

    /** Waits until a new list page, starting with the given row, is shown. */
    private void listed(String first) throws Exception {
        // The adapter must differ from the one last recorded, so a return to a page with the same
        // first row still waits for the new page.
        waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter() != page
                && first.equals(((SelectRow) grid().getAdapter().getItem(0)).name));
        page = grid().getAdapter();
    }

    private void pick(int position, String first) throws Exception {
        click(row(grid(), position).findViewById(R.id.rlRow));
        listed(first);
    }

    /** Taps a prompt row and waits for its dialog. */
    private Dialog prompt(int position, int id) throws Exception {
        click(row(grid(), position).findViewById(R.id.rlRow));
        return dialogWith(id);
    }

    private static Dialog dialogWith(int id) throws Exception {
        // The latest dialog must be showing and hold the view, so an older dialog still on record
        // does not match.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && find(latestDialog(), id) != null);
        return latestDialog();
    }

    /** The stand-in received the reply and answers with an INFO naming it; OK there goes back to the list. */
    private void replied(String dname, String dvalue) throws Exception {
        // The reply is matched as MESSAGESHOW text with the exact dname and dvalue.
        waitForRequest("\"cstype\":\"MESSAGESHOW\",\"dname\":\"" + dname + "\",\"dvalue\":\"" + dvalue + "\"");
        Dialog info = dialogWith(R.id.txtInfo);
        // Checking the text as well ties the info dialog to this reply rather than to an earlier
        // one.
        waitFor(() -> info.isShowing() && text(info, R.id.txtInfo).equals("Received " + dname + ": " + dvalue));
        click(find(info, R.id.txtAction1));
        listed("Read memory");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) find(d, id)).getText().toString();
    }

    private static int progress(Dialog d, int id) {
        return ((ProgressBar) find(d, id)).getProgress();
    }

    /** Opens a session with a device that accepts INIT and then sends only what the test writes. */
    private void scriptedSession() throws Exception {
        // Listens on loopback only, with port 0 for a free port and a backlog of 1, since only the
        // app connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Statics.SERVER_PORT = server.getLocalPort();
        new Thread(() -> {
            try {
                client = server.accept();
                byte[] b = new byte[4096];
                // Reads until the app closes the connection and read returns -1, or until the
                // @After method closes the socket.
                for (int n; (n = client.getInputStream().read(b)) > 0; ) {
                    heard.append(new String(b, 0, n, "UTF-8"));
                    // ACCEPT is written before out is set, so out != null tells the test that the
                    // handshake has been answered.
                    if (out == null && heard.indexOf("\"INIT\"") >= 0) {
                        client.getOutputStream().write(line("CMD", "INIT", "{\"dtype\":\"CMD\",\"dstype\":\"ACCEPT\",\"dname\":\"ACCEPT\"}"));
                        out = client.getOutputStream();
                    }
                }
            } catch (IOException ignored) {
                // closed at the end of the test
            }
        }).start();
        // Starts the diagnostics screen directly with an INDIRECT profile, skipping the start
        // screen; setup() runs it through to resumed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDiagnostics.class)
                .putExtra(ActivityDiagnostics.EXTRA_INIT_TYPE, InitType.DIAGNOSTICS)
                .putExtra(ActivityDiagnostics.EXTRA_DEVICE, profile("INDIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        diag = Robolectric.buildActivity(ActivityDiagnostics.class, intent).setup().get();
        // Blocks until the app has connected and its INIT has been answered.
        waitFor(() -> out != null);
    }

    private void show(String item) throws IOException {
        // Wraps one MSGINPUT item in a SCRIPT MESSAGESHOW frame.
        out.write(line("SCRIPT", "MESSAGESHOW", "{\"dtype\":\"MSGINPUT\"," + item + "}"));
    }

    private static byte[] line(String ctype, String cstype, String item) throws IOException {
        // One frame: the Command object, a Data array of the item plus an empty object, and CRLF
        // as the line end.
        return ("{\"Command\":{\"ctype\":\"" + ctype + "\",\"cstype\":\"" + cstype + "\"},\"Data\":[" + item + ",{}]}\r\n").getBytes("UTF-8");
    }
}
