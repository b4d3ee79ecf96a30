/*
 * Global mutable settings shared across the app: server address and port, request code, storage
 * paths, row-kind keys, the default language and relative paths of the about and help text files.
 */
package com.lanberix.udiag.general;

import android.os.Environment;

import com.lanberix.udiag.general.models.ImageName;

import java.util.ArrayList;

public class Statics {
    /**
     * Left null until something assigns it; only the port has a default.
     */
    public static String SERVER_IP;
    public static int SERVER_PORT = 5000;
    public static final String TAG = "UDiag";

    public static int REQUEST_CODE_WRITE_STORAGE_PERMISSION = 1000;
    public static ArrayList<ImageName> imageNameArrayList;

    public static String SCREENSHOTS_PATH = "/UDiag/Screenshots";
    public static String LOGS_PATH = "/UDiag/Logs";
    /**
     * Computed once when the class loads from the external storage root plus the relative path, so
     * later changes to SCREENSHOTS_PATH or LOGS_PATH do not update these full paths.
     */
    public static String SAVED_IMAGES_PATH = Environment.getExternalStorageDirectory().toString() + SCREENSHOTS_PATH;
    public static String SAVED_LOGS_PATH = Environment.getExternalStorageDirectory().toString() + LOGS_PATH;

    public static String COMPANY = "COMPANY";
    public static String CAR = "CAR";
    public static String PROFILE = "PROFILE";
    public static String PROFILE_HEADER = "PROFILE_HEADER";
    public static String USER = "U:";
    public static String Hardware = "H:";

    /**
     * Default language code, the same text as LanguageType.FA.
     */
    public static String LANGUAGE = "fa";

    //region About
    public static String ABOUT_FA = "about/about_fa.txt";
    /**
     * One about file per language, chosen by the fa or en suffix.
     */
    public static String ABOUT_EN = "about/about_en.txt";
    //endregion

    //region Help
    public static String HELP_01_FA = "help/help_01_fa.txt";
    /**
     * Six help pages per language, numbered 01 to 06, with matching Farsi and English files.
     */
    public static String HELP_02_FA = "help/help_02_fa.txt";
    public static String HELP_03_FA = "help/help_03_fa.txt";
    public static String HELP_04_FA = "help/help_04_fa.txt";
    public static String HELP_05_FA = "help/help_05_fa.txt";
    public static String HELP_06_FA = "help/help_06_fa.txt";

    public static String HELP_01_EN = "help/help_01_en.txt";
    public static String HELP_02_EN = "help/help_02_en.txt";
    public static String HELP_03_EN = "help/help_03_en.txt";
    public static String HELP_04_EN = "help/help_04_en.txt";
    public static String HELP_05_EN = "help/help_05_en.txt";
    public static String HELP_06_EN = "help/help_06_en.txt";
    //endregion
}
