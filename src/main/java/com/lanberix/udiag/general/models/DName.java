package com.lanberix.udiag.general.models;

/**
 * String constants used as a request's dname; FragmentSelectRow sends ENTER when a row is picked
 * and ESC to go back.
 */
public class DName {
    public static final String OK = "OK";
    public static final String REJECT = "REJECT";
    public static final String GETNUMBER = "GETNUMBER";
    public static final String GETSTRING = "GETSTRING";
    public static final String GETDATE = "GETDATE";
    public static final String GETTIME = "GETTIME";
    public static final String GETCODE = "GETCODE";
    public static final String ESC = "ESC";
    public static final String ENTER = "ENTER";
    public static final String ASKQUESTION = "ASKQUESTION";
    public static final String UPKEY = "UPKEY";
    public static final String DOWNKEY = "DOWNKEY";
    public static final String ACCEPT = "ACCEPT";
    /**
     * END_DOWNLOAD and NO_FIND_SSID hold spaced or mixed-case text, unlike the other constants, so
     * matching needs that exact spelling.
     */
    public static final String END_DOWNLOAD = "END DOWNLOAD";
    public static final String FAIL = "FAIL";
    public static final String NO_FIND_SSID = "No find SSID";
}
