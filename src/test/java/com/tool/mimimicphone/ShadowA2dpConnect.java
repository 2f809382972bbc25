/*
 * Makes the A2DP proxy's connect return connectResult and records every disconnect as successful;
 * BluetoothActivityTest installs it through @Config and reads both fields.
 */
package com.tool.mimimicphone;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/** Answers A2DP's hidden connect and disconnect, which a device has and Robolectric does not. */
@Implements(BluetoothA2dp.class)
public class ShadowA2dpConnect extends ShadowBluetoothA2dp {
  /**
   * false until a test sets it, so connect fails by default.
   */
  boolean connectResult;
  final List<BluetoothDevice> disconnected = new ArrayList<>();

  @Implementation protected boolean connect(BluetoothDevice device) {
    return connectResult;
  }

  @Implementation protected boolean disconnect(BluetoothDevice device) {
    disconnected.add(device);
    return true;
  }
}
