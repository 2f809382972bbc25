/*
 * Pairs a BluetoothDevice with a profile value and a state value that can both be changed later,
 * implementing DeviceEntry so lists of entries can be searched by device.
 */
package com.tool.mimimicphone.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceEntry implements DeviceEntry{

    private BluetoothDevice device;
    private int profile;
    private int state;

    public BluetoothDeviceEntry(BluetoothDevice bluetoothDevice, int profile) {
        this.device=bluetoothDevice;

        setProfile(profile);
        // Every new entry starts with state 2 until a caller changes it through setState.
        this.state = 2;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    public void setProfile(int profile) {
        this.profile=profile;
    }

    public int getProfile(){
        return profile;
    }

    public void setState(int state) {
        this.state= state;
    }

    public int getState(){
        return state;
    }



}
