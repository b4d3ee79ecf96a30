/*
 * Robolectric tests of the start screen: the profile grid with the newest profile first, the
 * prompt shown when no profile exists, the side drawer opening and closing, and the screen each
 * side menu entry leads to. sideMenu and frames are shared helpers; the logs and settings tests
 * use sideMenu to get the intent an entry starts. Profiles are stored before startApp so that the
 * grid is filled from storage when the screen is built.
 */
package com.lanberix.udiag.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.DiagApplication;
import com.lanberix.udiag.general.Utility;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /** Taps a side menu entry and returns what it started once the drawer's delay has passed. */
    static Intent sideMenu(ActivityMain main, int entry) {
        click(main.findViewById(entry));
        // Once 300 ms of main-looper time have passed, the delayed start has run and its intent is
        // taken off the queue; null means the entry started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Draws the screen frame by frame, as the drawer's slide (600 ms at most) needs. */
    static void frames(View root) {
        // One bitmap of the root's size is reused for every frame; the root must already be laid
        // out, since a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Fifteen steps of 50 ms add up to 750 ms, more than the 600 ms slide, and drawing after
        // each step gives the slide a frame to advance on.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
        }
    }

    @Test
    public void startListsProfilesNewestFirstAndSideMenuOpensEachScreen() throws Exception {
        // Two profiles are stored, oldest first; the grid must show the later one in row 0 and the
        // earlier one, whose serial parts join to 1234567123456123, in row 1.
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3),
                profile("INDIRECT", "MP9407", "7654321", "654321", "321"));
        LogsAndImagesTest.grantStorage();
        ActivityMain main = startApp();
        // The app came up through DiagApplication, which set Utility's context (and crash reporting).
        assertTrue(Utility.getContext() instanceof DiagApplication);

        GridView profiles = (GridView) main.findViewById(R.id.gv);
        assertEquals(2, profiles.getAdapter().getCount());
        assertEquals("MP9407", ((TextView) row(profiles, 0).findViewById(R.id.txtDeviceModel)).getText().toString());
        assertEquals("1234567123456123", ((TextView) row(profiles, 1).findViewById(R.id.txtDeviceSerial)).getText().toString());
        // With profiles present, the add-profile prompt stays hidden.
        assertEquals(View.GONE, main.llAddNewProfile.getVisibility());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        click(main.findViewById(R.id.imgMenu));
        frames(main.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back pressed with the drawer open must only close the drawer, not finish the activity;
        // the second frames run lets the closing slide complete.
        main.onBackPressed();
        frames(main.getWindow().getDecorView());
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertFalse(main.isFinishing());

        // The first-page entry starts nothing, since the start screen is already showing.
        assertNull(sideMenu(main, R.id.rlSideMenuFirstPage));
        int[] entries = {R.id.rlSideMenuAddProfile, R.id.rlSideMenuSavedImages, R.id.rlSideMenuConAndDataHistory,
                R.id.rlSideMenuHelp, R.id.rlSideMenuSettings, R.id.rlSideMenuAboutUs};
        Class<?>[] screens = {ActivityDeviceConfiguration.class, ActivityShowImages.class, ActivityShowLogs.class,
                ActivityHelp.class, ActivitySettings.class, ActivityAboutUs.class};
        // entries and screens are parallel arrays: entry i must start the activity class at index
        // i.
        for (int i = 0; i < entries.length; i++) {
            assertEquals(screens[i].getName(), sideMenu(main, entries[i]).getComponent().getClassName());
        }
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutProfilesShowsTheAddProfilePrompt() throws Exception {
        ActivityMain main = startApp();
        // With nothing stored, the grid is empty and the prompt shows; its add button goes
        // straight to the profile configuration screen.
        assertEquals(0, ((GridView) main.findViewById(R.id.gv)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.llAddNewProfile.getVisibility());
        click(main.findViewById(R.id.txtAddNewProfile));
        assertEquals(ActivityDeviceConfiguration.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuSharesTheInstalledPackage() throws Exception {
        ActivityMain main = startApp();
        Intent chooser = sideMenu(main, R.id.rlSideMenuShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps a send intent in a chooser; the inner intent must carry the installed
        // package file, found through publicSourceDir, as its stream, with the package-archive
        // MIME type.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/vnd.android.package-archive", share.getType());
        String apk = main.getPackageManager().getApplicationInfo(main.getPackageName(), 0).publicSourceDir;
        assertEquals(Uri.fromFile(new java.io.File(apk)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
