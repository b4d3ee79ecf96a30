/*
 * Static helpers shared by the app, nearly all reading through one Context that setContext stores,
 * so setContext must run before them. Settings (language, communication mode) and the saved
 * profiles' JSON live in two private SharedPreferences files, written with synchronous commit. The
 * Wi-Fi helpers turn a Device profile, or three serial parts, into a network configuration and
 * join it, while getServerIP reads back the DHCP gateway. Other helpers write log lines and PNG
 * screenshots under Statics paths, read asset text, hash with MD5, normalise digits and build
 * asset image names.
 */
package com.lanberix.udiag.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanberix.udiag.general.models.ComMode;
import com.lanberix.udiag.general.models.ConnectionMethod;
import com.lanberix.udiag.general.models.Device;
import com.lanberix.udiag.general.models.FontName;
import com.lanberix.udiag.general.models.ImageName;
import com.lanberix.udiag.general.models.LanguageType;
import com.lanberix.udiag.general.models.SharedPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
    /**
     * Logger's switch: every Logger level stays silent while this is false.
     */
    public static boolean isDebugMode = false;

    /**
     * Set by setContext; until then, any helper that touches resources, assets, preferences or the
     * Wi-Fi service throws a NullPointerException.
     */
    private static Context context;
    private static Handler uiHandler;

    /**
     * The security value meaning an open network; connectToNetwork treats null the same way.
     */
    private static String SECURITY_NONE = "NONE";
    /**
     * Cycled through by getBackgroundColorForHeader in this order.
     */
    private static String[] HEADER_COLORS = {"#1565C0", "#2E7D32", "#6A1B9A", "#C62828", "#00838F"};

    public static void setContext(Context _context) {
        context = _context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Each call replaces the Handler with a new one on the given Looper.
     */
    public static void setUiHandler(Looper looper) {
        uiHandler = new Handler(looper);
    }

    //region UI
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float convertDpToPixel(float dp) {
        // For example, 8 dp at density 1.5 gives 12 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The font of the current language, read from assets/fonts/ by its FontName.
     */
    public static Typeface getTypeFace() {
        // Every language other than LanguageType.FA gets the English font; the Typeface is read
        // from assets again on each call.
        String fontName = getLanguage().equals(LanguageType.FA) ? FontName.FA_REGULAR : FontName.EN_REGULAR;
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
    }

    /**
     * A colour in the "#RRGGBB" form that Color.parseColor takes, one after another by position.
     */
    public static String getBackgroundColorForHeader(int position) {
        // The index wraps with modulo, so with five colours position 7 gives index 2. Position
        // must not be negative: Java's % keeps the sign, so -1 would give index -1 and throw.
        return HEADER_COLORS[position % HEADER_COLORS.length];
    }
    //endregion

    //region Settings
    private static SharedPreferences getSettings() {
        // Language and communication mode share this file; profiles are kept in a separate one.
        return context.getSharedPreferences(SharedPrefs.SETTINGS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getLanguage() {
        // Falls back to Statics.LANGUAGE when no language has been stored.
        return getSettings().getString(SharedPrefs.LANGUAGE, Statics.LANGUAGE);
    }

    /**
     * Keeps the language and applies its locale, so that screens built afterwards use its strings.
     */
    public static void setLanguage(String language) {
        // commit writes synchronously, so getLanguage and getTypeFace already see the new value
        // once this method returns.
        getSettings().edit().putString(SharedPrefs.LANGUAGE, language).commit();
        Locale locale = new Locale(language);
        // Changes the JVM default locale, which also affects SimpleDateFormat and other
        // locale-dependent formatting elsewhere in the app.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // Only resources loaded after this call use the new locale; screens already built keep
        // their old strings until they are recreated.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getComMode() {
        // Falls back to ComMode.WIFI when no mode has been stored.
        return getSettings().getString(SharedPrefs.COM_MODE, ComMode.WIFI);
    }

    public static void setComMode(String comMode) {
        getSettings().edit().putString(SharedPrefs.COM_MODE, comMode).commit();
    }

    /**
     * The profiles as DiagDevices' JSON, or null when none were saved.
     */
    public static String getDevices() {
        return context.getSharedPreferences(SharedPrefs.DEVICES_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString(SharedPrefs.DEVICES, null);
    }

    public static void setDevices(String json) {
        context.getSharedPreferences(SharedPrefs.DEVICES_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(SharedPrefs.DEVICES, json).commit();
    }
    //endregion

    //region Wi-Fi
    private static WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The Wi-Fi's DHCP gateway: on a direct link the device itself is the access point.
     */
    public static String getServerIP() {
        // The gateway int holds the address lowest byte first, and formatIpAddress writes it in
        // dotted form, e.g. 0x0101A8C0 gives 192.168.1.1.
        return Formatter.formatIpAddress(getWifiManager().getDhcpInfo().gateway);
    }

    /**
     * Joins the profile's network: the device's own access point, named by its serial, for
     * DIRECT, and the profile's network for INDIRECT.
     */
    public static void connectToMP(Context context, Device device) {
        // connectionMethod must not be null; any value other than DIRECT is handled as an INDIRECT
        // profile.
        if (device.getConnectionMethod().equals(ConnectionMethod.DIRECT)) {
            // The SSID is the three serial parts joined, with an empty password, on an open
            // network.
            connectToNetwork(getCompleteSerial(device), "", SECURITY_NONE);
        } else {
            connectToNetwork(device.getSsidName(), device.getSsidPassword(), device.getSsidSecurity());
        }
    }

    public static void connectToMPInDeviceConfiguration(String serial_1, String serial_2, String serial_3) {
        connectToNetwork(getCompleteSerialInDeviceConfiguration(serial_1, serial_2, serial_3), "", SECURITY_NONE);
    }

    private static void connectToNetwork(String ssid, String password, String security) {
        WifiManager wifiManager = getWifiManager();
        // Wi-Fi is switched on first, since a network can only be added and enabled while it is
        // on.
        wifiManager.setWifiEnabled(true);

        WifiConfiguration configuration = new WifiConfiguration();
        // Plain-text SSIDs and keys go in double quotes, e.g. serials "1234567", "123456", "123"
        // become "\"1234567123456123\"".
        configuration.SSID = "\"" + ssid + "\"";
        // For an open network the password is never used.
        if (security == null || security.equals(SECURITY_NONE)) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(configuration);
        // Disconnecting first, then enableNetwork with disableOthers set to true, makes the new
        // network the only candidate when reconnect runs.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    public static void turnOffWifi() {
        getWifiManager().setWifiEnabled(false);
    }
    //endregion

    //region Serial
    public static String getCompleteSerial(Device device) {
        return getCompleteSerialInDeviceConfiguration(device.getSerial_1(), device.getSerial_2(), device.getSerial_3());
    }

    public static String getCompleteSerialInDeviceConfiguration(String serial_1, String serial_2, String serial_3) {
        // Joins the parts with no separator; a null part becomes the text "null".
        return serial_1 + serial_2 + serial_3;
    }
    //endregion

    //region Files
    private static File getFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            // Creates the folder together with any missing parent folders on first use.
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Appends one line, prefix then text, to the session's log file.
     */
    public static void appendLog(String fileName, String text, String prefix) {
        try {
            // The second argument opens the file in append mode, so each call adds one line at the
            // end instead of overwriting it. Failures are only logged.
            FileWriter writer = new FileWriter(new File(getFolder(Statics.SAVED_LOGS_PATH), fileName + ".txt"), true);
            writer.append(prefix).append(text).append("\n");
            writer.close();
        } catch (IOException e) {
            Logger.e("Error in append log " + e.getMessage());
        }
    }

    /**
     * Saves a PNG of the view, named by date and time.
     */
    public static void takeScreenshot(Activity activity, View view) {
        // The default locale may be one set by setLanguage whose digits are not ASCII, so the
        // formatted name goes through convertToEnglishDigits to keep file names in 0-9.
        String name = convertToEnglishDigits(new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(new File(getFolder(Statics.SAVED_IMAGES_PATH), name + ".png"));
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Logger.e("Error in take screenshot " + e.getMessage());
        }
    }

    public static String readTextFileFromAssets(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path), "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line is rejoined with "\n", so CRLF endings become LF and the result always
            // ends with a newline unless the file is empty. I/O errors reach the caller.
            text.append(line).append("\n");
        }
        reader.close();
        return text.toString();
    }
    //endregion

    //region Text
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 makes BigInteger read the digest as positive, and %032x pads with leading
            // zeros, so the result is always 32 lower-case hex digits. On failure an empty string
            // is returned.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            return "";
        }
    }

    /**
     * Turns Persian and Arabic-Indic digits into 0-9.
     */
    public static String convertToEnglishDigits(String s) {
        StringBuilder result = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + c - '\u06F0');
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + c - '\u0660');
            }
            result.append(c);
        }
        return result.toString();
    }
    //endregion

    //region Images
    /**
     * The file name under assets/images/, without ".png": the type, then the name's English form
     * (a Farsi name is mapped through Statics.imageNameArrayList), lower case.
     */
    public static String getImageName(String name, String type) {
        // When the list is null, no mapping happens and name is used as given.
        if (Statics.imageNameArrayList != null) {
            for (ImageName imageName : Statics.imageNameArrayList) {
                // English names match ignoring case and Farsi names match exactly; the loop does
                // not stop at the first match, so if several entries match, the last one wins.
                if (name.equalsIgnoreCase(imageName.getEnName()) || name.equals(imageName.getFaName())) {
                    name = imageName.getEnName();
                }
            }
        }
        // For example, type "Icon" and name "Air Pump" give "icon_air pump", which becomes
        // "icon_air_pump"; trim only removes outer spaces, and inner ones become underscores.
        return (type + "_" + name).toLowerCase(Locale.ENGLISH).trim().replace(' ', '_');
    }

    public static String getDefaultImageName(String type) {
        // No trimming or space replacement here, unlike getImageName.
        return (type + "_default").toLowerCase(Locale.ENGLISH);
    }
    //endregion
}
