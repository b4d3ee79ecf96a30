/*
 * Main screen: it lists saved device profiles in a grid and connects to the one the user picks.
 * Profiles are read from stored JSON with Gson, reversed so the newest come first, and all marked
 * disconnected. connect chooses a server address, starts a background call to Utility.connectToMP,
 * and starts a socket task. Socket status callbacks update that profile's status in the grid.
 * CONNECTED opens the diagnostics screen, and ERROR schedules up to MAX_RETRY retries
 * RETRY_TIME_INTERVAL apart. The callbacks share position, devices, the retry counter and
 * SOCKET_CONNECTION_CLOSED across the UI and socket threads.
 */
package com.lanberix.udiag.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanberix.udiag.R;
import com.lanberix.udiag.adapters.AdapterMain;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.DeviceStatus;
import com.lanberix.udiag.general.models.DiagDevices;
import com.lanberix.udiag.general.models.ImageName;
import com.lanberix.udiag.tcp.TCPSocket;
import com.lanberix.udiag.tcp.models.TCPStatus;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Every registered view uses this activity as its click listener, so onClick tells them apart by
 * comparing view identity.
 */
public class ActivityMain extends AppCompatActivity implements View.OnClickListener {
    /**
     * Empty-state panel, shown only while devices is empty; init, onResume and removeProfile each
     * recompute its visibility.
     */
    public LinearLayout llAddNewProfile;
    private ImageView imgMenu;
    private GridView gv;
    private DrawerLayout drawerLayout;
    private ProgressView progWait;
    private RelativeLayout rlLoader;

    private RelativeLayout rlSideMenuFirstPage;
    private RelativeLayout rlSideMenuAddProfile;
    private RelativeLayout rlSideMenuSavedImages;
    private RelativeLayout rlSideMenuConAndDataHistory;
    private RelativeLayout rlSideMenuShare;
    private RelativeLayout rlSideMenuHelp;
    private RelativeLayout rlSideMenuSettings;
    private RelativeLayout rlSideMenuAboutUs;

    /**
     * Profiles in display order, the reverse of the stored order; position and adapter indexes
     * refer to this list.
     */
    private ArrayList<Device> devices;
    private DiagDevices diagDevices;
    private AdapterMain adapterMain;

    /**
     * Milliseconds between closing the drawer and running the chosen menu action.
     */
    private int DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU = 300;
    private CustomTextView txtAddNewProfile;
    /**
     * Only the latest task is kept; connect and the error path cancel it before replacing it.
     */
    private ConnectToMPAsyncTask connectToMPAsyncTask = null;
    /**
     * Assigned on ConnectTask's background thread but read by stopSocket on other threads; it
     * stays null until the first connect.
     */
    private TCPSocket tcpSocket = null;
    /**
     * Number of retries made since the last error cycle began; it goes back to 0 after a
     * successful connection or after giving up.
     */
    private int RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;
    private Runnable runnable;
    private Handler handler;
    private int MAX_RETRY = 3;
    private ConnectTask connectTask;
    /**
     * Wait in milliseconds (10 s) between an error and the scheduled retry.
     */
    private int RETRY_TIME_INTERVAL = 10000;
    /**
     * True while the loader overlay is shown; onBackPressed checks it.
     */
    private boolean disableBack = false;
    /**
     * Static flags that onResume reads and clears; they are set outside this class.
     */
    public static boolean refreshPageForChangeLanguage = false;
    public static boolean refreshPageForUpdateDeviceList = false;
    /**
     * Index into devices of the profile being connected; -1 until connect is called.
     */
    private int position = -1;
    /**
     * When true, ERROR callbacks are ignored; connect resets it to false, and a successful
     * connection or onDestroy sets it to true.
     */
    private boolean SOCKET_CONNECTION_CLOSED = false;
    /**
     * Init type forwarded to the diagnostics screen; connect overwrites it.
     */
    private String initType="Diagnostics";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the layout is inflated after the
        // stored language is applied.
        Utility.setLanguage(Utility.getLanguage());
        super.onCreate(savedInstanceState);
        // Turns the screen on, shows the activity over the lock screen and keeps the display awake
        // while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        init();
    }

    private void init() {
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        gv = (GridView) findViewById(R.id.gv);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        rlSideMenuFirstPage = (RelativeLayout) findViewById(R.id.rlSideMenuFirstPage);
        rlSideMenuAddProfile = (RelativeLayout) findViewById(R.id.rlSideMenuAddProfile);
        rlSideMenuSavedImages = (RelativeLayout) findViewById(R.id.rlSideMenuSavedImages);
        rlSideMenuConAndDataHistory = (RelativeLayout) findViewById(R.id.rlSideMenuConAndDataHistory);
        rlSideMenuShare = (RelativeLayout) findViewById(R.id.rlSideMenuShare);
        rlSideMenuHelp = (RelativeLayout) findViewById(R.id.rlSideMenuHelp);
        rlSideMenuSettings = (RelativeLayout) findViewById(R.id.rlSideMenuSettings);
        rlSideMenuAboutUs = (RelativeLayout) findViewById(R.id.rlSideMenuAboutUs);
        llAddNewProfile = (LinearLayout) findViewById(R.id.llAddNewProfile);
        txtAddNewProfile = (CustomTextView) findViewById(R.id.txtAddNewProfile);
        rlLoader = (RelativeLayout) findViewById(R.id.rlLoader);
        progWait = (ProgressView) findViewById(R.id.progWait);

        txtAddNewProfile.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
        rlSideMenuFirstPage.setOnClickListener(this);
        rlSideMenuAddProfile.setOnClickListener(this);
        rlSideMenuSavedImages.setOnClickListener(this);
        rlSideMenuConAndDataHistory.setOnClickListener(this);
        rlSideMenuShare.setOnClickListener(this);
        rlSideMenuHelp.setOnClickListener(this);
        rlSideMenuSettings.setOnClickListener(this);
        rlSideMenuAboutUs.setOnClickListener(this);

        // Asks for storage permission at startup; the result is ignored here, and the menu actions
        // check it again.
        isStoragePermissionGranted();


        Gson gson = new Gson();
        String json = Utility.getDevices();
        // Yields null when nothing usable is stored, and the guard below then leaves the grid
        // empty.
        diagDevices = gson.fromJson(json, DiagDevices.class);

        devices = new ArrayList<>();
        if (diagDevices != null && diagDevices.getDevices().size() > 0) {
            devices.addAll(diagDevices.getDevices());
            // Every loaded profile starts as DISCONNECTED, since no socket is open when the list
            // is built.
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).setStatus(DeviceStatus.DISCONNECTED);
            }
        }

        // Newest profiles are shown first
        Collections.reverse(devices);
        adapterMain = new AdapterMain(this, devices);
        gv.setAdapter(adapterMain);

        if (devices.size() == 0) {
            llAddNewProfile.setVisibility(View.VISIBLE);
        } else {
            llAddNewProfile.setVisibility(View.GONE);
        }

        // Builds the shared name list from a string array, replacing any earlier list. Each entry
        // is split on commas: part 0 goes to setEnName and part 1 to setFaName. An entry with no
        // comma would throw ArrayIndexOutOfBoundsException.
        Statics.imageNameArrayList = new ArrayList<>();
        String[] stringArray = getResources().getStringArray(R.array.name_array);
        for (int i = 0; i < stringArray.length; i++) {
            ImageName imageName = new ImageName();
            imageName.setEnName(stringArray[i].split(",")[0]);
            imageName.setFaName(stringArray[i].split(",")[1]);
            Statics.imageNameArrayList.add(imageName);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == txtAddNewProfile) {
            Intent intent = new Intent(ActivityMain.this, ActivityDeviceConfiguration.class);
            startActivity(intent);
        } else if (v == imgMenu) {
            // The menu icon toggles the drawer, opening it if closed and closing it if open.
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
            } else {
                drawerLayout.closeDrawer(Gravity.START);
            }
        } else if (v == rlSideMenuFirstPage) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuAddProfile) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityMain.this, ActivityDeviceConfiguration.class);
                    startActivity(intent);
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuSavedImages) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the action runs. If permission is missing, the request
                    // dialog appears and the screen is not opened, so the user has to tap the
                    // entry again.
                    if(isStoragePermissionGranted()) {
                        Intent intent = new Intent(ActivityMain.this, ActivityShowImages.class);
                        startActivity(intent);
                    }
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuConAndDataHistory) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isStoragePermissionGranted()) {
                        Intent intent = new Intent(ActivityMain.this, ActivityShowLogs.class);
                        startActivity(intent);
                    }
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuShare) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shares the installed APK: its path comes from
                        // ApplicationInfo.publicSourceDir and is sent as a file URI with the APK
                        // MIME type through a chooser. Any exception is only logged.
                        PackageManager pm = getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
                        File srcFile = new File(ai.publicSourceDir);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
                        startActivity(Intent.createChooser(share, getString(R.string.side_menu_share_app_dialog_title)));
                    } catch (Exception e) {
                        Logger.e("Error on share app " + e.getMessage());
                    }
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuHelp) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityMain.this, ActivityHelp.class);
                    startActivity(intent);
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuSettings) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityMain.this, ActivitySettings.class);
                    startActivity(intent);
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        } else if (v == rlSideMenuAboutUs) {
            drawerLayout.closeDrawer(Gravity.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityMain.this, ActivityAboutUs.class);
                    startActivity(intent);
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }
    }

    /**
     * Returns true below API 23 or when write permission is already held. Otherwise it starts the
     * permission request and returns false at once; the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Statics.REQUEST_CODE_WRITE_STORAGE_PERMISSION);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(requestCode == Statics.REQUEST_CODE_WRITE_STORAGE_PERMISSION){
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a language change the activity finishes and restarts with its own intent, so every
        // view is inflated again with the new language.
        if (refreshPageForChangeLanguage) {
            refreshPageForChangeLanguage = false;
            Intent refresh = getIntent();
            finish();
            startActivity(refresh);
        }

        // Rebuilds the list the same way as init, with a new adapter, after profiles were changed
        // on another screen.
        if (refreshPageForUpdateDeviceList) {
            refreshPageForUpdateDeviceList = false;
            Gson gson = new Gson();
            String json = Utility.getDevices();
            diagDevices = gson.fromJson(json, DiagDevices.class);

            devices = new ArrayList<>();
            if (diagDevices != null && diagDevices.getDevices().size() > 0) {
                devices.addAll(diagDevices.getDevices());
                for (int i = 0; i < devices.size(); i++) {
                    devices.get(i).setStatus(DeviceStatus.DISCONNECTED);
                }
            }

            Collections.reverse(devices);
            adapterMain = new AdapterMain(this, devices);
            gv.setAdapter(adapterMain);

            if (devices.size() == 0) {
                llAddNewProfile.setVisibility(View.VISIBLE);
            } else {
                llAddNewProfile.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The grid uses one column in portrait and two in any other orientation.
        Utility.setLanguage(Utility.getLanguage());
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gv.setNumColumns(1);
        } else {
            gv.setNumColumns(2);
        }
    }

    /**
     * Calls Utility.connectToMP for the selected profile on a background thread. It reads the
     * position field when it runs, not when it is created.
     */
    private class ConnectToMPAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Utility.connectToMP(ActivityMain.this, devices.get(position));
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * position indexes the displayed list. DIRECT profiles take their address from
     * Utility.getServerIP; all others use the profile's own IP. Either way it is stored in the
     * static Statics.SERVER_IP, which the retry path also rewrites.
     */
    public void connect(int position,String initType) {
        // Cleared so that errors from this new attempt can start retries again.
        SOCKET_CONNECTION_CLOSED = false;
        this.initType = initType;
        this.position = position;
        if (devices.get(position).getConnectionMethod().equals("DIRECT")) {
            Statics.SERVER_IP = Utility.getServerIP();
        } else {
            Statics.SERVER_IP = devices.get(position).getDeviceIp();
        }

        if (connectToMPAsyncTask != null) {
            connectToMPAsyncTask.cancel(true);
        }
        connectToMPAsyncTask = new ConnectToMPAsyncTask();
        connectToMPAsyncTask.execute();

        // The old socket is stopped before the new one starts, so only one ConnectTask is tracked
        // in connectTask.
        stopSocket();
        startSocket();
    }

    public void editProfile(int position) {
        Intent intent = new Intent(ActivityMain.this, ActivityDeviceConfiguration.class);
        // The list is shown reversed, so map back to the stored index
        intent.putExtra(ActivityDeviceConfiguration.EXTRA_POSITION, devices.size() - 1 - position);
        startActivity(intent);
    }

    /**
     * position indexes the displayed, reversed list. devices is written back to storage reversed
     * again, in the stored order.
     */
    public void removeProfile(int position) {
        // Example: stored [A,B,C] is displayed as [C,B,A]. Removing position 0 drops C, leaving
        // the display [B,A], and [A,B] is written back.
        devices.remove(position);
        adapterMain.notifyDataSetChanged();

        diagDevices = new DiagDevices();
        // A copy is reversed, so the list the adapter shows keeps its display order.
        ArrayList<Device> storedDevices = new ArrayList<>(devices);
        Collections.reverse(storedDevices);
        diagDevices.setDevices(storedDevices);

        Gson gson = new Gson();
        String json = gson.toJson(diagDevices);
        Utility.setDevices(json);

        if (devices.size() == 0) {
            llAddNewProfile.setVisibility(View.VISIBLE);
        } else {
            llAddNewProfile.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a TCPSocket on a background thread and runs it; run blocks that thread until the
     * socket ends. Status callbacks arrive off the UI thread, so any change to devices or the
     * adapter is posted with runOnUiThread.
     */
    private class ConnectTask extends AsyncTask<String, String, TCPSocket> {

        @Override
        protected TCPSocket doInBackground(String... message) {

            tcpSocket = new TCPSocket(new TCPSocket.OnStatusChanged() {
                @Override
                public void statusChanged(int status) {
                    if (status == TCPStatus.WAITING) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS WAITING");
                                // While the socket waits, the profile is shown as CONNECTING.
                                devices.get(position).setStatus(DeviceStatus.CONNECTING);
                                adapterMain.notifyDataSetChanged();
                            }
                        });
                    } else if (status == TCPStatus.CONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS CONNECTED");

                                // Set before stopSocket below, so the ERROR raised by closing the
                                // socket does not start a retry.
                                SOCKET_CONNECTION_CLOSED = true;

                                devices.get(position).setStatus(DeviceStatus.CONNECTED);
                                adapterMain.notifyDataSetChanged();

                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;

                                hideLoader();
                                // The socket and the connectToMP task are both stopped once
                                // connected, and then the diagnostics screen opens with the
                                // selected device.
                                stopSocket();

                                if (connectToMPAsyncTask != null) {
                                    connectToMPAsyncTask.cancel(true);
                                }

                                Intent intent = new Intent(ActivityMain.this, ActivityDiagnostics.class);
                                intent.putExtra(ActivityDiagnostics.EXTRA_INIT_TYPE,"Diagnostics");
                                intent.putExtra(ActivityDiagnostics.EXTRA_DEVICE, devices.get(position));
                                // A second put with the same key replaces the first, so the
                                // diagnostics screen receives the initType passed to connect.
                                intent.putExtra(ActivityDiagnostics.EXTRA_INIT_TYPE, initType);
                                startActivity(intent);
                            }
                        });
                    } else if (status == TCPStatus.DISCONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS DISCONNECTED");
                                devices.get(position).setStatus(DeviceStatus.DISCONNECTED);
                                adapterMain.notifyDataSetChanged();
                            }
                        });
                    } else if (status == TCPStatus.ERROR) {
                        // This runs on the socket's background thread, not the UI thread. The flag
                        // is set once a connection succeeds or the screen is destroyed, so error
                        // callbacks that arrive after that point do not start a retry cycle.
                        if (!SOCKET_CONNECTION_CLOSED) {
                            // Called from the socket thread before the UI work, so the failed
                            // socket is closed at once.
                            stopSocket();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.i("STATUS ERROR");

                                    // The profile stays CONNECTING, not DISCONNECTED, while a
                                    // retry is pending.
                                    devices.get(position).setStatus(DeviceStatus.CONNECTING);
                                    adapterMain.notifyDataSetChanged();

                                    if (connectToMPAsyncTask != null) {
                                        connectToMPAsyncTask.cancel(true);
                                    }
                                    // The connectToMP call is restarted on every error before the
                                    // socket retry is scheduled.
                                    connectToMPAsyncTask = new ConnectToMPAsyncTask();
                                    connectToMPAsyncTask.execute();

                                    showLoader();

                                    // Retry the socket connection a limited number of times
                                    handler = new Handler();
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Trace: error 1 leads 10 s later to a retry, and the
                                            // counter becomes 1; errors 2 and 3 bring it to 3.
                                            // Error 4 finds 3 < 3 false, so it shows the toast,
                                            // marks the profile disconnected, hides the loader and
                                            // resets the counter. That gives three retries and
                                            // four errors in total.
                                            if (RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR < MAX_RETRY) {
                                                if (devices.get(position).getConnectionMethod().equals("DIRECT")) {
                                                    Statics.SERVER_IP = Utility.getServerIP();
                                                } else {
                                                    Statics.SERVER_IP = devices.get(position).getDeviceIp();
                                                }
                                                stopSocket();
                                                startSocket();
                                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR++;
                                            } else {
                                                // Uses the context from Utility rather than the
                                                // activity for the toast.
                                                Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                if (connectToMPAsyncTask != null) {
                                                    connectToMPAsyncTask.cancel(true);
                                                }
                                                devices.get(position).setStatus(DeviceStatus.DISCONNECTED);
                                                adapterMain.notifyDataSetChanged();
                                                hideLoader();
                                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;
                                            }
                                        }
                                    };
                                    handler.postDelayed(runnable, RETRY_TIME_INTERVAL);
                                }
                            });

                        }
                    }
                }
            }, new TCPSocket.OnMessageReceived() {
                @Override
                public void messageReceived(String message) {

                }
            });
            tcpSocket.run();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }
    }

    /**
     * A new ConnectTask is made for each start, since an AsyncTask can execute only once. On API
     * 11 and later, execute() queues it on AsyncTask's shared serial executor behind any task
     * already running there.
     */
    private void startSocket() {
        connectTask = (ConnectTask) new ConnectTask().execute("");
    }

    /**
     * Both references are null-checked, so this can be called before any connection. stopClient
     * asks the socket to end, and cancel(true) also interrupts the task's thread.
     */
    private void stopSocket() {
        if (tcpSocket != null) {
            tcpSocket.stopClient();
        }

        if (connectTask != null) {
            connectTask.cancel(true);
        }
    }

    /**
     * Hides the keyboard, shows the blocking overlay and spinner, and makes back presses stop
     * finishing the activity.
     */
    private void showLoader() {
        Utility.hideKeyboard(this);
        rlLoader.setVisibility(View.VISIBLE);
        progWait.setVisibility(View.VISIBLE);
        disableBack = true;
    }

    private void hideLoader() {
        rlLoader.setVisibility(View.GONE);
        progWait.setVisibility(View.GONE);
        disableBack = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Utility.turnOffWifi runs whenever the activity is destroyed.
        Utility.turnOffWifi();

        // A connection attempt and a pending retry end with the screen. The flag keeps the error
        // raised by closing the socket from scheduling another retry.
        SOCKET_CONNECTION_CLOSED = true;
        stopSocket();
        // handler stays null until the first error, and only then is there a retry to remove.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. While the loader is shown it does not finish the
        // activity and calls Utility.turnOffWifi instead.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            if (!disableBack) {
                finish();
            } else {
                Utility.turnOffWifi();
            }
        }
    }
}
