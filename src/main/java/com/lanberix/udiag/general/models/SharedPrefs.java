/*
 * Names of two SharedPreferences files and the keys used with them, covering device entries, Wi-Fi
 * credentials, communication settings and language.
 */
package com.lanberix.udiag.general.models;

public class SharedPrefs {
    public static final String DEVICES_SHARED_PREFERENCES = "devices_shared_preferences";
    public static final String SETTINGS_SHARED_PREFERENCES = "settings_shared_preferences";

    /**
     * Device keys: a device list, three serial parts and a model.
     */
    public static final String DEVICES = "devices";
    public static final String SERIAL_1 = "serial_1";
    public static final String SERIAL_2 = "serial_2";
    public static final String SERIAL_3 = "serial_3";
    public static final String MODEL = "model";

    /**
     * Wi-Fi keys store the network name, password and security kind.
     */
    public static final String SSID_NAME = "ssid_name";
    public static final String SSID_PASSWORD = "ssid_password";
    public static final String SSID_SECURITY = "ssid_security";

    public static final String COM_MODE = "com_mode";
    public static final String CONNECTION_METHOD = "connection_method";
    public static final String DEVICE_IP = "device_ip";

    public static final String LANGUAGE = "language";
}
