package com.lanberix.udiag.general.models;

/**
 * Integer codes for device series: portable is 1, industrial is 2.
 */
public class DeviceSeries {
    public static final int PORTABLE = 1;
    public static final int INDUSTRIAL = 2;
}
