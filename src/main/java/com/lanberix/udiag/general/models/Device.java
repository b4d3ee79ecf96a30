/*
 * Holds one device profile as plain fields with getters and setters. Serializable lets it be
 * passed as an Intent extra, and Gson writes its private fields by name, so renaming a field
 * changes the saved JSON and drops that value from profiles already stored.
 */
package com.lanberix.udiag.general.models;

import java.io.Serializable;

/**
 * One device profile. It travels as an intent extra and is stored with Gson inside DiagDevices.
 */
public class Device implements Serializable {
    private int status;
    private int deviceSeries;
    /**
     * Compared with ConnectionMethod.DIRECT by Utility.connectToMP; it must not be null there, and
     * any other value joins the ssidName network.
     */
    private String connectionMethod;
    private String deviceIp;
    private String model;
    /**
     * The three serial parts are joined with no separator by Utility.getCompleteSerial to form the
     * SSID of the device's own access point for DIRECT profiles.
     */
    private String serial_1;
    private String serial_2;
    private String serial_3;
    private String ssidName;
    private String ssidPassword;
    /**
     * Null or "NONE" means an open network and ssidPassword is ignored; any other value makes
     * ssidPassword the pre-shared key.
     */
    private String ssidSecurity;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDeviceSeries() {
        return deviceSeries;
    }

    public void setDeviceSeries(int deviceSeries) {
        this.deviceSeries = deviceSeries;
    }

    public String getConnectionMethod() {
        return connectionMethod;
    }

    public void setConnectionMethod(String connectionMethod) {
        this.connectionMethod = connectionMethod;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial_1() {
        return serial_1;
    }

    public void setSerial_1(String serial_1) {
        this.serial_1 = serial_1;
    }

    public String getSerial_2() {
        return serial_2;
    }

    public void setSerial_2(String serial_2) {
        this.serial_2 = serial_2;
    }

    public String getSerial_3() {
        return serial_3;
    }

    public void setSerial_3(String serial_3) {
        this.serial_3 = serial_3;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getSsidPassword() {
        return ssidPassword;
    }

    public void setSsidPassword(String ssidPassword) {
        this.ssidPassword = ssidPassword;
    }

    public String getSsidSecurity() {
        return ssidSecurity;
    }

    public void setSsidSecurity(String ssidSecurity) {
        this.ssidSecurity = ssidSecurity;
    }
}
