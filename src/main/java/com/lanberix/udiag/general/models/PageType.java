package com.lanberix.udiag.general.models;

/**
 * Page markers as strings: two header kinds, then spaced start and end texts. END_DOWNLOAD has the
 * same text as DName.END_DOWNLOAD.
 */
public class PageType {
    public static final String CONFIGH = "CONFIGH";
    public static final String PARAMH = "PARAMH";

    public static final String START_OF_PAGE = "START OF PAGE";
    public static final String END_OF_PAGE = "END OF PAGE";
    public static final String END_DOWNLOAD = "END DOWNLOAD";
    public static final String END_AUTOCONFIG = "END AUTOCONFIG";
}
