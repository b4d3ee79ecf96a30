package com.lanberix.udiag.general.models;

/**
 * Font names for regular English and Farsi text.
 */
public class FontName {
    public static final String EN_REGULAR = "RobotoRegular";
    public static final String FA_REGULAR = "IRANSansMobile";
}
