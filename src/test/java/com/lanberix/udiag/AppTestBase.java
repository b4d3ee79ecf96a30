package com.lanberix.udiag;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.google.gson.Gson;
import com.lanberix.udiag.activities.ActivityMain;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.DiagDevices;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import devicestub.DeviceStub;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the device stand-in on loopback for each test and gives the steps a user takes: start
 * the app, tap, wait for what the socket thread posts to the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.HostWifiManager.class)
public abstract class AppTestBase {
    public static final String SERIAL_1 = "1234567", SERIAL_2 = "123456", SERIAL_3 = "123";

    protected DeviceStub device;
    private final List<Activity> activities = new ArrayList<>();
    private final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
        public void onActivityDestroyed(Activity a) { activities.remove(a); }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    };

    @Before
    public void startDevice() throws Exception {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);
        device = DeviceStub.start(0, new File("stubs/device/device.json"));
        Statics.SERVER_PORT = device.port();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Destroys the screens a test left, as the system would, so no connection outlives it. */
    @After
    public void stopDevice() {
        for (Activity a : new ArrayList<>(activities)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        }
        device.stop();
    }

    protected static ActivityMain startApp() throws Exception {
        return (ActivityMain) AppStart.launch();
    }

    protected static Device profile(String method, String model, String s1, String s2, String s3) {
        Device d = new Device();
        d.setConnectionMethod(method);
        d.setDeviceSeries(1);
        d.setModel(model);
        d.setSerial_1(s1);
        d.setSerial_2(s2);
        d.setSerial_3(s3);
        d.setSsidName("");
        d.setSsidPassword("");
        d.setSsidSecurity("NONE");
        d.setDeviceIp("127.0.0.1");
        return d;
    }

    /** Stores profiles as the app does, oldest first. */
    protected static void storeProfiles(Device... devices) {
        DiagDevices diagDevices = new DiagDevices();
        ArrayList<Device> list = new ArrayList<>();
        for (Device d : devices) {
            list.add(d);
        }
        diagDevices.setDevices(list);
        Utility.setDevices(new Gson().toJson(diagDevices));
    }

    protected static ArrayList<Device> storedProfiles() {
        return new Gson().fromJson(Utility.getDevices(), DiagDevices.class).getDevices();
    }

    /** Runs the UI thread until the condition holds, or fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Waits, without running the UI thread, until the AsyncTasks queued so far have ended. */
    protected static void awaitSerialTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("a connection task still runs", done.await(10, TimeUnit.SECONDS));
    }

    /** Waits until the device stand-in has received a request that contains the text. */
    protected void waitForRequest(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String r : device.received()) {
                    if (r.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row's view at a position of a grid or list, laid out as the adapter builds it. */
    protected static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static View find(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Creates the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started");
        }
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
