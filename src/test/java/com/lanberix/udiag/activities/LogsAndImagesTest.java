/*
 * Robolectric tests that drive the app through its screens to check two things: a connected
 * session writes a text log, and a screenshot produces a PNG. Each file must then appear in its
 * history screen and open in a viewer. The static helpers session, files, grantStorage and
 * opensFromHistoryScreen are also called from the other test classes in this package, so their
 * signatures and what they leave behind matter there. Each test first empties its target folder
 * with files(path, true), then reads the folder again with clear set to false to see what the app
 * wrote.
 */
package com.lanberix.udiag.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.Statics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogsAndImagesTest extends AppTestBase {

    /** Connects the first profile from the start screen as a user does; returns once the makers page shows. */
    static ActivityDiagnostics session(ActivityMain main) throws Exception {
        // Connecting goes through a dialog, and nothing starts until its Yes button is pressed.
        click(row((GridView) main.findViewById(R.id.gv), 0).findViewById(R.id.txtConnect));
        click(find(latestDialog(), R.id.txtYes));
        waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so next(main) can still take it
            // once the condition holds.
            Intent started = shadowOf(main).peekNextStartedActivity();
            return started != null && started.getComponent() != null;
        });
        ActivityDiagnostics d = next(main);
        waitFor(() -> {
            GridView g = (GridView) d.findViewById(R.id.gv);
            // Three rows in the grid mark that the first list page has arrived; before that the
            // view or its adapter may be missing or still empty.
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() == 3;
        });
        return d;
    }

    /** The files in a folder, after emptying it when asked (other tests in this JVM leave theirs). */
    static File[] files(String path, boolean clear) {
        File[] files = new File(path).listFiles();
        // The loop runs only when clear is true and the folder exists; listFiles returns null for
        // a missing folder, which is then treated as empty.
        for (int i = 0; clear && files != null && i < files.length; i++) {
            files[i].delete();
        }
        // When clearing, an empty array is returned instead of the deleted files, so a caller
        // never holds stale entries; files(path, true) on a folder of two logs deletes both and
        // returns length 0.
        return clear || files == null ? new File[0] : files;
    }

    static void grantStorage() {
        // The grant goes through the application's shadow, so later permission checks in any of
        // the app's activities see it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens a screen from the session's side menu and checks that it lists one file and opens it on a tap. */
    static void opensFromHistoryScreen(ActivityDiagnostics d, int entry, File file, String type) throws Exception {
        click(d.findViewById(entry));
        // The side menu starts its screen after a delay, so the started intent is queued only
        // after 300 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity screen = next(d);
        GridView gv = (GridView) screen.findViewById(R.id.gv);
        assertEquals(1, gv.getAdapter().getCount());
        View row = row(gv, 0);
        // The shown name is the file name without its last extension, because the regex removes
        // everything from the final dot; a.b.txt would show as a.b. Saved images use a different
        // text view id from logs, so the id is chosen from the entry.
        assertEquals(file.getName().replaceFirst("[.][^.]+$", ""),
                ((TextView) row.findViewById(entry == R.id.rlSideMenuSavedImages ? R.id.txtImageName : R.id.txtFileName)).getText().toString());
        click(row.findViewById(R.id.rlRow));
        // getNextStartedActivity removes the intent from the queue, so a second call would return
        // the next start instead of this one.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals(type, view.getType());
    }

    @Test
    public void sessionLogIsWrittenListedAndOpened() throws Exception {
        files(Statics.SAVED_LOGS_PATH, true);
        // Storage is granted before the app starts, so the session can write its log file.
        grantStorage();
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        ActivityDiagnostics d = session(startApp());

        // Tapping the first maker row starts the exchange that creates the log; exactly one file
        // must exist because the folder was emptied first.
        click(row((GridView) d.findViewById(R.id.gv), 0).findViewById(R.id.rlRow));
        File[] logs = files(Statics.SAVED_LOGS_PATH, false);
        assertEquals(1, logs.length);
        // The file keeps growing while the session runs, so the line count is polled until it
        // reaches five instead of being read once.
        waitFor(() -> Files.readAllLines(logs[0].toPath()).size() == 5);
        // Requests (U:, without ctype and cstype) and replies (H:, data items only); a reply may come first.
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("U:{\"Command\":{\"Model\":\"MP9011\",\"Lang\":\"Farsi\",\"dtype\":\"Diagnostics\",\"serial\":\"1234567123456123\"}}\n"));
        assertTrue(log, log.contains("H:{\"Data\":[{\"dname\":\"ACCEPT\"},{}]}\n"));
        for (String line : new String[]{"H:[^\n]*Iran Khodro", "U:[^\n]*ENTER", "H:[^\n]*Peugeot 206"}) {
            // Each pattern must match one whole line: (?s) lets .* span line breaks, (.*\n)? puts
            // the pattern at a line start, and [^\n]* keeps the match inside that line.
            assertTrue(line, log.matches("(?s)(.*\n)?" + line + ".*"));
        }

        opensFromHistoryScreen(d, R.id.rlSideMenuConAndDataHistory, logs[0], "text/plain");
    }

    @Test
    public void screenshotAsksForStorageThenIsSavedListedAndOpened() throws Exception {
        // Storage is left ungranted here so that the first screenshot attempt reaches the
        // permission request.
        files(Statics.SAVED_IMAGES_PATH, true);
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        ActivityMain main = startApp();
        // The start asks for storage; while it is not granted, "saved images" opens nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", MainScreenTest.sideMenu(main, R.id.rlSideMenuSavedImages).getAction());

        ActivityDiagnostics d = session(main);
        click(d.findViewById(R.id.btnScreenShot));
        // Without permission, the screenshot button only asks for storage with the app's request
        // code and writes no file.
        assertEquals(Statics.REQUEST_CODE_WRITE_STORAGE_PERMISSION, shadowOf(d).getLastRequestedPermission().requestCode);
        assertEquals(0, files(Statics.SAVED_IMAGES_PATH, false).length);

        grantStorage();
        // After the grant, the same button saves exactly one PNG with content.
        click(d.findViewById(R.id.btnScreenShot));
        File[] images = files(Statics.SAVED_IMAGES_PATH, false);
        assertEquals(1, images.length);
        assertTrue(images[0].getName().endsWith(".png") && images[0].length() > 0);

        opensFromHistoryScreen(d, R.id.rlSideMenuSavedImages, images[0], "image/png");
    }
}
