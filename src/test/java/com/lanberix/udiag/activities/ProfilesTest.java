/*
 * Robolectric tests of editing and removing stored profiles from the start screen grid, checking
 * both what the grid shows and what storage holds. The grid lists profiles newest first while
 * storage keeps insertion order, so with n profiles grid position p maps to stored index n - 1 -
 * p. The tests check that edit and remove follow that mapping. startWithThree sets the grid field
 * that shownModels and menu read, so it must run first in each test.
 */
package com.lanberix.udiag.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.models.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AppTestBase {

    /**
     * Set by startWithThree and looked up again after a resume; shownModels and menu read rows
     * from it.
     */
    private GridView grid;

    /**
     * Starts the app with three stored profiles, oldest first: serial parts 111, 222, 333. The
     * first is an industrial one (series 2).
     */
    private ActivityMain startWithThree() throws Exception {
        Device industrial = profile("DIRECT", "MD9010", SERIAL_1, SERIAL_2, "111");
        // Only the first profile gets series 2, so the edit test can check that saving keeps this
        // value.
        industrial.setDeviceSeries(2);
        storeProfiles(industrial,
                profile("DIRECT", "MP9407", SERIAL_1, SERIAL_2, "222"),
                profile("DIRECT", "GDIAG6", SERIAL_1, SERIAL_2, "333"));
        ActivityMain main = startApp();
        grid = (GridView) main.findViewById(R.id.gv);
        return main;
    }

    private String shownModels() {
        StringBuilder b = new StringBuilder();
        // Joins the model text of every row in display order with single spaces and trims the
        // trailing one; for the three stored profiles this gives the reverse of the stored order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            b.append(((TextView) row(grid, i).findViewById(R.id.txtDeviceModel)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    private static String storedModels() {
        StringBuilder b = new StringBuilder();
        // Reads storage afresh on each call, in stored order, so it reflects what a save or remove
        // actually wrote.
        for (Device d : storedProfiles()) {
            b.append(d.getModel()).append(' ');
        }
        return b.toString().trim();
    }

    /** Opens the row's menu and picks an entry. */
    private void menu(int position, int item) {
        click(row(grid, position).findViewById(R.id.imgMenu));
        // The popup is taken as the latest one shown, and its item listener is called directly
        // with the menu item, as a tap on that item would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static String text(ActivityDeviceConfiguration a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editOpensTheStoredProfileOfTheGridRowAndReplacesIt() throws Exception {
        ActivityMain main = startWithThree();
        assertEquals("GDIAG6 MP9407 MD9010", shownModels());

        // Grid row 2 is the oldest profile, stored at index 0, and the configuration screen must
        // load that one, serial parts included.
        menu(2, R.id.edit);
        ActivityDeviceConfiguration conf = next(main);
        assertEquals("MD9010", text(conf, R.id.txtDeviceModel));
        assertEquals(SERIAL_1 + SERIAL_2 + "111", text(conf, R.id.editSerialSection1)
                + text(conf, R.id.editSerialSection2) + text(conf, R.id.editSerialSection3));

        ((EditText) conf.findViewById(R.id.editSerialSection3)).setText("999");
        // Saving must replace the profile in place: the stored order stays the same, the third
        // serial part becomes 999, the series set earlier is kept, and the next profile is
        // untouched.
        click(conf.findViewById(R.id.txtSave));
        ArrayList<Device> stored = storedProfiles();
        assertEquals("MD9010 MP9407 GDIAG6", storedModels());
        assertEquals("999", stored.get(0).getSerial_3());
        assertEquals(2, stored.get(0).getDeviceSeries());
        assertEquals("222", stored.get(1).getSerial_3());

        // The grid is looked up again after the resume because the screen may replace its views
        // then.
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        grid = (GridView) main.findViewById(R.id.gv);
        assertEquals(SERIAL_1 + SERIAL_2 + "999",
                ((TextView) row(grid, 2).findViewById(R.id.txtDeviceSerial)).getText().toString());
    }

    @Test
    public void removeAsksAndKeepsTheStoredOrder() throws Exception {
        ActivityMain main = startWithThree();
        // Removal asks first, and No leaves all three profiles stored.
        menu(1, R.id.remove);
        click(find(latestDialog(), R.id.txtNo));
        assertEquals(3, storedProfiles().size());

        menu(1, R.id.remove);
        // Grid row 1 is the middle profile, at stored index 1 in both orders, so after Yes the
        // other two keep their order in the grid and in storage alike.
        click(find(latestDialog(), R.id.txtYes));
        assertEquals("GDIAG6 MD9010", shownModels());
        assertEquals("MD9010 GDIAG6", storedModels());

        menu(0, R.id.remove);
        click(find(latestDialog(), R.id.txtYes));
        // Removing row 0 twice empties storage, and the empty screen shows the add-profile prompt
        // again.
        menu(0, R.id.remove);
        click(find(latestDialog(), R.id.txtYes));
        assertEquals(0, storedProfiles().size());
        assertEquals(View.VISIBLE, main.llAddNewProfile.getVisibility());
    }
}
