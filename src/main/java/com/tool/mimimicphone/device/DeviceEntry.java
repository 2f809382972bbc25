/*
 * Contract for a Bluetooth device record that carries a settable profile and state.
 */
package com.tool.mimimicphone.device;

import android.bluetooth.BluetoothDevice;

public interface DeviceEntry {

    BluetoothDevice getDevice();

    void setProfile(int profile);

    int getProfile();

    void setState(int state);

    int getState();
}
