package com.lanberix.udiag.activities;

import android.widget.GridView;

import com.lanberix.udiag.AppTestBase;
import com.lanberix.udiag.R;
import com.lanberix.udiag.general.models.InitType;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class DiagnosticsSessionTest extends AppTestBase {

    @Test
    public void connectsAndWalksMakersToComponents() throws Exception {
        storeProfiles(profile("DIRECT", "MP9011", SERIAL_1, SERIAL_2, SERIAL_3));
        ActivityMain main = startApp();
        GridView profiles = (GridView) main.findViewById(R.id.gv);
        click(row(profiles, 0).findViewById(R.id.txtConnect));
        click(find(latestDialog(), R.id.txtYes));

        final ActivityDiagnostics[] diagnostics = new ActivityDiagnostics[1];
        final ActivityMain m = main;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.robolectric.Shadows.shadowOf(m).peekNextStartedActivity() != null;
            }
        });
        assertEquals(InitType.DIAGNOSTICS, org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity()
                .getStringExtra(ActivityDiagnostics.EXTRA_INIT_TYPE));
        diagnostics[0] = next(main);
        waitForRequest("\"cstype\":\"INIT\"");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = (GridView) diagnostics[0].findViewById(R.id.gv);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
            }
        });
        System.out.println(device.received());
    }
}
