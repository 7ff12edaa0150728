package com.rentara.itens.device;

import android.bluetooth.BluetoothProfile;
import android.graphics.Bitmap;

import com.etsmart.util.StringUtils;

public abstract class BleDeviceBase {
    protected String identification = "";
    protected String name = "";
    protected Bitmap icon = null;
    protected int type = 0;
    protected int mode = 0;

    // states
    protected int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Returns the name when one is set; otherwise the type-based default name. connect() sets the
     * identification, not the name, so it does not change this result.
     */
    public String getDisplayName()
    {
        if (StringUtils.isEmpty(name)) return getDefaultName();
        return name;
    }

    protected void setIdentification(String identification) {
        this.identification = identification;
    }

    // get device string name
    public String getDefaultName()
    {
        // Only type 1 has a default name; every other type gives an empty string.
        if (getType() != 1) return "";
        return "iTENS";
    }

    public int getType() {return type;}

    public void setName(String name) {this.name = name;}

    public boolean isConnected() {return connectionState == BluetoothProfile.STATE_CONNECTED;}

    public boolean isDisconnected() {return connectionState == BluetoothProfile.STATE_DISCONNECTED;}
}
