package com.lanberix.udiag.general.models;

/**
 * Two display type names kept as strings.
 */
public class DType {
    public static final String MFOL = "MFOL";
    public static final String MSGINPUT = "MSGINPUT";
}
