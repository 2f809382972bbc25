/*
 * Static Bluetooth helpers: finding a tracked entry by its device, starting pairing, and
 * connecting or disconnecting a device on a profile. The pairing and profile calls go through
 * reflection, so a missing method shows up as an exception at run time rather than as a compile
 * error.
 */
package com.tool.mimimicphone.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.tool.mimimicphone.device.DeviceEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class BluetoothUtil {

    public static DeviceEntry findDevice(ArrayList<DeviceEntry> deviceEntries, BluetoothDevice bluetoothDevice) {
        // A null device, a null list or an empty list all return null without looping. Matching
        // uses BluetoothDevice.equals, so the first entry for that device wins.
        if (bluetoothDevice != null && (deviceEntries != null && deviceEntries.size() != 0)) {
            for (DeviceEntry deviceEntry : deviceEntries) {
                if (deviceEntry.getDevice().equals(bluetoothDevice)) {
                    return deviceEntry;
                }
            }
        }
        return null;
    }

    public static boolean createBond(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        try {
            // Any failure, whether the method is missing or throws, is caught and reported as
            // false.
            Method method = bluetoothDevice.getClass().getMethod("createBond");
            result = (boolean) method.invoke(bluetoothDevice); //配对
            if (result) {
                Log.d("BluetoothUtil", "openSelectionMenu: 方法调用成功");
            } else {
                Log.d("BluetoothUtil", "openSelectionMenu: 方法调用失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    // connect/disconnect are hidden profile methods, so they are invoked by reflection
    public static boolean connectProfile(Class bluetoothClass, BluetoothProfile bluetoothProfile, BluetoothDevice bluetoothDevice)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod searches only bluetoothClass itself, not its superclasses, so the
        // caller must pass the class that declares connect. Reflection errors go to the caller.
        Method mth = bluetoothClass.getDeclaredMethod("connect", BluetoothDevice.class);
        mth.setAccessible(true);
        return (Boolean) mth.invoke(bluetoothProfile, bluetoothDevice);
    }

    public static boolean disconnectProfile(Class bluetoothClass, BluetoothProfile bluetoothProfile, BluetoothDevice bluetoothDevice)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The same lookup as connectProfile, but for disconnect. Exceptions also go to the caller.
        Method mth = bluetoothClass.getDeclaredMethod("disconnect", BluetoothDevice.class);
        mth.setAccessible(true);
        return (Boolean) mth.invoke(bluetoothProfile, bluetoothDevice);
    }
}
