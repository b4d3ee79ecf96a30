/*
 * String constants for command subtypes; each value is spelled exactly like its constant name, so
 * matching compares that text with equals.
 */
package com.lanberix.udiag.general.models;

public class CSType {
    public static final String PARAMSHOW = "PARAMSHOW";
    public static final String IDENSHOW = "IDENSHOW";
    public static final String FAULTSHOW = "FAULTSHOW";
    public static final String CONFIGSHOW = "CONFIGSHOW";
    public static final String CONFIGEVENT = "CONFIGEVENT";
    public static final String MFOLSHOW = "MFOLSHOW";
    public static final String ACCEPT = "ACCEPT";
    public static final String MESSAGESHOW = "MESSAGESHOW";
    public static final String INIT = "INIT";
    public static final String GETNEARSSID = "GETNEARSSID";
    public static final String SCANNEARSSID = "SCANNEARSSID";
    public static final String EXITUDIAG = "EXITUDIAG";
    public static final String SETWIFI= "SETWIFI";
    public static final String GETSTATUS= "GETSTATUS";
}
