/*
 * Runs one diagnostics session with a device over a TCP socket: it connects, sends an INIT
 * command, then turns each JSON reply into a list page, a parameter, fault, identity or config
 * page, or a modal dialog, and sends the user's answers back as commands. Incoming text is split
 * into responses in the socket task's message callback, where the static CTYPE and CSTYPE record
 * the current page type and pick the branch. List records build up between a start marker and END
 * OF PAGE, and are then handed to the fragment in R.id.frameLayout. Each outgoing command goes
 * through sendRequest or sendInitRequest, which show a loader that the next received message
 * hides; both directions are appended to a per-session log file. Timers resend INIT while no
 * ACCEPT arrives and reconnect after socket errors, and onDestroy sends an exit command before
 * closing the socket and cancelling them.
 */
package com.lanberix.udiag.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanberix.udiag.R;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.fragments.FragmentConfigShow;
import com.lanberix.udiag.fragments.FragmentFaultShow;
import com.lanberix.udiag.fragments.FragmentIdenShow;
import com.lanberix.udiag.fragments.FragmentParamShow;
import com.lanberix.udiag.fragments.FragmentSelectRow;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.ConfigShow;
import com.lanberix.udiag.general.models.DIcon;
import com.lanberix.udiag.general.models.DValue;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.FaultShow;
import com.lanberix.udiag.general.models.IdenShow;
import com.lanberix.udiag.general.models.ParamShow;
import com.lanberix.udiag.general.models.SelectRow;
import com.lanberix.udiag.requests.InitRequest;
import com.lanberix.udiag.requests.Request;
import com.lanberix.udiag.responses.Response;
import com.lanberix.udiag.tcp.TCPSocket;
import com.lanberix.udiag.tcp.models.TCPStatus;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ActivityDiagnostics extends AppCompatActivity implements View.OnClickListener{

    //ini constants
    public static String CTYPE = "MFOL";
    /**
     * CTYPE and CSTYPE are static, so they outlive this activity and are shared by every instance
     * of it. Each received response other than a GETSTATUS reply overwrites them, and goBack,
     * goNext and every dialog answer send them back as the command type, so those commands carry
     * the page type the server last reported.
     */
    public static String CSTYPE = "MFOLSHOW";

    /**
     * Level given to any new select-row page after the first two distinct ones. FragmentSelectRow
     * receives it with the rows, and only level 1 lets back finish the activity.
     */
    public static int MAX_LEVEL = 100;

    /**
     * Intent extra keys. EXTRA_INIT_TYPE becomes the dtype of the INIT command; EXTRA_DEVICE must
     * hold a Device, because init reads its connection method without a null check.
     */
    public static String EXTRA_INIT_TYPE = "initType";
    public static String EXTRA_DEVICE = "device";

    //ui
    private RelativeLayout  rlLoader;

    private ProgressView    progWait;

    private FloatingActionButton btnScreenShot;

    /**
     * imgSearch gets its click listener only when a select-row page has finished loading;
     * showLoader removes it again before each send.
     */
    private ImageView       imgMenu, imgLogo, imgSearch;
    private EditText        editSearch;

    private DrawerLayout    drawerLayout;
    private RelativeLayout  rlSideMenuFirstPage, rlSideMenuAddProfile, rlSideMenuSavedImages, rlSideMenuConAndDataHistory,
                            rlSideMenuShare, rlSideMenuHelp, rlSideMenuSettings, rlSideMenuAboutUs;

    /**
     * ft is replaced by a fresh transaction whenever a page branch has to swap the fragment in
     * R.id.frameLayout.
     */
    private FragmentManager fm;
    private FragmentTransaction ft;

    /**
     * The fragment last looked up in R.id.frameLayout. The socket message callback and
     * onConfigurationChanged reassign it, and search casts it to FragmentSelectRow.
     */
    private Fragment        thisFragment;

    /**
     * Created inside ConnectTask.doInBackground, so it is null until that task has started;
     * sendRequest and sendInitRequest send nothing while it is null.
     */
    private TCPSocket tcpSocket = null;
    private ConnectTask connectTask;

    /**
     * One reference per dialog kind, so a new dialog of the same kind can close the previous one
     * and each listener can reach the dialog it belongs to.
     */
    private Dialog dialogWaitProg, dialogInfo, dialogAskQuestion, dialogGetCode, dialogGetString, dialogGetDate,
                   dialogGetTime, dialogGetNumber, dialogAutoConfig, dialogDownload;

    /**
     * Rows of the select-row page being received; a new list is started at START OF PAGE and
     * handed to FragmentSelectRow at END OF PAGE.
     */
    private ArrayList<SelectRow> selectRowArray = new ArrayList<>();

    /**
     * True while the level-1 select-row page is shown, and then back finishes the activity instead
     * of sending ESC. START OF PAGE and every SCRIPT response set it false.
     */
    private boolean companyPageLoaded = true;

    /**
     * Each flag starts true and is set false just before a dialog's confirm button sends its
     * answer. The matching dismiss listener sends a fallback answer only while its flag is still
     * true, then sets it back to true for the next dialog of that kind.
     */
    private boolean isDialogInfoEscaped = true,
                    isDialogAskQuestionEscaped = true,
                    isDialogGetCode = true,
                    isDialogGetString = true,
                    isDialogGetDate = true,
                    isDialogGetTime = true,
                    isDialogGetNumber = true;

    /**
     * Running index stored in each SelectRow as its number; reset to 0 at START OF PAGE.
     */
    private int numberOfData = 0;

    /**
     * paramShowArray is replaced at a record whose dstype is PARAMH, not at START OF PAGE. The
     * fault and identity lists restart at START OF PAGE, and configShowArray at its CONFIGH
     * header.
     */
    private ArrayList<ParamShow> paramShowArray = new ArrayList<>();

    private ArrayList<FaultShow> faultShowArray = new ArrayList<>();

    private ArrayList<IdenShow> idenShowArray = new ArrayList<>();

    private ArrayList<ConfigShow> configShowArray = new ArrayList<>();

    /**
     * Taken from PH1 of the CONFIGH header record and passed with the rows at END OF PAGE.
     */
    private String configShowPageTitle = "";

    /**
     * disableBack is true while the loader shows and while a select-row page streams in;
     * onBackPressed does no page navigation then. goBackFromScriptPage holds a back press made on
     * a PARAMSHOW page until that page's END OF PAGE, which then sends ESC instead of showing the
     * rows.
     */
    private boolean disableBack = false, goBackFromScriptPage = false;

    //variables to manage tha cases that server not responsed of INIT Commmand
    private int COUNTER_FOR_INIT_NOT_RESPONSED = 0, MAX_INIT_RETRY = 5, DELAY_FOR_INIT_NOT_RESPONSED = 3000;
    /**
     * Handler and runnable of the INIT reply check. Both are replaced each time the check is
     * scheduled, after the old runnable has been removed, so one check at a time is pending.
     */
    private Handler initNotResponsedHandler;
    private Runnable initNotResponsedRunnable;


    //retry
    private int RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0, MAX_RETRY = 5, RETRY_TIME_INTERVAL = 10000;

    /**
     * Handler and runnable of the pending reconnect after a socket error, kept in fields so
     * onDestroy can remove it.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * The last started ConnectToMPAsyncTask; every start site cancels it before starting a new
     * one.
     */
    private ConnectToMPAsyncTask connectToMPAsyncTask = null;
    /**
     * Sent as dtype in the INIT command and passed to FragmentSelectRow.setArray with every list
     * page.
     */
    private String initType = "";
    /**
     * Set in onDestroy before stopSocket, so an ERROR status that follows the close does not
     * schedule a reconnect.
     */
    private boolean SOCKET_CONNECTION_CLOSED = false;
    //hashkey for levels, toupdate that companyPage loaded once
    private String hashStringLevel_1 = "", hashStringLevel_2 = "";
    //level
    private int level = 0;
    //serch timer variables
    private final int TRIGGER_SERACH = 1;
    /**
     * Debounce for search: each text change drops any pending TRIGGER_SERACH message and posts a
     * new one, so the search runs once typing has paused for 400 ms. Typing three letters 100 ms
     * apart gives one search, 400 ms after the last letter.
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 400;
    //last sent request
    private Request savedRequest;
    //log file name
    private String logFileName = "";
    /**
     * The session's device. Its connection method picks the server address, its model goes into
     * INIT, and its serial goes into INIT and EXITUDIAG.
     */
    private Device device;
    /**
     * Side-menu actions run this many milliseconds after closeDrawer, so the drawer starts closing
     * before the screen changes or the activity finishes.
     */
    private int DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU = 300;

    //set when the server accepts the INIT request
    private boolean isInitRequestSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language is applied first, ahead of super.onCreate and the layout inflation
        // below.
        Utility.setLanguage(Utility.getLanguage());
        super.onCreate(savedInstanceState);

        // Keeps the screen on during the session, lets the activity show over the lock screen and
        // turns the display on when it appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Sets a thread policy that permits everything, so StrictMode raises no penalty for any
        // work done on this, the UI, thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_diagnostics);

        // Both extras come from the launching intent. A missing device makes init throw when it
        // reads the connection method.
        device = (Device) getIntent().getSerializableExtra(EXTRA_DEVICE);

        initType = getIntent().getStringExtra(EXTRA_INIT_TYPE);

        //to create log file name for save messages
        Calendar cal = Calendar.getInstance();
        // The log file name is the session start time in the pattern yyyy-MM-dd_HH:mm:ss, passed
        // through Utility.convertToEnglishDigits. Every request and response of this session is
        // appended to that one file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        logFileName = Utility.convertToEnglishDigits(dateFormat.format(cal.getTime()));

        ActivityMain.refreshPageForUpdateDeviceList = true;

        init();
    }

    /**
     * Binds the views and listeners, starts the connection helper task, sets the server address
     * and starts the socket task. Statics.SERVER_IP is written before startSocket, at the end,
     * creates the socket.
     */
    private void init() {
        rlLoader = (RelativeLayout) findViewById(R.id.rlLoader);

        progWait = (ProgressView) findViewById(R.id.progWait);

        btnScreenShot = (FloatingActionButton) findViewById(R.id.btnScreenShot);

        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgSearch = (ImageView) findViewById(R.id.imgSearch);
        editSearch = (EditText) findViewById(R.id.editSearch);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        rlSideMenuFirstPage = (RelativeLayout) findViewById(R.id.rlSideMenuFirstPage);
        rlSideMenuAddProfile = (RelativeLayout) findViewById(R.id.rlSideMenuAddProfile);
        rlSideMenuSavedImages = (RelativeLayout) findViewById(R.id.rlSideMenuSavedImages);
        rlSideMenuConAndDataHistory = (RelativeLayout) findViewById(R.id.rlSideMenuConAndDataHistory);
        rlSideMenuShare = (RelativeLayout) findViewById(R.id.rlSideMenuShare);
        rlSideMenuHelp = (RelativeLayout) findViewById(R.id.rlSideMenuHelp);
        rlSideMenuSettings = (RelativeLayout) findViewById(R.id.rlSideMenuSettings);
        rlSideMenuAboutUs = (RelativeLayout) findViewById(R.id.rlSideMenuAboutUs);

        editSearch.setTypeface(Utility.getTypeFace());

        rlSideMenuFirstPage.setOnClickListener(this);
        rlSideMenuAddProfile.setOnClickListener(this);
        rlSideMenuSavedImages.setOnClickListener(this);
        rlSideMenuConAndDataHistory.setOnClickListener(this);
        rlSideMenuShare.setOnClickListener(this);
        rlSideMenuHelp.setOnClickListener(this);
        rlSideMenuSettings.setOnClickListener(this);
        rlSideMenuAboutUs.setOnClickListener(this);

        // A running helper task is cancelled before a new one starts; onResume and the socket
        // ERROR branch use the same pattern.
        if(connectToMPAsyncTask != null){
            connectToMPAsyncTask.cancel(true);
        }
        connectToMPAsyncTask = new ConnectToMPAsyncTask();
        connectToMPAsyncTask.execute();

        //select server ip by connection method
        if(device.getConnectionMethod().equals("DIRECT")){
            // DIRECT connections take the address from Utility.getServerIP(); every other method
            // uses device.getDeviceIp(). The static Statics.SERVER_IP is set the same way again
            // before each retry after a socket error.
            Statics.SERVER_IP = Utility.getServerIP();
        }else{
            Statics.SERVER_IP = device.getDeviceIp();
        }


        fm = getSupportFragmentManager();
        // Page branches in the message callback begin their own transactions; this one only gives
        // ft an initial value.
        ft = fm.beginTransaction();

        // The watcher reposts the debounced search after every edit, including the setText("")
        // made when the search box opens and when back closes it, so clearing the box also reruns
        // the search with an empty query.
        editSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                searchHandler.removeMessages(TRIGGER_SERACH);
                searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
        btnScreenShot.setOnClickListener(this);
        imgMenu.setOnClickListener(this);

        if(connectToMPAsyncTask != null){
            connectToMPAsyncTask.cancel(true);
        }
        connectToMPAsyncTask = new ConnectToMPAsyncTask();
        connectToMPAsyncTask.execute();

        // Stops any earlier socket and its task, then starts a fresh ConnectTask. Before anything
        // has started, both null checks in stopSocket skip and nothing is stopped.
        stopSocket();
        startSocket();
    }
    ///MANAGE SEARCH WITH  TIMER
    private Handler searchHandler = new Handler() {
        // A Handler made with no looper argument is bound to the thread that creates it; as a
        // field initialised with the activity, that is the UI thread, so search reaches the
        // fragment there.
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SERACH) {
                search();
            }
        }
    };
    /**
     * Passes the trimmed, lower-cased text to the current page, so "  Abc " becomes "abc". The
     * cast requires thisFragment to be a FragmentSelectRow when the search fires.
     */
    private void search(){
        ((FragmentSelectRow)thisFragment).search(editSearch.getText().toString().trim().toLowerCase());
    }

    /**
     * Dispatches on view identity. Screenshots, saved images and history first need storage
     * permission; without it the permission is requested, the action is dropped, and the user has
     * to repeat it after granting.
     */
    @Override
    public void onClick(View v) {
        //take screenshot
        if(v == btnScreenShot){
            if(isStoragePermissionGranted()) {
                Utility.takeScreenshot(this, findViewById(R.id.rlParent));
            }
        //show, hide side menu
        }else if(v == imgMenu) {
            // The menu icon toggles the drawer at the start edge: it opens when closed and closes
            // when open.
            if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        //search for items in list
        }else if(v == imgSearch){
            // Closing the search box reposts the search with the text still in it. Opening clears
            // the text first, and that clear triggers a search with an empty query through the
            // watcher.
            if(editSearch.getVisibility() == View.VISIBLE){
                setFadeOut(editSearch);
                searchHandler.removeMessages(TRIGGER_SERACH);
                searchHandler.sendEmptyMessageDelayed(TRIGGER_SERACH, SEARCH_TRIGGER_DELAY_IN_MS);
            }else{
                editSearch.setText("");
                setFadeIn(editSearch);
            }
        }else if(v == rlSideMenuFirstPage){
            // Every entry except share finishes this activity after the delay, which runs
            // onDestroy and its exit command; the saved-images and history entries do so only when
            // storage permission is already granted.
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuAddProfile){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Opens the device configuration screen and closes this session.
                    Intent intent = new Intent(ActivityDiagnostics.this, ActivityDeviceConfiguration.class);
                    startActivity(intent);
                    finish();
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuSavedImages){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isStoragePermissionGranted()) {
                        Intent intent = new Intent(ActivityDiagnostics.this, ActivityShowImages.class);
                        startActivity(intent);
                        finish();
                    }

                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuConAndDataHistory){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isStoragePermissionGranted()) {
                        Intent intent = new Intent(ActivityDiagnostics.this, ActivityShowLogs.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuShare){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Shares the installed package file, found through the application's
                        // publicSourceDir, as an ACTION_SEND stream with the package-archive MIME
                        // type through a chooser. Any exception, such as the package not being
                        // found, is only logged.
                        PackageManager pm = getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(ActivityDiagnostics.this.getPackageName(), 0);
                        final File srcFile = new File(ai.publicSourceDir);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
                        startActivity(Intent.createChooser(share, getString(R.string.side_menu_share_app_dialog_title)));
                    }catch(Exception ex){
                        Logger.e("Error on share app " + ex.getMessage());
                    }
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuHelp){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityDiagnostics.this, ActivityHelp.class);
                    startActivity(intent);
                    finish();
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuSettings){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityDiagnostics.this, ActivitySettings.class);
                    startActivity(intent);
                    finish();
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }else if(v == rlSideMenuAboutUs){
            drawerLayout.closeDrawer(GravityCompat.START);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ActivityDiagnostics.this, ActivityAboutUs.class);
                    startActivity(intent);
                    finish();
                }
            }, DELAY_FOR_DO_SOMETHINGS_AFTER_CLOSE_SIDE_MENU);
        }
    }

    ///REQUESTS
    private void initRequest(){
        // Builds the CMD/INIT command from the device model, the app language, initType and the
        // full device serial. Language codes other than "en" and "fa" leave Lang untouched here.
        InitRequest initRequest = new InitRequest();

        initRequest.Command.ctype = "CMD";
        initRequest.Command.cstype = "INIT";

        initRequest.Command.Model = device.getModel();
        if(Utility.getLanguage().equals("en")){
            initRequest.Command.Lang = "English";

        }else if(Utility.getLanguage().equals("fa")){
            initRequest.Command.Lang = "Farsi";

        }
        initRequest.Command.dtype = initType;
        initRequest.Command.serial = Utility.getCompleteSerial(device);

        //retry init if the server does not respond
        finishForInitNotResponsed();

        // The reply check is scheduled before sending, so it also fires when the send is skipped
        // because tcpSocket is still null, and then INIT is tried again.
        sendInitRequest(initRequest);
    }
    /**
     * Schedules one watchdog check DELAY_FOR_INIT_NOT_RESPONSED ms from now, in place of any check
     * still pending. It is cancelled when ACCEPT arrives and in onDestroy.
     */
    private void finishForInitNotResponsed(){
        if(initNotResponsedHandler != null) {
            initNotResponsedHandler.removeCallbacks(initNotResponsedRunnable);
        }
        initNotResponsedHandler = new Handler();
        initNotResponsedRunnable = new Runnable() {
            @Override
            public void run() {
                // Each firing counts one missed reply. With MAX_INIT_RETRY 5 and 3000 ms, firings
                // 1 to 4 resend INIT and reschedule, and the fifth, about 15 seconds after the
                // first send, finishes the activity. The count is kept for the activity's whole
                // life, so INIT sends after later reconnects use the same budget.
                COUNTER_FOR_INIT_NOT_RESPONSED ++;
                if(COUNTER_FOR_INIT_NOT_RESPONSED < MAX_INIT_RETRY) {
                    initRequest();
                    // initRequest has already rescheduled the check through this method; removing
                    // and scheduling once more still leaves a single pending check.
                    if(initNotResponsedHandler != null) {
                        initNotResponsedHandler.removeCallbacks(initNotResponsedRunnable);
                    }
                    finishForInitNotResponsed();
                }else{
                    finish();
                }
            }
        };

        initNotResponsedHandler.postDelayed(initNotResponsedRunnable, DELAY_FOR_INIT_NOT_RESPONSED);
    }
    /**
     * Sent instead of INIT when the socket reconnects after the server has accepted INIT. Its
     * reply does not change CTYPE or CSTYPE.
     */
    private void getStatusRequest(){
        Request request = new Request();

        request.Command.ctype = "CMD";
        request.Command.cstype = "GETSTATUS";

        sendRequest(request);
    }
    /**
     * Called from onDestroy before the socket is stopped, so the command is written while the
     * connection still exists; it carries the full device serial.
     */
    private void exitRequest(){
        Request request = new Request();

        request.Command.cstype = "EXITUDIAG";
        request.Command.ctype = "CMD";
        request.Command.serial = Utility.getCompleteSerial(device);

        sendRequest(request);
    }
    /**
     * Sends dname ESC with empty dvalue under the current page type. Back presses, escaped INFO
     * and WAITPROG dialogs and the held PARAMSHOW back all use it.
     */
    private void goBack(){
        Request request = new Request();

        request.Command.ctype = CTYPE;
        request.Command.cstype = CSTYPE;
        request.Command.dname = "ESC";
        request.Command.dvalue = "";

        sendRequest(request);
    }
    /**
     * Sends dname ENTER with empty dvalue under the current page type; the INFO dialog's button is
     * its one caller.
     */
    private void goNext(){
        Request request = new Request();

        request.Command.ctype = CTYPE;
        request.Command.cstype = CSTYPE;
        request.Command.dname = "ENTER";
        request.Command.dvalue = "";

        sendRequest(request);
    }

    /**
     * Same path as sendRequest except the request is not kept in savedRequest: the loader is
     * posted to the UI thread, the full JSON goes to Logger and the socket, and a copy without
     * ctype and cstype goes to the session log.
     */
    private void sendInitRequest(InitRequest initRequest) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoader();
            }
        });

        Gson gson = new GsonBuilder().create();
        String jsonString = gson.toJson(initRequest);

        Logger.i("CLIENT MESSAGE: " + jsonString);

        String jsonStringForLog = "";
        try{
            // jsonString is serialized before the copy is made, so clearing the copy's types
            // cannot change what is sent. If building the copy fails, the log line is an empty
            // string.
            InitRequest requestForLog = new InitRequest(initRequest);
            requestForLog.Command.ctype = null;
            requestForLog.Command.cstype = null;

            jsonStringForLog = gson.toJson(requestForLog);
        }catch (Exception ex){
            Logger.i("Error in append log " + ex.toString());
        }

        // With no socket yet nothing is sent or logged, while the loader posted above stays up
        // until a message arrives.
        if(tcpSocket != null) {
            tcpSocket.sendMessage(jsonString);

            Utility.appendLog(logFileName, jsonStringForLog, Statics.USER);
        }
    }

    /**
     * Every page action and dialog answer goes through here. savedRequest keeps a copy of the last
     * request passed in. Lines logged here are tagged Statics.USER, while received lines are
     * tagged Statics.Hardware.
     */
    public void sendRequest(Request request) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoader();
            }
        });

        savedRequest = new Request(request);

        Gson gson = new GsonBuilder().create();

        String jsonString = gson.toJson(request);

        Logger.i("CLIENT MESSAGE: " + jsonString);

        String jsonStringForLog = "";
        try{
            // The typed log copy is built after jsonString, so clearing its ctype and cstype does
            // not affect the sent JSON; a failure only leaves the log line empty.
            Request requestForLog = new Request(request);
            requestForLog.Command.ctype = null;
            requestForLog.Command.cstype = null;

            jsonStringForLog = gson.toJson(requestForLog);
        }catch (Exception ex){
            Logger.i("Error in append log " + ex.toString());
        }

        if(tcpSocket != null) {
            tcpSocket.sendMessage(jsonString);

            Utility.appendLog(logFileName, jsonStringForLog, Statics.USER);
        }
    }

    /**
     * The page's fragment once the replace committed by its first reply has run on the UI thread:
     * a whole page can arrive in one read, before that replace has run. A closing screen runs no
     * more transactions.
     */
    private Fragment findFragmentAfterPendingReplace() {
        // The latch blocks the calling thread until the UI thread has run
        // executePendingTransactions. countDown sits in finally, so an exception there still
        // releases the waiter. When called on the UI thread, runOnUiThread runs the block at once
        // and await returns immediately.
        final CountDownLatch replaced = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()) {
                        fm.executePendingTransactions();
                    }
                } finally {
                    replaced.countDown();
                }
            }
        });
        try {
            replaced.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the lookup below can then still return the
            // fragment that was there before the replace.
            Logger.i("Error: " + e.toString());
        }
        // Looked up after the wait, so a replace committed earlier in this read is already visible
        // here.
        return fm.findFragmentById(R.id.frameLayout);
    }

    /**
     * doInBackground creates tcpSocket and then runs it, so tcpSocket is set only once that
     * background work has started.
     */
    private void startSocket() {
        connectTask = (ConnectTask)new ConnectTask().execute("");
    }
    /**
     * Both steps are null-checked, so a call before the first startSocket does nothing.
     */
    private void stopSocket(){
        if(tcpSocket != null) {
            tcpSocket.stopClient();
        }
        if(connectTask != null){
            connectTask.cancel(true);
        }
    }

    ///SHOW MESSAGE DIALOG
    private void showMessageDialog(Response response){
        // Shows the dialog named by dstype of the first Data record; later records are ignored, an
        // empty Data array shows nothing, and dtypes other than MSGINPUT are skipped. Both callers
        // reach it through runOnUiThread.
        if (response.Data.length > 0) {
            String DTYPE = response.Data[0].dtype;
            String DSTYPE = response.Data[0].dstype;
            //show message
            if (DTYPE.equals("MSGINPUT")){
                //wait for device
                if(DSTYPE.equals("WAITPROG")){
                    // WAITPROG builds a new non-cancelable dialog every time. Releasing the back
                    // key sends ESC, and the dialog is dismissed by the message callback when the
                    // next read arrives, not here.
                    dialogWaitProg = new Dialog(this);
                    dialogWaitProg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogWaitProg.setCancelable(false);
                    dialogWaitProg.setCanceledOnTouchOutside(false);
                    dialogWaitProg.setContentView(R.layout.dialog_message_waitprog);

                    dialogWaitProg.show();
                    dialogWaitProg.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean keyHandled = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                goBack();
                                keyHandled = true;
                            }
                            return keyHandled;
                        }
                    });
                    // Runs when cancel() is called on the dialog; it keeps the dialog
                    // non-cancelable and sends ESC.
                    dialogWaitProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogWaitProg.setCancelable(false);

                            goBack();
                        }
                    });

                    CustomTextView txtWait = (CustomTextView) dialogWaitProg.findViewById(R.id.txtWait);

                    txtWait.setText(response.Data[0].dname);
                }
                //show info
                else if (DSTYPE.equals("INFO")){
                    // An INFO dialog that is still open is dismissed first, and its dismiss
                    // listener runs then with whatever isDialogInfoEscaped holds.
                    if(dialogInfo != null){
                        dialogInfo.dismiss();
                    }

                    dialogInfo = new Dialog(this);
                    dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable, so back dismisses it and the dismiss listener sends ESC;
                    // touching outside does not.
                    dialogInfo.setCancelable(true);
                    dialogInfo.setCanceledOnTouchOutside(false);
                    dialogInfo.setContentView(R.layout.dialog_message_info);

                    dialogInfo.show();

                    CustomTextView txtInfo = (CustomTextView) dialogInfo.findViewById(R.id.txtInfo);
                    CustomTextView txtAction1 = (CustomTextView) dialogInfo.findViewById(R.id.txtAction1);

                    ImageView imgIcon = (ImageView) dialogInfo.findViewById(R.id.imgIcon);

                    txtInfo.setText(response.Data[0].dname);
                    txtAction1.setText(response.Data[0].dbtn1);

                    // INFORMATION, WARNING and ERROR_ICON pick an icon; any other dicon leaves the
                    // image set in the layout.
                    String dicon = response.Data[0].dicon;
                    if(dicon.equals(DIcon.INFORMATION)){
                        imgIcon.setImageResource(R.drawable.img_info_2);
                    }else if(dicon.equals(DIcon.WARNING)){
                        imgIcon.setImageResource(R.drawable.img_warning);
                    }else if(dicon.equals(DIcon.ERROR_ICON)){
                        imgIcon.setImageResource(R.drawable.img_error);
                    }
                    // Confirming clears the escape flag before dismissing, so the dismiss listener
                    // skips ESC and only ENTER is sent. Back or any other dismissal keeps the flag
                    // true and sends ESC. The flag is reset to true after every dismissal.
                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogInfoEscaped = false;

                            goNext();

                            dialogInfo.dismiss();
                        }
                    });
                    dialogInfo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogInfoEscaped){
                                goBack();
                            }

                            isDialogInfoEscaped = true;
                        }
                    });
                //show ask question
                }else if (DSTYPE.equals("ASKQUESTION")){
                    if(dialogAskQuestion != null){
                        dialogAskQuestion.dismiss();
                    }

                    dialogAskQuestion = new Dialog(this);
                    dialogAskQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable, so back dismisses it and the listener sends the escape answer
                    // "3".
                    dialogAskQuestion.setCancelable(true);
                    dialogAskQuestion.setCanceledOnTouchOutside(false);
                    dialogAskQuestion.setContentView(R.layout.dialog_message_ask_question);

                    dialogAskQuestion.show();

                    CustomTextView txtInfo = (CustomTextView) dialogAskQuestion.findViewById(R.id.txtInfo);
                    CustomTextView txtAction1 = (CustomTextView) dialogAskQuestion.findViewById(R.id.txtAction1);
                    CustomTextView txtAction2 = (CustomTextView) dialogAskQuestion.findViewById(R.id.txtAction2);

                    ImageView imgIcon = (ImageView) dialogAskQuestion.findViewById(R.id.imgIcon);

                    txtInfo.setText(response.Data[0].dname);
                    txtAction1.setText(response.Data[0].FCHOICE);
                    txtAction2.setText(response.Data[0].SCHOICE);

                    // Same icon choice as INFO, with ASK added.
                    String dicon = response.Data[0].dicon;
                    if(dicon.equals(DIcon.INFORMATION)){
                        imgIcon.setImageResource(R.drawable.img_info_2);
                    }else if(dicon.equals(DIcon.ASK)){
                        imgIcon.setImageResource(R.drawable.img_ask);
                    }else if(dicon.equals(DIcon.WARNING)){
                        imgIcon.setImageResource(R.drawable.img_warning);
                    }else if(dicon.equals(DIcon.ERROR_ICON)){
                        imgIcon.setImageResource(R.drawable.img_error);
                    }
                    // The first and second buttons answer DValue.FIRST and DValue.SECOND. Any
                    // other dismissal, such as back, sends "3" through the dismiss listener.
                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogAskQuestionEscaped = false;

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "ASKQUESTION";
                            request.Command.dvalue = DValue.FIRST;

                            sendRequest(request);

                            dialogAskQuestion.dismiss();
                        }
                    });
                    txtAction2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogAskQuestionEscaped = false;

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "ASKQUESTION";
                            request.Command.dvalue = DValue.SECOND;

                            sendRequest(request);

                            dialogAskQuestion.dismiss();
                        }
                    });
                    dialogAskQuestion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogAskQuestionEscaped){
                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "ASKQUESTION";
                                request.Command.dvalue = "3";

                                sendRequest(request);
                            }

                            isDialogAskQuestionEscaped = true;
                        }
                    });
                    //show get code
                }else if (DSTYPE.equals("GETCODE")){
                    if(dialogGetCode != null){
                        dialogGetCode.dismiss();
                    }

                    dialogGetCode = new Dialog(this);
                    dialogGetCode.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Not cancelable, so the only way out is sending a code, of the required
                    // length when LENGHT is given.
                    dialogGetCode.setCancelable(false);
                    dialogGetCode.setCanceledOnTouchOutside(false);
                    dialogGetCode.setContentView(R.layout.dialog_message_get_code);

                    dialogGetCode.show();

                    final CustomTextView txtInfo = (CustomTextView) dialogGetCode.findViewById(R.id.txtInfo);
                    final EditText editInput = (EditText) dialogGetCode.findViewById(R.id.editInput);
                    CustomTextView txtAction1 = (CustomTextView) dialogGetCode.findViewById(R.id.txtAction1);

                    txtInfo.setText(response.Data[0].dname);
                    // INKIND DIGIT gives a number keyboard; any other value gives text input.
                    if(response.Data[0].INKIND.equals("DIGIT")){
                        editInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }else{
                        editInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    int LENGTH_OF_STRING = 0;
                    // A non-empty LENGHT caps typed input with a LengthFilter and sets the exact
                    // length confirm requires; an absent or empty LENGHT leaves input unlimited
                    // and any text is accepted.
                    if(response.Data[0].LENGHT != null && !response.Data[0].LENGHT.equals("")){
                        LENGTH_OF_STRING = Integer.parseInt(response.Data[0].LENGHT);
                        InputFilter[] fArray = new  InputFilter[1];
                        fArray[0] = new InputFilter.LengthFilter(Integer.parseInt(response.Data[0].LENGHT));
                        editInput.setFilters(fArray);
                    }
                    // INITCODE is set after the filter, so input filters apply to it too, and the
                    // cursor is placed at its end.
                    editInput.setText(response.Data[0].INITCODE);
                    editInput.setSelection(editInput.getText().toString().length());

                    final int FINAL_LENGTH_OF_STRING = LENGTH_OF_STRING;

                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Confirming needs the trimmed input to be exactly LENGHT long. For
                            // example, LENGHT "6" needs six characters, and any other length shows
                            // a toast with the required count. Without LENGHT any input is sent.
                            if(FINAL_LENGTH_OF_STRING == 0 || editInput.getText().toString().trim().length() == FINAL_LENGTH_OF_STRING) {

                                isDialogGetCode = false;

                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "GETCODE";
                                // The sent code is the trimmed text, the same value whose length
                                // was checked above.
                                request.Command.dvalue = editInput.getText().toString().trim();

                                sendRequest(request);

                                dialogGetCode.dismiss();
                            }else{
                                // The toast formats the required count into
                                // message_get_code_number_of_str and the dialog stays open.
                                Toast.makeText(Utility.getContext(), String.format(getString(R.string.message_get_code_number_of_str), FINAL_LENGTH_OF_STRING), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    //show get string
                }else if (DSTYPE.equals("GETSTRING")){
                    if(dialogGetString != null){
                        dialogGetString.dismiss();
                    }

                    dialogGetString = new Dialog(this);
                    dialogGetString.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable, so back dismisses it and the listener sends DValue._255.
                    dialogGetString.setCancelable(true);
                    dialogGetString.setCanceledOnTouchOutside(false);
                    dialogGetString.setContentView(R.layout.dialog_message_get_string);

                    dialogGetString.show();

                    final NumberPicker pickerString = (NumberPicker) dialogGetString.findViewById(R.id.pickerString);
                    CustomTextView txtAction1 = (CustomTextView) dialogGetString.findViewById(R.id.txtAction1);

                    // dvalue lists the choices separated by "#". The picker runs from 1 to the
                    // item count and shows the items, so the answer is the 1-based position:
                    // "A#B#C" with B chosen sends "2".
                    String[] itemArray = response.Data[0].dvalue.split("#");

                    //clear displayed values before changing the range
                    pickerString.setDisplayedValues(null);
                    pickerString.setMinValue(1);
                    pickerString.setMaxValue(itemArray.length);
                    pickerString.setWrapSelectorWheel(false);
                    pickerString.setDisplayedValues(itemArray);

                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogGetString = false;

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "GETSTRING";
                            request.Command.dvalue = "" + pickerString.getValue();

                            sendRequest(request);

                            dialogGetString.dismiss();
                        }
                    });
                    // Dismissing without confirming sends DValue._255 as the answer.
                    dialogGetString.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogGetString){
                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "GETSTRING";
                                request.Command.dvalue = DValue._255;

                                sendRequest(request);
                            }
                            isDialogGetString = true;
                        }
                    });
                    //show get date
                }else if (DSTYPE.equals("GETDATE")){
                    if(dialogGetDate != null){
                        dialogGetDate.dismiss();
                    }

                    dialogGetDate = new Dialog(this);
                    dialogGetDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable; unlike the other dialogs, dismissing still answers with the date
                    // shown in the pickers.
                    dialogGetDate.setCancelable(true);
                    dialogGetDate.setCanceledOnTouchOutside(false);
                    dialogGetDate.setContentView(R.layout.dialog_message_get_date);

                    dialogGetDate.show();

                    CustomTextView txtInfo = (CustomTextView) dialogGetDate.findViewById(R.id.txtInfo);
                    final NumberPicker pickerYear = (NumberPicker) dialogGetDate.findViewById(R.id.pickerYear);
                    final NumberPicker pickerMonth = (NumberPicker) dialogGetDate.findViewById(R.id.pickerMonth);
                    final NumberPicker pickerDay = (NumberPicker) dialogGetDate.findViewById(R.id.pickerDay);
                    CustomTextView txtAction1 = (CustomTextView) dialogGetDate.findViewById(R.id.txtAction1);

                    pickerYear.setMinValue(1390);
                    pickerYear.setMaxValue(1410);

                    pickerMonth.setMinValue(1);
                    pickerMonth.setMaxValue(12);

                    pickerDay.setMinValue(1);
                    pickerDay.setMaxValue(31);

                    pickerYear.setWrapSelectorWheel(false);
                    pickerMonth.setWrapSelectorWheel(false);
                    pickerDay.setWrapSelectorWheel(false);

                    txtInfo.setText(response.Data[0].dname);

                    // INITVAL is read as yyyyMMdd: characters 0-4 year, 4-6 month, 6-8 day, so
                    // "14000305" sets 1400, 3 and 5. It has to be at least 8 characters long and
                    // all digits.
                    String INITVAL = response.Data[0].INITVAL;
                    String YEAR = INITVAL.substring(0,4);
                    String MONTH = INITVAL.substring(4,6);
                    String DAY = INITVAL.substring(6,8);

                    pickerYear.setValue(Integer.parseInt(YEAR));
                    pickerMonth.setValue(Integer.parseInt(MONTH));
                    pickerDay.setValue(Integer.parseInt(DAY));

                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogGetDate = false;

                            int month = pickerMonth.getValue();
                            int day = pickerDay.getValue();

                            // The answer is the year followed by zero-padded month and day, so
                            // 1400, 3 and 5 give "14000305", the same layout as INITVAL.
                            String yearStr = "" + pickerYear.getValue();

                            String monthStr;
                            if(month < 10){
                                monthStr = "0" + month;
                            }else{
                                monthStr = "" + month;
                            }

                            String dayStr;
                            if(day < 10){
                                dayStr = "0" + day;
                            }else{
                                dayStr = "" + day;
                            }

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "GETDATE";
                            request.Command.dvalue = yearStr + monthStr + dayStr;

                            sendRequest(request);

                            dialogGetDate.dismiss();
                        }
                    });
                    // There is no separate escape value: dismissing without confirming sends the
                    // date currently in the pickers, built exactly as the confirm button builds
                    // it.
                    dialogGetDate.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogGetDate){
                                int month = pickerMonth.getValue();
                                int day = pickerDay.getValue();

                                String yearStr = "" + pickerYear.getValue();

                                String monthStr;
                                if(month < 10){
                                    monthStr = "0" + month;
                                }else{
                                    monthStr = "" + month;
                                }

                                String dayStr;
                                if(day < 10){
                                    dayStr = "0" + day;
                                }else{
                                    dayStr = "" + day;
                                }

                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "GETDATE";
                                request.Command.dvalue = yearStr + monthStr + dayStr;

                                sendRequest(request);
                            }
                            isDialogGetDate = true;
                        }
                    });
                    //show get time
                }else if (DSTYPE.equals("GETTIME")){
                    if(dialogGetTime != null){
                        dialogGetTime.dismiss();
                    }

                    dialogGetTime = new Dialog(this);
                    dialogGetTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable; dismissing answers with the time shown in the pickers, as
                    // GETDATE does with its date.
                    dialogGetTime.setCancelable(true);
                    dialogGetTime.setCanceledOnTouchOutside(false);
                    dialogGetTime.setContentView(R.layout.dialog_message_get_time);

                    dialogGetTime.show();

                    CustomTextView txtInfo = (CustomTextView) dialogGetTime.findViewById(R.id.txtInfo);
                    final NumberPicker pickerHour = (NumberPicker) dialogGetTime.findViewById(R.id.pickerHour);
                    final NumberPicker pickerMin = (NumberPicker) dialogGetTime.findViewById(R.id.pickerMin);
                    final NumberPicker pickerSec = (NumberPicker) dialogGetTime.findViewById(R.id.pickerSec);
                    CustomTextView txtAction1 = (CustomTextView) dialogGetTime.findViewById(R.id.txtAction1);

                    pickerHour.setMinValue(0);
                    pickerHour.setMaxValue(23);

                    pickerMin.setMinValue(0);
                    pickerMin.setMaxValue(59);

                    pickerSec.setMinValue(0);
                    pickerSec.setMaxValue(59);

                    pickerHour.setWrapSelectorWheel(false);
                    pickerMin.setWrapSelectorWheel(false);
                    pickerSec.setWrapSelectorWheel(false);

                    txtInfo.setText(response.Data[0].dname);

                    // INITVAL is read as HHmmss, so "093005" sets 9, 30 and 5; the answer is
                    // rebuilt with zero padding in the same layout.
                    String INITVAL = response.Data[0].INITVAL;
                    String HOUR = INITVAL.substring(0,2);
                    String MIN = INITVAL.substring(2,4);
                    String SEC = INITVAL.substring(4,6);

                    pickerHour.setValue(Integer.parseInt(HOUR));
                    pickerMin.setValue(Integer.parseInt(MIN));
                    pickerSec.setValue(Integer.parseInt(SEC));

                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogGetTime = false;

                            int hour = pickerHour.getValue();
                            int min = pickerMin.getValue();
                            int sec = pickerSec.getValue();

                            // Each part is zero-padded to two digits, so 9, 30 and 5 give
                            // "093005".
                            String hourStr;
                            if(hour < 10){
                                hourStr = "0" + hour;
                            }else{
                                hourStr = "" + hour;
                            }

                            String minStr;
                            if(min < 10){
                                minStr = "0" + min;
                            }else{
                                minStr = "" + min;
                            }

                            String secStr;
                            if(sec < 10){
                                secStr = "0" + sec;
                            }else{
                                secStr = "" + sec;
                            }

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "GETTIME";
                            request.Command.dvalue = hourStr + minStr + secStr;

                            sendRequest(request);

                            dialogGetTime.dismiss();
                        }
                    });
                    // Dismissing without confirming also sends the time in the pickers, built as
                    // on confirm.
                    dialogGetTime.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogGetTime){
                                int hour = pickerHour.getValue();
                                int min = pickerMin.getValue();
                                int sec = pickerSec.getValue();

                                String hourStr;
                                if(hour < 10){
                                    hourStr = "0" + hour;
                                }else{
                                    hourStr = "" + hour;
                                }

                                String minStr;
                                if(min < 10){
                                    minStr = "0" + min;
                                }else{
                                    minStr = "" + min;
                                }

                                String secStr;
                                if(sec < 10){
                                    secStr = "0" + sec;
                                }else{
                                    secStr = "" + sec;
                                }

                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "GETTIME";
                                request.Command.dvalue = hourStr + minStr + secStr;

                                sendRequest(request);
                            }
                            isDialogGetTime = true;
                        }
                    });
                    //show get number
                }else if (DSTYPE.equals("GETNUMBER")){
                    if(dialogGetNumber != null){
                        dialogGetNumber.dismiss();
                    }

                    dialogGetNumber = new Dialog(this);
                    dialogGetNumber.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Cancelable, so back dismisses it and the listener sends DValue._32767.
                    dialogGetNumber.setCancelable(true);
                    dialogGetNumber.setCanceledOnTouchOutside(false);
                    dialogGetNumber.setContentView(R.layout.dialog_message_get_number);

                    dialogGetNumber.show();

                    final NumberPicker pickerNumber = (NumberPicker) dialogGetNumber.findViewById(R.id.pickerNumber);
                    CustomTextView txtAction1 = (CustomTextView) dialogGetNumber.findViewById(R.id.txtAction1);

                    // LBOUND, UBOUND and STEP are parsed as integers; INITVALUE stays a string and
                    // is matched against the generated labels.
                    String LBOUND = response.Data[0].LBOUND;
                    String UBOUND = response.Data[0].UBOUND;
                    String INITVALUE = response.Data[0].INITVALUE;
                    String STEP = response.Data[0].STEP;

                    int minNumber = Integer.parseInt(LBOUND);
                    int maxNumber = Integer.parseInt(UBOUND);

                    int step = Integer.parseInt(STEP);

                    final List<String> displayedValuesList = new ArrayList<>();
                    // The counter is a long, so adding STEP near Integer.MAX_VALUE cannot wrap
                    // around and loop forever. Example: LBOUND 0, UBOUND 10, STEP 4 gives "0",
                    // "4", "8"; a STEP of 0 or less keeps only LBOUND.
                    for(long i=minNumber; i<=maxNumber; i += step){
                        displayedValuesList.add("" + i);
                        if(step <= 0){
                            break;
                        }
                    }

                    //clear displayed values before changing the range
                    pickerNumber.setDisplayedValues(null);
                    pickerNumber.setMinValue(1);
                    pickerNumber.setMaxValue(displayedValuesList.size());
                    pickerNumber.setDisplayedValues(displayedValuesList.toArray(new String[displayedValuesList.size()]));

                    pickerNumber.setWrapSelectorWheel(false);
                    // Picker positions are 1-based indexes into the labels, so INITVALUE "4" in
                    // the example selects position 2. An INITVALUE that is not one of the labels
                    // gives indexOf -1, and setValue receives 0.
                    pickerNumber.setValue(displayedValuesList.indexOf(INITVALUE) + 1);

                    txtAction1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isDialogGetNumber = false;

                            Request request = new Request();

                            request.Command.ctype = CTYPE;
                            request.Command.cstype = CSTYPE;
                            request.Command.dname = "GETNUMBER";
                            // Maps the picker position back to its label, so position 2 in the
                            // example sends "4".
                            request.Command.dvalue = displayedValuesList.get(pickerNumber.getValue() - 1);

                            sendRequest(request);

                            dialogGetNumber.dismiss();
                        }
                    });
                    dialogGetNumber.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(isDialogGetNumber){
                                Request request = new Request();

                                request.Command.ctype = CTYPE;
                                request.Command.cstype = CSTYPE;
                                request.Command.dname = "GETNUMBER";
                                // Dismissing without confirming sends DValue._32767.
                                request.Command.dvalue = DValue._32767;

                                sendRequest(request);
                            }
                            isDialogGetNumber = true;
                        }
                    });
                    //show auto config
                }else if (DSTYPE.equals("AUTOCONFIG")){
                    // A shown AUTOCONFIG dialog is reused; a new one is built only when none
                    // exists or the previous one is no longer showing, so a stream of progress
                    // messages updates one dialog in place.
                    if(dialogAutoConfig != null){
                        if(!dialogAutoConfig.isShowing()){
                            dialogAutoConfig = new Dialog(this);
                            dialogAutoConfig.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogAutoConfig.setCancelable(false);
                            dialogAutoConfig.setCanceledOnTouchOutside(false);
                            dialogAutoConfig.setContentView(R.layout.dialog_message_auto_config);

                            dialogAutoConfig.show();
                        }
                    }else{
                        dialogAutoConfig = new Dialog(this);
                        dialogAutoConfig.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogAutoConfig.setCancelable(false);
                        dialogAutoConfig.setCanceledOnTouchOutside(false);
                        dialogAutoConfig.setContentView(R.layout.dialog_message_auto_config);

                        dialogAutoConfig.show();
                    }

                    // NAME1 "END AUTOCONFIG" closes the dialog; any other value updates both
                    // labels and both bars.
                    String NAME1 = response.Data[0].NAME1;

                    if(!NAME1.equals("END AUTOCONFIG")) {
                        CustomTextView txtProgName1 = (CustomTextView) dialogAutoConfig.findViewById(R.id.txtProgName1);
                        CustomTextView txtProgName2 = (CustomTextView) dialogAutoConfig.findViewById(R.id.txtProgName2);

                        ProgressBar prog1 = (ProgressBar) dialogAutoConfig.findViewById(R.id.prog1);
                        ProgressBar prog2 = (ProgressBar) dialogAutoConfig.findViewById(R.id.prog2);

                        txtProgName1.setText(response.Data[0].NAME1);
                        txtProgName2.setText(response.Data[0].NAME2);

                        // Both progress values are parsed as integers and clamped to 0-100: -5
                        // shows 0, 42 shows 42 and 150 shows 100.
                        int PROG_VAL1 = Integer.parseInt(response.Data[0].PRGVALU1);
                        int PROG_VAL2 = Integer.parseInt(response.Data[0].PRGVALU2);

                        if (PROG_VAL1 < 0) {
                            prog1.setProgress(0);
                        } else if (PROG_VAL1 <= 100) {
                            prog1.setProgress(PROG_VAL1);
                        } else {
                            prog1.setProgress(100);
                        }

                        if (PROG_VAL2 < 0) {
                            prog2.setProgress(0);
                        } else if (PROG_VAL2 <= 100) {
                            prog2.setProgress(PROG_VAL2);
                        } else {
                            prog2.setProgress(100);
                        }
                    }else{
                        dialogAutoConfig.dismiss();
                    }
                    //show download progress
                }else if (DSTYPE.equals("DOWNLOAD")){
                    // Same reuse rule as AUTOCONFIG, for the single-bar download dialog.
                    if(dialogDownload != null){
                        if(!dialogDownload.isShowing()){
                            dialogDownload = new Dialog(this);
                            dialogDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogDownload.setCancelable(false);
                            dialogDownload.setCanceledOnTouchOutside(false);
                            dialogDownload.setContentView(R.layout.dialog_message_download);

                            dialogDownload.show();
                        }
                    }else{
                        dialogDownload = new Dialog(this);
                        dialogDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogDownload.setCancelable(false);
                        dialogDownload.setCanceledOnTouchOutside(false);
                        dialogDownload.setContentView(R.layout.dialog_message_download);

                        dialogDownload.show();
                    }

                    // For DOWNLOAD the label and the end marker come from dname and the percentage
                    // from dvalue; "END DOWNLOAD" closes the dialog.
                    String NAME1 = response.Data[0].dname;

                    if(!NAME1.equals("END DOWNLOAD")) {
                        TextView txtProgName1 = (TextView) dialogDownload.findViewById(R.id.txtProgName1);
                        ProgressBar prog1 = (ProgressBar) dialogDownload.findViewById(R.id.prog1);

                        txtProgName1.setText(response.Data[0].dname);

                        // Clamped as for AUTOCONFIG, so -3 shows 0 and 120 shows 100.
                        int PROG_VAL1 = Integer.parseInt(response.Data[0].dvalue);

                        if (PROG_VAL1 < 0) {
                            prog1.setProgress(0);
                        } else if (PROG_VAL1 <= 100) {
                            prog1.setProgress(PROG_VAL1);
                        } else {
                            prog1.setProgress(100);
                        }
                    }else{
                        dialogDownload.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Dismisses each message dialog that is showing. Dismissing INFO, ASKQUESTION, GETDATE,
     * GETTIME or GETNUMBER this way runs their dismiss listeners, which send the escape answer
     * while the flag is true.
     */
    private void closeAllMessageDialogs(){
        if(dialogWaitProg != null && dialogWaitProg.isShowing()){
            dialogWaitProg.dismiss();
        }
        if(dialogInfo != null && dialogInfo.isShowing()){
            dialogInfo.dismiss();
        }
        if(dialogAskQuestion != null && dialogAskQuestion.isShowing()){
            dialogAskQuestion.dismiss();
        }
        if(dialogGetCode != null && dialogGetCode.isShowing()){
            dialogGetCode.dismiss();
        }
        if(dialogGetDate != null && dialogGetDate.isShowing()){
            dialogGetDate.dismiss();
        }
        if(dialogGetTime != null && dialogGetTime.isShowing()){
            dialogGetTime.dismiss();
        }
        if(dialogGetNumber != null && dialogGetNumber.isShowing()){
            dialogGetNumber.dismiss();
        }
        if(dialogAutoConfig != null && dialogAutoConfig.isShowing()){
            dialogAutoConfig.dismiss();
        }
        if(dialogDownload != null && dialogDownload.isShowing()){
            dialogDownload.dismiss();
        }
    }

    /**
     * Called before every send. It hides the keyboard, unhooks the search button until the next
     * select-row page completes, hides the search box and sets disableBack, so back does no page
     * navigation while a reply is awaited.
     */
    private void showLoader(){
        Utility.hideKeyboard(this);

        imgSearch.setOnClickListener(null);

        editSearch.setVisibility(View.GONE);

        rlLoader.setVisibility(View.VISIBLE);

        progWait.setVisibility(View.VISIBLE);

        disableBack = true;
    }
    /**
     * Posted to the UI thread for every received message before it is parsed; it clears
     * disableBack again.
     */
    private void hideLoader(){
        rlLoader.setVisibility(View.GONE);

        progWait.setVisibility(View.GONE);

        disableBack = false;
    }

    ///status
    private class ConnectTask extends AsyncTask<String, String, TCPSocket> {
        /**
         * Creates the socket on the AsyncTask's background thread with a status callback and a
         * message callback. UI work inside both callbacks is posted with runOnUiThread, while page
         * lists are filled in the message callback itself.
         */
        @Override
        protected TCPSocket doInBackground(String... message) {

            tcpSocket = new TCPSocket(new TCPSocket.OnStatusChanged(){
                @Override
                public void statusChanged(int status){
                    //0 waiting, 1 connected, 2 disconnected, 3 error
                    if(status == TCPStatus.WAITING){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS WAITING");

                            }
                        });
                    }else if(status == TCPStatus.CONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first connection sends INIT; once the server has accepted
                                // it, a reconnect sends GETSTATUS instead. A successful connection
                                // also resets the error retry count to 0.
                                Logger.i("STATUS CONNECTED");

                                //send init request
                                if(!isInitRequestSent) {
                                    initRequest();
                                }else{
                                    getStatusRequest();
                                }


                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;
                            }
                        });
                    }else if(status == TCPStatus.DISCONNECTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS DISCONNECTED");

                                // A disconnect restarts the socket at once, with none of the delay
                                // or retry limit used for errors.
                                showLoader();

                                //stop and strat socket
                                stopSocket();
                                startSocket();

                            }
                        });
                    }else if(status == TCPStatus.ERROR) {
                        // Ignored once onDestroy has set SOCKET_CONNECTION_CLOSED. Otherwise the
                        // socket is stopped from the callback and the rest runs on the UI thread.
                        if(!SOCKET_CONNECTION_CLOSED) {
                            stopSocket();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //RE ASK FOR UPDATE CONNECTION METHOD IF CHANGED
                                    if(connectToMPAsyncTask != null){
                                        connectToMPAsyncTask.cancel(true);
                                    }
                                    connectToMPAsyncTask = new ConnectToMPAsyncTask();
                                    connectToMPAsyncTask.execute();

                                    Logger.i("STATUS ERROR");

                                    showLoader();

                                    //retry 5 times per 10 seconds
                                    handler = new Handler();
                                    // Each ERROR replaces handler and runnable with a reconnect 10
                                    // seconds later. The count is reset on CONNECTED, so when
                                    // every attempt fails, errors 1 to 5 lead to reconnects and
                                    // the sixth ends in the rejection toast and finish.
                                    runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR < MAX_RETRY) {
                                                //select server ip by connection method
                                                if(device.getConnectionMethod().equals("DIRECT")){
                                                    Statics.SERVER_IP = Utility.getServerIP();
                                                }else{
                                                    Statics.SERVER_IP = device.getDeviceIp();
                                                }
                                                stopSocket();
                                                startSocket();
                                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR++;
                                            }else {
                                                Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                finish();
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
                    // publishProgress hands the raw text to onProgressUpdate, which does nothing
                    // beyond the default.
                    publishProgress(message);

                    try {
                        // One read can hold several JSON responses. They are split on CRLF with
                        // any surrounding whitespace, so "{a} \r\n{b}\r\n" gives "{a}" and "{b}".
                        //split the received data into separate responses
                        String[] lines = message.split("\\s*\\Q\r\n\\E\\s*");
                        //hide loader
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoader();
                            }
                        });
                        // Any received message closes the WAITPROG dialog.
                        if (dialogWaitProg != null && dialogWaitProg.isShowing()) {
                            dialogWaitProg.dismiss();
                        }
                        // Each split line has to be one complete JSON Response. A line that fails
                        // to parse or lacks Command throws to the outer catch, and the lines after
                        // it in this read are not handled.
                        for (int i = 0; i < lines.length; i++) {
                            Gson gson = new Gson();

                            Logger.i("SERVER MESSAGE: " + lines[i]);

                            Response response = gson.fromJson(lines[i], Response.class);

                            try {

                                // The log copy is parsed again from the text, so nulling its
                                // Command and its records' dtype and dstype leaves the response
                                // being dispatched untouched.
                                Response responseForLog = gson.fromJson(lines[i], Response.class);

                                responseForLog.Command = null;
                                for(int j=0; j<responseForLog.Data.length; j++) {
                                    if (responseForLog.Data[j].dtype != null) {
                                        responseForLog.Data[j].dtype = null;
                                        responseForLog.Data[j].dstype = null;
                                    }
                                }

                                String jsonStringForLog = gson.toJson(responseForLog);

                                Utility.appendLog(logFileName, jsonStringForLog, Statics.Hardware);

                            } catch (Exception ex) {
                                Logger.i("Error in append log " + ex.toString());
                            }

                            // GETSTATUS replies keep the previous CTYPE and CSTYPE, so the
                            // dispatch below runs under the page type that was current before the
                            // reply.
                            if (!response.Command.cstype.equals("GETSTATUS")) {
                                //type of message
                                CTYPE = response.Command.ctype;
                                CSTYPE = response.Command.cstype;
                            }

                            if (CTYPE.equals("CMD")) {
                                //show init
                                if (CSTYPE.equals("INIT")) {
                                    // Only INIT needs handling among CMD replies. ACCEPT marks
                                    // INIT as accepted, cancels the reply check and shows a toast;
                                    // REJECT shows a toast and finishes. Records with a null dtype
                                    // are skipped here and in every page loop below.
                                    for(int j=0;j < response.Data.length; j++){
                                        if (response.Data[j].dtype != null) {
                                            if (response.Data[j].dname.equals("ACCEPT")) {
                                                isInitRequestSent = true;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if(initNotResponsedHandler != null) {
                                                            initNotResponsedHandler.removeCallbacks(initNotResponsedRunnable);
                                                        }
                                                        Toast.makeText(Utility.getContext(), getString(R.string.init_connection_accepted), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                if (response.Data[j].dname.equals("REJECT")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                            finish();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                    //show get status
                                } else if (CSTYPE.equals("GETSTATUS")) {
                                }
                                //check for other CTYPES
                            } else {
                                //menu pages
                                if (CTYPE.equals("MFOL") || CTYPE.equals("ECUFOL")) {
                                    // A list page. The fragment is replaced by a FragmentSelectRow
                                    // only when another kind of page is shown, and the rows can
                                    // arrive over one or more reads between START OF PAGE and END
                                    // OF PAGE.
                                    if (CSTYPE.equals("MFOLSHOW")) {
                                        thisFragment = fm.findFragmentById(R.id.frameLayout);
                                        if (!(thisFragment instanceof FragmentSelectRow)) {
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.frameLayout, new FragmentSelectRow());
                                            ft.commit();
                                        }

                                        for(int j=0;j < response.Data.length; j++) {
                                            if (response.Data[j].dtype != null) {
                                                if (response.Data[j].dname.equals("START OF PAGE")) {
                                                    // START OF PAGE starts a new row list and sets
                                                    // disableBack until the list is handed over at END
                                                    // OF PAGE.
                                                    selectRowArray = new ArrayList<>();
                                                    numberOfData = 0;
                                                    companyPageLoaded = false;
                                                    disableBack = true;
                                                } else if (response.Data[j].dname.equals("END OF PAGE")) {
                                                    thisFragment = findFragmentAfterPendingReplace();
                                                    if (thisFragment instanceof FragmentSelectRow) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                       // The search button is hooked up once the list page
                                                                       // is complete, so a search always finds a filled
                                                                       // FragmentSelectRow.
                                                                       imgSearch.setOnClickListener(ActivityDiagnostics.this);

                                                                       //create hash string to check for is this page loaded earlyer (faster)
                                                                       String allArrayNames = "";
                                                                       // Pages are recognised by the MD5 of their row names
                                                                       // joined together. The first page seen becomes level
                                                                       // 1 and sets companyPageLoaded, the next distinct
                                                                       // page level 2, and any other new page MAX_LEVEL.
                                                                       // Example: pages A, B, C, then A again give levels
                                                                       // 1, 2, 100, 1, and back on A then finishes the
                                                                       // activity.
                                                                       for(int i=0;i<selectRowArray.size();i++){
                                                                           allArrayNames += selectRowArray.get(i).name;
                                                                       }
                                                                       String hashStr = Utility.md5(allArrayNames);
                                                                       if(hashStr.equals(hashStringLevel_1)){
                                                                           level = 1;
                                                                           companyPageLoaded = true;
                                                                           ((FragmentSelectRow) thisFragment).setArray(selectRowArray, level, initType);
                                                                       }else if(hashStr.equals(hashStringLevel_2)){
                                                                           level = 2;
                                                                           ((FragmentSelectRow) thisFragment).setArray(selectRowArray, level, initType);
                                                                       }else{
                                                                            // A new page's level depends on the level of the
                                                                            // page before it: from 0 it becomes level 1 and its
                                                                            // hash is stored, from 1 it becomes level 2 and
                                                                            // replaces hashStringLevel_2, otherwise it gets
                                                                            // MAX_LEVEL and no hash is stored.
                                                                            if(level == 0){
                                                                               level = 1;
                                                                               hashStringLevel_1 = hashStr;
                                                                               ((FragmentSelectRow) thisFragment).setArray(selectRowArray, level, initType);
                                                                               companyPageLoaded = true;
                                                                           }else if(level == 1){
                                                                               level = 2;
                                                                               hashStringLevel_2 = hashStr;
                                                                               ((FragmentSelectRow) thisFragment).setArray(selectRowArray, level, initType);
                                                                           }else{
                                                                                level = MAX_LEVEL;
                                                                                ((FragmentSelectRow) thisFragment).setArray(selectRowArray, level, initType);
                                                                           }
                                                                       }
                                                                       disableBack = false;
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // Rows take their number from numberOfData in
                                                    // arrival order, starting at 0, and copy dname, dNO
                                                    // and dNOF from the record.
                                                    SelectRow selectRow = new SelectRow();
                                                    selectRow.number = numberOfData;
                                                    selectRow.name = response.Data[j].dname;
                                                    selectRow.dNO = response.Data[j].dNO;
                                                    selectRow.dNOF = response.Data[j].dNOF;

                                                    selectRowArray.add(selectRow);

                                                    numberOfData++;
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("MESSAGESHOW")) {
                                        // A message dialog leaves the current page in place; the
                                        // response is passed on to showMessageDialog on the UI
                                        // thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessageDialog(response);
                                            }
                                        });
                                    }
                                } else if (CTYPE.equals("SCRIPT")) {
                                    if (CSTYPE.equals("PARAMSHOW")) {
                                        thisFragment = fm.findFragmentById(R.id.frameLayout);
                                        if (!(thisFragment instanceof FragmentParamShow)) {
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.frameLayout, new FragmentParamShow());
                                            ft.commit();
                                        }

                                        for(int j=0;j < response.Data.length; j++) {
                                            if (response.Data[j].dtype != null) {
                                                // PARAMSHOW starts a new list at a record whose
                                                // dstype is PARAMH; every other record except END OF
                                                // PAGE is added as a parameter with its dNO, dname,
                                                // dvalue, UNIT, MIN and MAX.
                                                if (response.Data[j].dstype.equals("PARAMH")) {
                                                    paramShowArray = new ArrayList<>();
                                                } else if (response.Data[j].dname.equals("END OF PAGE")) {
                                                    // A back press on this page was held until now; it
                                                    // sends ESC and the received rows are not shown.
                                                    if(goBackFromScriptPage){
                                                        goBackFromScriptPage = false;
                                                        goBack();
                                                    }else {

                                                        thisFragment = findFragmentAfterPendingReplace();
                                                        if (thisFragment instanceof FragmentParamShow) {
                                                            // The next page may replace and fill
                                                            // paramShowArray before this runs.
                                                            final ArrayList<ParamShow> pageArray = paramShowArray;
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((FragmentParamShow) thisFragment).setArray(pageArray);
                                                                }
                                                            });
                                                        }

                                                    }
                                                } else {
                                                    ParamShow paramShow = new ParamShow();

                                                    paramShow.dNO = response.Data[j].dNO;
                                                    paramShow.dname = response.Data[j].dname;
                                                    paramShow.dvalue = response.Data[j].dvalue;
                                                    paramShow.UNIT = response.Data[j].UNIT;
                                                    paramShow.MIN = response.Data[j].MIN;
                                                    paramShow.MAX = response.Data[j].MAX;

                                                    paramShowArray.add(paramShow);
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("FAULTSHOW")) {
                                        // FAULTSHOW, and IDENSHOW below, restart at START OF PAGE
                                        // and keep dNO, dname and dvalue per record, showing them
                                        // once END OF PAGE arrives.
                                        thisFragment = fm.findFragmentById(R.id.frameLayout);
                                        if (!(thisFragment instanceof FragmentFaultShow)) {
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.frameLayout, new FragmentFaultShow());
                                            ft.commit();
                                        }

                                        for(int j=0;j < response.Data.length; j++) {
                                            if (response.Data[j].dtype != null) {
                                                if (response.Data[j].dname.equals("START OF PAGE")) {
                                                    faultShowArray = new ArrayList<>();
                                                } else if (response.Data[j].dname.equals("END OF PAGE")) {
                                                    thisFragment = findFragmentAfterPendingReplace();
                                                    if (thisFragment instanceof FragmentFaultShow) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((FragmentFaultShow) thisFragment).setArray(faultShowArray);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    FaultShow faultShow = new FaultShow();

                                                    faultShow.dNO = response.Data[j].dNO;
                                                    faultShow.dname = response.Data[j].dname;
                                                    faultShow.dvalue = response.Data[j].dvalue;

                                                    faultShowArray.add(faultShow);
                                                }
                                            }
                                        }
                                    }
                                    // Not chained to the branches above, but CSTYPE holds one
                                    // value and each branch tests a different one, so at most one
                                    // page branch runs per response.
                                    if (CSTYPE.equals("IDENSHOW")) {
                                        thisFragment = fm.findFragmentById(R.id.frameLayout);
                                        if (!(thisFragment instanceof FragmentIdenShow)) {
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.frameLayout, new FragmentIdenShow());
                                            ft.commit();
                                        }

                                        for(int j=0;j < response.Data.length; j++) {
                                            if (response.Data[j].dtype != null) {
                                                if (response.Data[j].dname.equals("START OF PAGE")) {
                                                    idenShowArray = new ArrayList<>();
                                                } else if (response.Data[j].dname.equals("END OF PAGE")) {
                                                    thisFragment = findFragmentAfterPendingReplace();
                                                    if (thisFragment instanceof FragmentIdenShow) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((FragmentIdenShow) thisFragment).setArray(idenShowArray);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    IdenShow idenShow = new IdenShow();

                                                    idenShow.dNO = response.Data[j].dNO;
                                                    idenShow.dname = response.Data[j].dname;
                                                    idenShow.dvalue = response.Data[j].dvalue;

                                                    idenShowArray.add(idenShow);
                                                }
                                            }
                                        }
                                    }
                                    if (CSTYPE.equals("CONFIGSHOW")) {
                                        thisFragment = fm.findFragmentById(R.id.frameLayout);
                                        if (!(thisFragment instanceof FragmentConfigShow)) {
                                            ft = fm.beginTransaction();
                                            ft.replace(R.id.frameLayout, new FragmentConfigShow());
                                            ft.commit();
                                        }

                                        for(int j=0;j < response.Data.length; j++) {
                                            if (response.Data[j].dtype != null) {
                                                // CONFIGSHOW restarts at its CONFIGH header record,
                                                // which also gives the page title in PH1.
                                                if (response.Data[j].dstype.equals("CONFIGH")) {
                                                    configShowArray = new ArrayList<>();
                                                    configShowPageTitle = response.Data[j].PH1;
                                                } else if (response.Data[j].dname.equals("END OF PAGE")) {
                                                    thisFragment = findFragmentAfterPendingReplace();
                                                    if (thisFragment instanceof FragmentConfigShow) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((FragmentConfigShow) thisFragment).setArray(configShowArray, configShowPageTitle);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    ConfigShow configShow = new ConfigShow();

                                                    configShow.dNO = response.Data[j].dNO;
                                                    configShow.dname = response.Data[j].dname;
                                                    configShow.dvalue = response.Data[j].dvalue;

                                                    configShowArray.add(configShow);
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("MESSAGESHOW")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showMessageDialog(response);
                                            }
                                        });
                                    }

                                    // Every SCRIPT response clears companyPageLoaded, so back on
                                    // these pages sends ESC instead of finishing the activity.
                                    companyPageLoaded = false;
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // An exception from parsing or dispatch ends handling of the whole read
                        // and is only logged.
                        Logger.i("Error: " + ex.toString());
                    }
                }
            });
            // tcpSocket is assigned before run starts, so other threads can send through it from
            // then on.
            tcpSocket.run();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the stored language before super, then sets the list page's column count for
        // the new orientation; other pages are left unchanged.
        Utility.setLanguage(Utility.getLanguage());

        super.onConfigurationChanged(newConfig);

        //update list columns for the orientation
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            thisFragment = fm.findFragmentById(R.id.frameLayout);
            if (thisFragment instanceof FragmentSelectRow) {
                ((FragmentSelectRow) thisFragment).setPortraitNumColumns();
            }
        } else {
            thisFragment = fm.findFragmentById(R.id.frameLayout);
            if (thisFragment instanceof FragmentSelectRow) {
                ((FragmentSelectRow) thisFragment).setLandscapeNumColumns();
            }
        }
    }

    ///PERMISSIONS
    private boolean isStoragePermissionGranted() {
        // Before API 23 storage permission counts as granted. On newer systems a missing grant
        // starts the request and returns false at once, without waiting for the user's answer.
        boolean permision = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,}, Statics.REQUEST_CODE_WRITE_STORAGE_PERMISSION);

                permision = false;
            }
        }

        return permision;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant leads to no further action here; the action that asked for permission is not run
        // again.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        //granted
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == Statics.REQUEST_CODE_WRITE_STORAGE_PERMISSION){

        }
    }

    //resume activity
    @Override
    protected void onResume() {
        // Each resume starts a fresh connection helper task, cancelling the previous one.
        super.onResume();

        if(connectToMPAsyncTask != null){
            connectToMPAsyncTask.cancel(true);
        }
        connectToMPAsyncTask = new ConnectToMPAsyncTask();
        connectToMPAsyncTask.execute();
    }

    //pause and close activity functions
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // Order matters: the exit command is sent while the socket is still open,
        // SOCKET_CONNECTION_CLOSED is set before stopSocket so an ERROR status schedules nothing,
        // and every callback on the INIT check handler is removed so it cannot resend or finish.
        super.onDestroy();

        exitRequest();

        SOCKET_CONNECTION_CLOSED = true;
        stopSocket();

        if(connectToMPAsyncTask != null){
            connectToMPAsyncTask.cancel(true);
        }

        if(initNotResponsedHandler != null) {
            initNotResponsedHandler.removeCallbacksAndMessages(null);
        }
        // Stops a pending reconnect, so it cannot open a socket for this closed screen.
        if(handler != null) {
            handler.removeCallbacks(runnable);
        }
    }
    
    //on back press
    @Override
    public void onBackPressed() {

        // A showing WAITPROG dialog gets ESC, and the checks below still run. Then back closes the
        // search box, else the drawer, else, when no send or list page is in progress, navigates:
        // a PARAMSHOW page holds ESC until its END OF PAGE, the level-1 list page finishes, and
        // any other page sends ESC.
        if(dialogWaitProg!=null && dialogWaitProg.isShowing()){
            goBack();
        }
        if(editSearch.getVisibility() == View.VISIBLE){
            editSearch.setVisibility(View.GONE);
            editSearch.setText("");
        }else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }else{
            if(!disableBack) {
                if(CTYPE.equals("SCRIPT") && CSTYPE.equals("PARAMSHOW")){
                    goBackFromScriptPage = true;
                }else{
                    if(companyPageLoaded) {
                        finish();
                    }else{
                        goBack();
                    }
                }
            }
        }
    }

    ///CONNECT TO MP
    private class ConnectToMPAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Runs Utility.connectToMP with this activity and the session device on a background
         * thread; the other callbacks are empty.
         */
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(String... params) {
            // The task's result is always an empty string, and onPostExecute ignores it.
            Utility.connectToMP(ActivityDiagnostics.this, device);
            return "";
        }

        @Override
        protected void onPostExecute(String param) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    ///ANIMATION
    public void setFadeIn(View v){
        // Loads fade_in from resources, starts it on the view and makes the view visible; the
        // search button uses it to open the search box.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        v.startAnimation(fadeInAnimation);
        v.setVisibility(View.VISIBLE);
    }
    public void setFadeOut(View v){
        // Loads fade_out from resources, starts it on the view and sets the view GONE in the same
        // call; the search button uses it to close the search box.
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        v.startAnimation(fadeOutAnimation);
        v.setVisibility(View.GONE);
    }
}
