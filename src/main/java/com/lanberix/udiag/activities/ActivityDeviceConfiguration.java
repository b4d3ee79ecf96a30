/*
 * Adds a new entry to, or edits one entry of, the device list stored as JSON through
 * Utility.getDevices and Utility.setDevices. Direct mode saves the model and the three serial
 * parts at once. Indirect mode runs a command exchange over a TCPSocket: scan for nearby SSIDs,
 * fetch that list, send the chosen SSID and password, then ask for status and store the IP it
 * returns. WHICH_REQUEST picks the command sent each time the socket reports CONNECTED, and the
 * response handlers advance it, calling Utility.turnOffWifi and reconnecting after a delay between
 * steps. Socket errors schedule delayed reconnects up to MAX_RETRY before the screen falls back to
 * direct mode.
 */
package com.lanberix.udiag.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanberix.udiag.R;
import com.lanberix.udiag.adapters.AdapterNearSSID;
import com.lanberix.udiag.components.CustomTextView;
import com.lanberix.udiag.general.Logger;
import com.lanberix.udiag.general.Statics;
import com.lanberix.udiag.general.Utility;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.DeviceSeries;
import com.lanberix.udiag.general.models.DiagDevices;
import com.lanberix.udiag.general.models.NearSSID;
import com.lanberix.udiag.requests.Request;
import com.lanberix.udiag.responses.Response;
import com.lanberix.udiag.tcp.TCPSocket;
import com.lanberix.udiag.tcp.models.TCPStatus;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

/**
 * One onClick handles the back arrow, Save, the model row, the SSID row and the edit button by
 * comparing the clicked view with each field; the two radio buttons use their own listeners set up
 * in init.
 */
public class ActivityDeviceConfiguration extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both are public statics overwritten with the ctype and cstype of every parsed response, so
     * after any message they hold the last values received, not these starting strings.
     */
    public static String CTYPE = "MFOL";
    public static String CSTYPE = "MFOLSHOW";
    /**
     * Intent extra holding the index of the stored device to edit; when it is absent, getIntExtra
     * yields -1 and the screen adds a new device instead.
     */
    public static String EXTRA_POSITION = "EXTRA_POSITION";

    /**
     * The handler field is replaced by each error retry and by each Wi-Fi restart, so it always
     * points at the most recently created Handler, which is the one onDestroy clears.
     */
    private Handler handler;
    private Runnable runnable;

    private ImageView imgBack;

    private RelativeLayout rlDeviceModel;
    private CustomTextView txtDeviceModel;

    /**
     * The three serial inputs; isValidSerial requires at least 7, 6 and 3 trimmed characters in
     * them.
     */
    private EditText editSerialSection1;
    private EditText editSerialSection2;
    private EditText editSerialSection3;
    private int SECTION_1 = 1;
    private int SECTION_2 = 2;
    private int SECTION_3 = 3;

    private CustomTextView txtEdit;
    private CustomTextView txtSave;

    private RadioButton rbtnDirect;
    private RadioButton rbtnIndirect;

    /**
     * Created on ConnectTask's background thread and used from the UI thread by sendRequest and
     * stopSocket; it stays null until the first connect attempt, and calls on it are skipped while
     * it is null.
     */
    private TCPSocket tcpSocket = null;
    private ConnectTask connectTask;

    private RelativeLayout rlLoader;
    private ProgressView progWait;

    /**
     * Counts reconnects after socket errors; it is reset to 0 on CONNECTED and when the user
     * confirms indirect mode. With MAX_RETRY 5, retries run while the counter is 0 to 4, so at
     * most five reconnects, each 10000 ms after its error, happen before the sixth failure gives
     * up.
     */
    private int RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;
    private int MAX_RETRY = 5;
    private int RETRY_TIME_INTERVAL = 10000;

    private ConnectToMPAsyncTask connectToMPAsyncTask = null;

    /**
     * While true, onBackPressed ignores the back key; showLoader sets it, hideLoader clears it,
     * and unchecking direct mode also sets it.
     */
    private Dialog dialogWaitProg;
    private boolean disableBack = false;

    private CustomTextView txtTitleSelectSSID;
    private RelativeLayout rlSSIDName;
    private CustomTextView txtSSIDName;
    private EditText editSSIDPassword;

    /**
     * Rebuilt from a GETNEARSSID response whose first entry is OK, then handed to AdapterNearSSID
     * for the selection dialog.
     */
    private ArrayList<NearSSID> nearSSIDArrayList = new ArrayList<>();

    private Dialog dialogNearSSID;
    private AdapterNearSSID adapterNearSSID;
    private NearSSID selectedNearSSID;

    /**
     * Cleared when the SSID dialog opens and set by selectRow before it dismisses the dialog, so
     * the dismiss listener can tell a pick from a cancel.
     */
    private boolean isSSIDSelected = false;

    /**
     * Command to send on the next CONNECTED event. Each request method stores its own id, so a
     * reconnect resends the same step. Trace: scan sets 1; ACCEPT sets 2; the GETNEARSSID reply
     * sets 1 again; selectRow sets 5; Save sets 3; an OK reply sets 4; the GETSTATUS reply saves
     * the device.
     */
    private int WHICH_REQUEST = 1;
    private final int SCAN_SSID_REQUEST = 1;
    private final int GET_NEAR_SSID_REQUEST = 2;
    private final int SET_WIFI_REQUEST = 3;
    private final int GET_STATUS_REQUEST = 4;
    private final int JUST_CONNECT = 5;

    /**
     * Used by Save in indirect mode: an empty password shows one message, 1 to 5 characters show
     * the minimum-length message, and 6 or more sends SETWIFI.
     */
    private int MIN_PASSWORD_LENGTH = 6;

    /**
     * Compared with the Security of a scanned SSID and with a stored ssidSecurity, and sent as
     * PASSWORD when the password field is hidden.
     */
    private String SECURITY_NONE = "NONE";

    /**
     * Set only in onDestroy; the ERROR handler checks it so a destroyed screen schedules no more
     * reconnects.
     */
    private boolean SOCKET_CONNECTION_CLOSED = false;

    /**
     * Milliseconds turnOnWifiAfterDelay waits before it reopens the socket.
     */
    private int DELAY_FOR_TURN_ON_WIFI = 10000;

    /**
     * True from turnOnWifiAfterDelay until its delayed runnable runs; any socket ERROR in that
     * window starts no retry and no ConnectToMPAsyncTask.
     */
    private boolean IS_RESTARTING_WIFI = false;

    /**
     * Whole stored list; add and edit change it in place and then serialize all of it back, so
     * entries other than the edited one are kept.
     */
    private ArrayList<Device> devices;
    private DiagDevices diagDevices;

    /**
     * -1 means add mode; otherwise an index into devices, which must be in range for init and the
     * save paths.
     */
    private int positionForEdit = -1;

    /**
     * Serial parts captured when indirect mode is confirmed; every indirect request and the
     * indirect save read these, so editing the text fields later does not change them. The direct
     * save reads the text fields instead.
     */
    private String serial_1 = "";
    private String serial_2 = "";
    private String serial_3 = "";

    /**
     * Set by the model dialog, or from the stored device when editing.
     */
    private int deviceSeries = DeviceSeries.PORTABLE;


    /**
     * Applies the saved language, sets window flags and the thread policy, inflates the layout and
     * hands all further setup to init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Utility.setLanguage(Utility.getLanguage());

        super.onCreate(savedInstanceState);

        // Keeps the screen on, shows the activity over the lock screen and turns the screen on
        // when it starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // permitAll turns off every StrictMode thread check for the main thread, so blocking disk
        // or network calls made there are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_device_configuration);

        init();
    }

    /**
     * Binds the views, loads the stored devices, fills the form for add or edit mode, registers
     * the radio listeners and refreshes Statics.SERVER_IP from Utility.getServerIP().
     */
    private void init() {

        positionForEdit = getIntent().getIntExtra(EXTRA_POSITION, -1);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        rlDeviceModel = (RelativeLayout) findViewById(R.id.rlDeviceModel);
        txtDeviceModel = (CustomTextView) findViewById(R.id.txtDeviceModel);
        editSerialSection1 = (EditText) findViewById(R.id.editSerialSection1);
        editSerialSection2 = (EditText) findViewById(R.id.editSerialSection2);
        editSerialSection3 = (EditText) findViewById(R.id.editSerialSection3);
        txtEdit = (CustomTextView) findViewById(R.id.txtEdit);
        txtSave = (CustomTextView) findViewById(R.id.txtSave);
        rbtnDirect = (RadioButton) findViewById(R.id.rbtnDirect);
        rbtnIndirect = (RadioButton) findViewById(R.id.rbtnIndirect);

        rlLoader = (RelativeLayout) findViewById(R.id.rlLoader);
        progWait = (ProgressView) findViewById(R.id.progWait);

        txtTitleSelectSSID = (CustomTextView) findViewById(R.id.txtTitleSelectSSID);
        rlSSIDName = (RelativeLayout) findViewById(R.id.rlSSIDName);
        txtSSIDName = (CustomTextView) findViewById(R.id.txtSSIDName);
        editSSIDPassword = (EditText) findViewById(R.id.editSSIDPassword);

        rbtnDirect.setTypeface(Utility.getTypeFace());
        rbtnIndirect.setTypeface(Utility.getTypeFace());

        imgBack.setOnClickListener(this);

        rlDeviceModel.setOnClickListener(this);

        txtSave.setOnClickListener(this);
        txtEdit.setOnClickListener(this);

        rlSSIDName.setOnClickListener(this);

        // If the stored JSON parses to null, devices stays empty; otherwise it starts with every
        // stored entry.
        Gson gson = new Gson();
        String json = Utility.getDevices();
        diagDevices = gson.fromJson(json, DiagDevices.class);

        devices = new ArrayList<>();

        if(diagDevices != null) {
            if(diagDevices.getDevices().size() > 0) {
                devices.addAll(diagDevices.getDevices());
            }
        }

        // Add mode starts in direct mode with the SSID controls hidden and emptied.
        if(positionForEdit == -1) {
            rbtnDirect.setChecked(true);
            rbtnIndirect.setChecked(false);

            txtTitleSelectSSID.setVisibility(View.GONE);
            txtSSIDName.setText("");
            editSSIDPassword.setText("");
            rlSSIDName.setVisibility(View.GONE);
            editSSIDPassword.setVisibility(View.GONE);

            txtEdit.setVisibility(View.GONE);
        } else {
            // Edit mode restores the chosen entry's model, device series and serial parts into the
            // form.
            txtDeviceModel.setText(devices.get(positionForEdit).getModel());
            deviceSeries = devices.get(positionForEdit).getDeviceSeries();
            editSerialSection1.setText(devices.get(positionForEdit).getSerial_1());
            editSerialSection2.setText(devices.get(positionForEdit).getSerial_2());
            editSerialSection3.setText(devices.get(positionForEdit).getSerial_3());
            // Puts the cursor at the end of the first serial section.
            editSerialSection1.setSelection(editSerialSection1.getText().toString().length());

            // Only the exact string DIRECT restores direct mode; any other stored method is shown
            // as indirect.
            if(devices.get(positionForEdit).getConnectionMethod().equals("DIRECT")) {
                rbtnDirect.setChecked(true);
                rbtnIndirect.setChecked(false);

                txtTitleSelectSSID.setVisibility(View.GONE);
                txtSSIDName.setText("");
                editSSIDPassword.setText("");
                rlSSIDName.setVisibility(View.GONE);
                editSSIDPassword.setVisibility(View.GONE);

                txtEdit.setVisibility(View.GONE);
            } else {
                rbtnDirect.setChecked(false);
                rbtnIndirect.setChecked(true);

                txtTitleSelectSSID.setVisibility(View.VISIBLE);
                rlSSIDName.setVisibility(View.VISIBLE);
                // The password field is shown only when the stored security is not NONE.
                if(devices.get(positionForEdit).getSsidSecurity().equals(SECURITY_NONE)) {
                    editSSIDPassword.setVisibility(View.GONE);
                } else {
                    editSSIDPassword.setVisibility(View.VISIBLE);
                }
                txtSSIDName.setText(devices.get(positionForEdit).getSsidName());
                editSSIDPassword.setText(devices.get(positionForEdit).getSsidPassword());

                // A stored indirect device opens read-only: txtEdit is shown and the SSID row and
                // password are disabled, and Save then just finishes. txtEdit starts a new
                // configuration.
                txtEdit.setVisibility(View.VISIBLE);

                rlSSIDName.setEnabled(false);
                editSSIDPassword.setEnabled(false);
            }
        }

        // Both listeners are registered after the form is restored, so the setChecked calls above
        // neither open the confirm dialog nor start a socket.
        rbtnDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking direct re-enables Save, hides the SSID controls and closes any socket;
                // unchecking it blocks back until direct is checked again or hideLoader runs.
                if(isChecked) {
                    disableBack = false;

                    rbtnIndirect.setChecked(false);

                    txtSave.setEnabled(true);

                    txtTitleSelectSSID.setVisibility(View.GONE);
                    rlSSIDName.setVisibility(View.GONE);
                    editSSIDPassword.setVisibility(View.GONE);

                    txtEdit.setVisibility(View.GONE);

                    stopSocket();
                } else {
                    disableBack = true;
                }
            }
        });

        // Only a check acts: with a valid serial it asks for confirmation, otherwise it shows a
        // toast and switches back to direct mode.
        rbtnIndirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    if(isValidSerial()) {
                        final Dialog dialog = new Dialog(ActivityDeviceConfiguration.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_turn_on_device);

                        CustomTextView txtYes = (CustomTextView) dialog.findViewById(R.id.txtYes);
                        CustomTextView txtNo = (CustomTextView) dialog.findViewById(R.id.txtNo);

                        dialog.show();

                        txtYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The serials are copied before the socket opens because the
                                // requests read the fields. Save stays disabled until selectRow
                                // re-enables it after an SSID is picked, and the socket is stopped
                                // before it is started so no earlier connection remains.
                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;

                                serial_1 = editSerialSection1.getText().toString().trim();
                                serial_2 = editSerialSection2.getText().toString().trim();
                                serial_3 = editSerialSection3.getText().toString().trim();

                                Utility.hideKeyboard(ActivityDeviceConfiguration.this);

                                rbtnDirect.setChecked(false);

                                txtSave.setEnabled(false);

                                WHICH_REQUEST = SCAN_SSID_REQUEST;
                                stopSocket();
                                startSocket();

                                // Unlocks the SSID controls, which an edit restore may have
                                // disabled, so a new SSID can be chosen.
                                txtEdit.setVisibility(View.GONE);
                                rlSSIDName.setEnabled(true);
                                editSSIDPassword.setEnabled(true);

                                dialog.dismiss();
                            }
                        });

                        txtNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                // Declining also closes any socket and cancels
                                // ConnectToMPAsyncTask through backToDirectMode.
                                backToDirectMode();
                            }
                        });
                    } else {
                        Toast.makeText(Utility.getContext(), getString(R.string.device_configuration_please_enter_serial_number), Toast.LENGTH_LONG).show();
                        backToDirectMode();
                    }
                }
            }
        });

        Statics.SERVER_IP = Utility.getServerIP();
    }

    @Override
    public void onClick(View v) {
        if(v == imgBack) {
            finish();
        } else if(v == txtSave) {
            Utility.hideKeyboard(this);

            // Direct save clears the SSID, password and IP and stores the model and the serial
            // parts read straight from the inputs.
            if(rbtnDirect.isChecked()) {
                if(isValidSerial()) {
                    Device device = new Device();
                    device.setDeviceSeries(deviceSeries);
                    device.setConnectionMethod("DIRECT");
                    device.setSsidName("");
                    device.setSsidPassword("");
                    device.setDeviceIp("");
                    device.setModel(txtDeviceModel.getText().toString().trim());
                    device.setSerial_1(editSerialSection1.getText().toString().trim());
                    device.setSerial_2(editSerialSection2.getText().toString().trim());
                    device.setSerial_3(editSerialSection3.getText().toString().trim());

                    // Add appends and edit replaces at positionForEdit; in both cases the full
                    // list is wrapped in a new DiagDevices and stored as JSON.
                    if(positionForEdit == -1) {
                        devices.add(device);

                        diagDevices = new DiagDevices();
                        diagDevices.setDevices(devices);

                        Gson gson = new Gson();
                        Utility.setDevices(gson.toJson(diagDevices));
                    } else {
                        devices.set(positionForEdit, device);

                        diagDevices = new DiagDevices();
                        diagDevices.setDevices(devices);

                        Gson gson = new Gson();
                        Utility.setDevices(gson.toJson(diagDevices));
                    }

                    // Sets a static flag on ActivityMain before closing.
                    ActivityMain.refreshPageForUpdateDeviceList = true;

                    finish();
                } else {
                    // An invalid serial leaves the screen open with a toast.
                    Toast.makeText(Utility.getContext(), getString(R.string.device_configuration_please_enter_serial_number), Toast.LENGTH_LONG).show();
                    backToDirectMode();
                }
            } else if(rbtnIndirect.isChecked()) {
                // A visible txtEdit means the stored indirect settings were not reopened, so Save
                // closes without sending anything.
                if(txtEdit.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    // Examples: with the field shown, "" gives the enter-password toast, "abc"
                    // gives the minimum-length toast and "abcdef" sends SETWIFI; with it hidden,
                    // no check runs.
                    if(editSSIDPassword.getVisibility() == View.VISIBLE) {
                        if(editSSIDPassword.getText().toString().trim().length() == 0) {
                            Toast.makeText(Utility.getContext(), getString(R.string.device_configuration_please_enter_ssid_password), Toast.LENGTH_LONG).show();
                        } else if(editSSIDPassword.getText().toString().trim().length() < MIN_PASSWORD_LENGTH) {
                            Toast.makeText(Utility.getContext(), getString(R.string.device_configuration_please_enter_ssid_password_min_6), Toast.LENGTH_LONG).show();
                        } else {
                            setWiFiRequest();
                        }
                    } else {
                        setWiFiRequest();
                    }
                }
            }
        } else if(v == rlDeviceModel) {
            // Model picker: each of the eight rows writes its model name to txtDeviceModel, sets
            // deviceSeries and closes the dialog.
            final Dialog dialog = new Dialog(ActivityDeviceConfiguration.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_settings_model);

            dialog.show();

            CustomTextView txtTitle = (CustomTextView) dialog.findViewById(R.id.txtTitle);

            CustomTextView txtModel1 = (CustomTextView) dialog.findViewById(R.id.txtModel1);
            CustomTextView txtModel2 = (CustomTextView) dialog.findViewById(R.id.txtModel2);
            CustomTextView txtModel3 = (CustomTextView) dialog.findViewById(R.id.txtModel3);
            CustomTextView txtModel4 = (CustomTextView) dialog.findViewById(R.id.txtModel4);
            CustomTextView txtModel5 = (CustomTextView) dialog.findViewById(R.id.txtModel5);
            CustomTextView txtModel6 = (CustomTextView) dialog.findViewById(R.id.txtModel6);
            CustomTextView txtModel7 = (CustomTextView) dialog.findViewById(R.id.txtModel7);
            CustomTextView txtModel8 = (CustomTextView) dialog.findViewById(R.id.txtModel8);

            // Rows 1 to 6 set PORTABLE; rows 7 and 8 set INDUSTRIAL.
            txtModel1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_mp9011));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_mp9407));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_mp9411));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_gdiag6));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_gdiag7));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_gdiag8));
                    deviceSeries = DeviceSeries.PORTABLE;
                    dialog.dismiss();
                }
            });

            txtModel7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_md9010));
                    deviceSeries = DeviceSeries.INDUSTRIAL;
                    dialog.dismiss();
                }
            });

            txtModel8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    txtDeviceModel.setText(getString(R.string.settings_app_dialog_model_md9410));
                    deviceSeries = DeviceSeries.INDUSTRIAL;
                    dialog.dismiss();
                }
            });
        } else if(v == rlSSIDName) {
            // Tapping the SSID row reconnects and runs a fresh scan.
            WHICH_REQUEST = SCAN_SSID_REQUEST;
            stopSocket();
            startSocket();
        } else if(v == txtEdit) {
            // Unchecking and then checking again makes rbtnIndirect's listener fire even when it
            // was already checked, because CompoundButton notifies only on a change of state; this
            // reopens the confirm dialog.
            rbtnIndirect.setChecked(false);
            rbtnIndirect.setChecked(true);

            // The SSID controls stay hidden until a new scan returns a list.
            txtTitleSelectSSID.setVisibility(View.GONE);
            rlSSIDName.setVisibility(View.GONE);
            editSSIDPassword.setVisibility(View.GONE);
        }
    }

    /**
     * Shared fallback for declines, rejections, an empty scan, a cancelled SSID dialog and
     * exhausted retries: restores direct mode, re-enables Save, closes the socket and cancels
     * ConnectToMPAsyncTask.
     */
    private void backToDirectMode() {
        rbtnDirect.setChecked(true);
        rbtnIndirect.setChecked(false);

        txtSave.setEnabled(true);

        txtTitleSelectSSID.setVisibility(View.GONE);
        rlSSIDName.setVisibility(View.GONE);
        editSSIDPassword.setVisibility(View.GONE);

        stopSocket();

        if(connectToMPAsyncTask != null) {
            connectToMPAsyncTask.cancel(true);
        }
    }

    /**
     * Sends SCANNEARSSID for the captured serial; an ACCEPT reply leads to the GETNEARSSID step.
     */
    private void scanNearSSIDRequest() {
        WHICH_REQUEST = SCAN_SSID_REQUEST;

        Request request = new Request();

        request.Command.ctype = "CMD";
        request.Command.cstype = "SCANNEARSSID";
        // Utility builds the full serial from the three captured parts.
        request.Command.serial = Utility.getCompleteSerialInDeviceConfiguration(serial_1, serial_2, serial_3);

        sendRequest(request);
    }

    /**
     * Sends GETNEARSSID; the reply fills the SSID selection dialog.
     */
    private void getNearSSIDRequest() {
        WHICH_REQUEST = GET_NEAR_SSID_REQUEST;

        Request request = new Request();

        request.Command.ctype = "CMD";
        request.Command.cstype = "GETNEARSSID";
        request.Command.serial = Utility.getCompleteSerialInDeviceConfiguration(serial_1, serial_2, serial_3);

        sendRequest(request);
    }

    /**
     * Sends SETWIFI with the chosen SSID and either the trimmed password or NONE; an OK reply
     * leads to the GETSTATUS step.
     */
    private void setWiFiRequest() {
        WHICH_REQUEST = SET_WIFI_REQUEST;

        Request request = new Request();

        request.Command.ctype = "CMD";
        request.Command.cstype = "SETWIFI";
        request.Command.serial = Utility.getCompleteSerialInDeviceConfiguration(serial_1, serial_2, serial_3);
        request.Command.SSID_Name = txtSSIDName.getText().toString();

        if(editSSIDPassword.getVisibility() == View.VISIBLE) {
            request.Command.PASSWORD = editSSIDPassword.getText().toString().trim();
        } else {
            request.Command.PASSWORD = SECURITY_NONE;
        }

        sendRequest(request);
    }

    /**
     * Sends GETSTATUS with no serial field set; the reply carries the IP that is stored with the
     * device.
     */
    private void getStatusRequest() {
        WHICH_REQUEST = GET_STATUS_REQUEST;

        Request request = new Request();

        request.Command.ctype = "CMD";
        request.Command.cstype = "GETSTATUS";

        sendRequest(request);
    }

    /**
     * Every request goes through here: the loader is posted to the UI thread, then the request is
     * serialized as pretty-printed JSON and sent only if a socket exists. The loader is hidden
     * again when a message arrives or on JUST_CONNECT.
     */
    private void sendRequest(Request request) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoader();
            }
        });

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonString = gson.toJson(request);

        if (tcpSocket != null) {
            tcpSocket.sendMessage(jsonString);
        }
    }

    private void showLoader() {
        rlLoader.setVisibility(View.VISIBLE);
        progWait.setVisibility(View.VISIBLE);
        disableBack = true;
        txtSave.setEnabled(false);
    }

    private void hideLoader() {
        rlLoader.setVisibility(View.GONE);
        progWait.setVisibility(View.GONE);
        disableBack = false;
        txtSave.setEnabled(true);
    }

    /**
     * Called with the SSID picked in the selection dialog. Setting JUST_CONNECT first means a
     * reconnect only hides the loader instead of resending a command, and setting isSSIDSelected
     * before dismiss stops the dismiss listener from returning to direct mode.
     */
    public void selectRow(NearSSID ssid) {
        WHICH_REQUEST = JUST_CONNECT;

        selectedNearSSID = ssid;

        isSSIDSelected = true;
        dialogNearSSID.dismiss();

        txtSSIDName.setText(ssid.SSID_Name);
        txtTitleSelectSSID.setVisibility(View.VISIBLE);
        rlSSIDName.setVisibility(View.VISIBLE);

        editSSIDPassword.setText("");
        // An open network hides the password field, so Save skips the password checks and sends
        // NONE.
        if(selectedNearSSID.Security.equals(SECURITY_NONE)) {
            editSSIDPassword.setVisibility(View.GONE);
        } else {
            editSSIDPassword.setVisibility(View.VISIBLE);
        }

        txtSave.setEnabled(true);
    }

    /**
     * Sends EXITUDIAG with the captured serial.
     */
    private void exitRequest() {
        Request request = new Request();

        request.Command.cstype = "EXITUDIAG";
        request.Command.ctype = "CMD";
        request.Command.serial = Utility.getCompleteSerialInDeviceConfiguration(serial_1, serial_2, serial_3);

        sendRequest(request);
    }

    /**
     * Runs Utility.connectToMPInDeviceConfiguration with the captured serial parts on a background
     * thread; the ERROR handler starts a new one each time it schedules a retry.
     */
    private class ConnectToMPAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            Utility.connectToMPInDeviceConfiguration(serial_1, serial_2, serial_3);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds a TCPSocket with a status callback and a message callback and runs it on the task's
     * background thread. The field is assigned before run so that stopSocket and sendRequest on
     * other threads can reach this socket.
     */
    private class ConnectTask extends AsyncTask<String, String, TCPSocket> {
        @Override
        protected TCPSocket doInBackground(String... message) {

            tcpSocket = new TCPSocket(new TCPSocket.OnStatusChanged() {
                @Override
                public void statusChanged(int status) {
                    // 0 = waiting, 1 = connected, 2 = disconnected, 3 = error
                    if(status == TCPStatus.WAITING) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS WAITING");
                            }
                        });
                    } else if(status == TCPStatus.CONNECTED) {
                        // Each connect sends whichever command WHICH_REQUEST selects, and any
                        // unknown value falls back to a scan.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS CONNECTED");

                                switch (WHICH_REQUEST) {
                                    case SCAN_SSID_REQUEST:
                                        scanNearSSIDRequest();
                                        break;
                                    case GET_NEAR_SSID_REQUEST:
                                        getNearSSIDRequest();
                                        break;
                                    case SET_WIFI_REQUEST:
                                        setWiFiRequest();
                                        break;
                                    case GET_STATUS_REQUEST:
                                        getStatusRequest();
                                        break;
                                    // JUST_CONNECT sends nothing and only clears the loader.
                                    case JUST_CONNECT:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoader();
                                            }
                                        });

                                        break;
                                    default:
                                        scanNearSSIDRequest();
                                        break;
                                }

                                // A successful connect restores the full retry budget.
                                RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR = 0;
                            }
                        });
                    } else if(status == TCPStatus.DISCONNECTED) {
                        // A disconnect reconnects at once, with no counter and no delay, keeping
                        // the loader shown in the meantime.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("STATUS DISCONNECTED");

                                showLoader();

                                stopSocket();
                                startSocket();
                            }
                        });
                    } else if(status == TCPStatus.ERROR) {
                        // Errors are handled only in indirect mode. The socket is stopped here on
                        // the callback's thread, and the rest runs on the UI thread.
                        if(rbtnIndirect.isChecked()) {
                            stopSocket();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // No retry once the activity is destroyed or while Wi-Fi is
                                    // being restarted.
                                    if(!SOCKET_CONNECTION_CLOSED) {
                                        if(!IS_RESTARTING_WIFI) {
                                            if(connectToMPAsyncTask != null) {
                                                connectToMPAsyncTask.cancel(true);
                                            }

                                            // Any earlier ConnectToMPAsyncTask is cancelled before
                                            // a new one starts, so each error leaves at most one
                                            // of them running.
                                            connectToMPAsyncTask = new ConnectToMPAsyncTask();
                                            connectToMPAsyncTask.execute();

                                            Logger.i("STATUS ERROR");

                                            showLoader();

                                            // Each error creates a new Handler and schedules one
                                            // retry after 10000 ms.
                                            handler = new Handler();

                                            runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Before each retry the server IP is read again, so
                                                    // a changed address is used on the next attempt.
                                                    if(RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR < MAX_RETRY) {
                                                        Statics.SERVER_IP = Utility.getServerIP();

                                                        stopSocket();
                                                        startSocket();

                                                        RETRY_COUNTER_FOR_CONNECT_TO_SOCKET_WHEN_ERROR++;
                                                    } else {
                                                        Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                        hideLoader();
                                                        backToDirectMode();
                                                    }
                                                }
                                            };

                                            handler.postDelayed(runnable, RETRY_TIME_INTERVAL);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }, new TCPSocket.OnMessageReceived() {

                @Override
                public void messageReceived(String message) {

                    // Passes the raw message to onProgressUpdate before it is parsed.
                    publishProgress(message);

                    try {
                        Response response;
                        // One message can hold several JSON objects separated by CRLF, with any
                        // whitespace around it; each piece is parsed on its own. Example:
                        // "{a}\r\n{b}\r\n" gives two pieces, since split drops the trailing empty
                        // string.
                        String[] message_pieces = message.split("\\s*\\Q" + "\r\n" + "\\E\\s*");

                        try {
                            // The loader is cleared for any message, before its content is
                            // checked.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoader();
                                }
                            });

                            if(dialogWaitProg != null) {
                                if(dialogWaitProg.isShowing()) {
                                    dialogWaitProg.dismiss();
                                }
                            }

                            // If a piece fails to parse or a field it needs is missing, the
                            // exception goes to the inner catch, which logs it and drops the rest
                            // of that message.
                            for (int j = 0; j < message_pieces.length; j++) {
                                Gson gson = new Gson();
                                Logger.i("SERVER MESSAGE: " + message_pieces[j]);
                                response = gson.fromJson(message_pieces[j], Response.class);
                                CTYPE = response.Command.ctype;
                                CSTYPE = response.Command.cstype;

                                // Only CMD responses are handled; their cstype names the command
                                // being answered.
                                if (CTYPE.equals("CMD")) {
                                    if (CSTYPE.equals("SCANNEARSSID")) {
                                        // Entries with a null dtype are skipped in every branch.
                                        for (int i = 0; i < response.Data.length; i++) {
                                            if (response.Data[i].dtype != null) {
                                                if (response.Data[i].dstype.equals("ACCEPT")) {
                                                    // ACCEPT pauses the calling thread for one second,
                                                    // then on the UI thread calls Utility.turnOffWifi
                                                    // and schedules the reconnect that will send
                                                    // GETNEARSSID.
                                                    Thread.sleep(1000);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showLoader();

                                                            WHICH_REQUEST = GET_NEAR_SSID_REQUEST;

                                                            Utility.turnOffWifi();

                                                            turnOnWifiAfterDelay();
                                                        }
                                                    });
                                                } else if (response.Data[i].dstype.equals("REJECT")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                            backToDirectMode();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("GETNEARSSID")) {
                                        // Resets the next step to a scan before reading the list,
                                        // so a later reconnect starts over unless selectRow sets
                                        // JUST_CONNECT.
                                        WHICH_REQUEST = SCAN_SSID_REQUEST;

                                        for (int i = 0; i < response.Data.length; i++) {
                                            if (response.Data[i].dtype != null) {
                                                // dname decides each entry: No find SSID or REJECT
                                                // shows a toast and returns to direct mode, and OK
                                                // adds the entry to the SSID list.
                                                if (response.Data[i].dname.equals("No find SSID")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(Utility.getContext(), getString(R.string.device_configuration_no_find_ssid), Toast.LENGTH_LONG).show();
                                                            backToDirectMode();
                                                        }
                                                    });
                                                } else if (response.Data[i].dname.equals("REJECT")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                            backToDirectMode();
                                                        }
                                                    });
                                                } else if (response.Data[i].dname.equals("OK")) {
                                                    // The list is recreated only when the first entry is
                                                    // OK; otherwise OK entries are added to the list
                                                    // left from before.
                                                    if (i == 0) {
                                                        nearSSIDArrayList = new ArrayList<>();
                                                    }

                                                    NearSSID nearSSID = new NearSSID();
                                                    nearSSID.SSID_Name = response.Data[i].SSID_Name;
                                                    nearSSID.Security = response.Data[i].Security;
                                                    nearSSID.signal_strength = response.Data[i].signal_strength;
                                                    nearSSID.MAC = response.Data[i].MAC;
                                                    nearSSIDArrayList.add(nearSSID);

                                                    // The dialog is built once i reaches the
                                                    // second-to-last index; for example, with four
                                                    // entries it opens after the third one (i = 2) is
                                                    // added.
                                                    if (i == response.Data.length - 2) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                isSSIDSelected = false;

                                                                dialogNearSSID = new Dialog(ActivityDeviceConfiguration.this);
                                                                dialogNearSSID.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                dialogNearSSID.setContentView(R.layout.dialog_near_ssid);
                                                                // Back can close the dialog but an outside touch
                                                                // cannot; either way closing without a pick goes
                                                                // through the dismiss listener.
                                                                dialogNearSSID.setCancelable(true);
                                                                dialogNearSSID.setCanceledOnTouchOutside(false);
                                                                dialogNearSSID.show();

                                                                ListView lv = (ListView) dialogNearSSID.findViewById(R.id.lv);

                                                                adapterNearSSID = new AdapterNearSSID(ActivityDeviceConfiguration.this, nearSSIDArrayList);
                                                                lv.setAdapter(adapterNearSSID);

                                                                // Dismissing without a pick returns to direct mode;
                                                                // selectRow sets isSSIDSelected first, so a pick
                                                                // keeps indirect mode.
                                                                dialogNearSSID.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                                        if (!isSSIDSelected) {
                                                                            backToDirectMode();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("SETWIFI")) {
                                        // OK pauses for one second, then calls Utility.turnOffWifi
                                        // and schedules the reconnect that sends GETSTATUS; FAIL
                                        // only shows a toast and leaves indirect mode on, with the
                                        // loader already hidden.
                                        for (int i = 0; i < response.Data.length; i++) {
                                            if (response.Data[i].dtype != null) {
                                                if (response.Data[i].dname.equals("OK")) {
                                                    Thread.sleep(1000);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showLoader();

                                                            WHICH_REQUEST = GET_STATUS_REQUEST;

                                                            Utility.turnOffWifi();

                                                            turnOnWifiAfterDelay();
                                                        }
                                                    });
                                                } else if (response.Data[i].dname.equals("FAIL")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(Utility.getContext(), getString(R.string.init_connection_rejected), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } else if (CSTYPE.equals("GETSTATUS")) {
                                        // For each entry with a non-null dtype, stores the device
                                        // as INDIRECT with the IP from that entry and closes the
                                        // screen.
                                        for (int i = 0; i < response.Data.length; i++) {
                                            if (response.Data[i].dtype != null) {
                                                WHICH_REQUEST = SCAN_SSID_REQUEST;

                                                Device device = new Device();
                                                device.setDeviceSeries(deviceSeries);
                                                device.setConnectionMethod("INDIRECT");
                                                device.setSsidName(txtSSIDName.getText().toString());
                                                device.setSsidPassword(editSSIDPassword.getText().toString().trim());
                                                // A visible password field means a secured SSID was
                                                // picked in this session, so its Security is stored;
                                                // otherwise NONE.
                                                if(editSSIDPassword.getVisibility() == View.VISIBLE) {
                                                    device.setSsidSecurity(selectedNearSSID.Security);
                                                } else {
                                                    device.setSsidSecurity(SECURITY_NONE);
                                                }
                                                device.setDeviceIp(response.Data[i].IP);
                                                device.setModel(txtDeviceModel.getText().toString().trim());
                                                device.setSerial_1(serial_1);
                                                device.setSerial_2(serial_2);
                                                device.setSerial_3(serial_3);

                                                // Add or replace works as in the direct save, except
                                                // that the serial parts come from the captured
                                                // fields.
                                                if(positionForEdit == -1) {
                                                    devices.add(device);

                                                    diagDevices = new DiagDevices();
                                                    diagDevices.setDevices(devices);

                                                    Utility.setDevices(gson.toJson(diagDevices));
                                                } else {
                                                    devices.set(positionForEdit, device);

                                                    diagDevices = new DiagDevices();
                                                    diagDevices.setDevices(devices);

                                                    Utility.setDevices(gson.toJson(diagDevices));
                                                }

                                                ActivityMain.refreshPageForUpdateDeviceList = true;

                                                finish();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The inner catch also covers the one-second sleeps and the dialog
                            // dismiss, logging the error instead of passing it on.
                            Logger.i("Error: " + e.toString());
                        }
                    } catch (Exception e) {
                        Logger.i("Error: " + e.toString());
                    }
                }
            });

            // Runs the socket on this background thread after both callbacks are in place.
            tcpSocket.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Each start creates a new ConnectTask and keeps it so stopSocket can cancel it later.
     */
    private void startSocket() {
        connectTask = (ConnectTask) new ConnectTask().execute("");
    }

    /**
     * Stops the current socket client and cancels the current ConnectTask, interrupting its
     * thread; each part is skipped while its field is null.
     */
    private void stopSocket() {
        if (tcpSocket != null) {
            tcpSocket.stopClient();
        }

        if (connectTask != null) {
            connectTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Marks the screen closed before stopping the socket so ERROR callbacks fired during shutdown
     * schedule no retries.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        SOCKET_CONNECTION_CLOSED = true;

        stopSocket();
        if(connectToMPAsyncTask != null) {
            connectToMPAsyncTask.cancel(true);
        }
        // Drops a pending reconnect or Wi-Fi restart, so neither opens a socket for this closed
        // screen.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The back key is ignored while disableBack is set, as it is while the loader is shown.
     */
    @Override
    public void onBackPressed() {
        if(!disableBack) {
            super.onBackPressed();
        }
    }

    /**
     * Example: "1234567", "123456" and "123" pass; a first section of "123456" fails because it
     * needs at least 7 trimmed characters.
     */
    private boolean isValidSerial() {
        return !(
                editSerialSection1.getText().toString().trim().length() < 7
                        || editSerialSection2.getText().toString().trim().length() < 6
                        || editSerialSection3.getText().toString().trim().length() < 3
        );
    }

    /**
     * Sets IS_RESTARTING_WIFI so errors in the next 10000 ms start no retries, then clears it and
     * reconnects; the reconnect sends whatever WHICH_REQUEST the caller set.
     */
    private void turnOnWifiAfterDelay() {
        IS_RESTARTING_WIFI = true;
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IS_RESTARTING_WIFI = false;
                stopSocket();
                startSocket();
            }
        }, DELAY_FOR_TURN_ON_WIFI);
    }
}
