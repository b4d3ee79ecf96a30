package com.lanberix.udiag.general.models;

import java.util.ArrayList;

/**
 * The saved profiles, kept as Gson's JSON of this class.
 */
public class DiagDevices {
    private ArrayList<Device> devices = new ArrayList<>();

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }
}
