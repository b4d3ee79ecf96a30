package com.lanberix.udiag.general.models;

/**
 * Device model codes as strings, each equal to its constant name.
 */
public class DeviceModel {
    public static final String MP8311 = "MP8311";
    public static final String MP9407 = "MP9407";
    public static final String MP9411 = "MP9411";
    public static final String MP9011 = "MP9011";
}
