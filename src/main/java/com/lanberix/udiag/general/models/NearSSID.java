package com.lanberix.udiag.general.models;

/**
 * Holds one nearby Wi-Fi network's MAC, name, security and signal strength, all as strings.
 */
public class NearSSID {
    public String MAC;
    public String SSID_Name;
    public String Security;
    public String signal_strength;
}
