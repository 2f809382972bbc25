/*
 * Drives BluetoothActivity under Robolectric against a shadowed adapter, A2DP proxy and devices.
 * It checks the enable-then-location start-up, the two-group device list, bonding, A2DP connecting
 * and disconnecting, refresh, and the result handed back to DemoActivity. setUp gives every test
 * the install-time Bluetooth permissions, an enabled adapter with one bonded device, and an A2DP
 * proxy. Each test then builds the activity itself, usually through start. Device events reach the
 * activity as real broadcasts followed by idling the main looper. Group 0 of the list holds paired
 * devices and group 1 available ones, read back through freshly bound child views.
 */
package com.tool.mimimicphone;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tool.mimimicphone.util.DelayedTask;
import com.wodemaikef.ci.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowA2dpConnect.class)
public class BluetoothActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * BluetoothA2dp has no public constructor, so Shadow.newInstanceOf makes it; setUp registers
   * this instance as the adapter's A2DP proxy, so it is the one whose shadow records the
   * activity's calls.
   */
  private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
  /**
   * paired is put into the bonded set in setUp; found has no name and arrives only through
   * ACTION_FOUND, so it starts in the available group.
   */
  private final BluetoothDevice paired = device("00:11:22:33:44:01", "Speaker");
  private final BluetoothDevice found = device("00:11:22:33:44:02", null);
  /**
   * Kept so a test can drive later lifecycle steps, such as stop, on the same activity.
   */
  private ActivityController<BluetoothActivity> controller;
  private BluetoothActivity activity;

  /**
   * A null name is stored as is, which is how a test gets a row that falls back to the address.
   */
  private static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    return device;
  }

  @Before public void setUp() {
    // install-time permissions, as a device grants them
    shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN);
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(paired)));
    // Makes getProfileProxy for A2DP deliver a2dp to the activity's listener; the last test relies
    // on this both to mark connected devices and to see the proxy closed on stop.
    shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
  }

  /**
   * Fine location is granted before setup, so the activity needs no permission request and builds
   * the list and starts discovery at once.
   */
  private void start() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
    activity = controller.get();
  }

  private ExpandableListView list() {
    return activity.findViewById(R.id.my_expandableListView);
  }

  private int count(int group) {
    return list().getExpandableListAdapter().getChildrenCount(group);
  }

  /**
   * No convertView is passed, so every call binds a new row from the entry's current state; the
   * list is only the parent for inflation.
   */
  private View row(int group, int child) {
    return list().getExpandableListAdapter().getChildView(group, child, false, null, list());
  }

  private static String name(View row) {
    return ((TextView) row.findViewById(R.id.setting_child_textView)).getText().toString();
  }

  /**
   * A hidden state label reads as an empty string, so an assertion on "" means no bonding,
   * connecting or connected text is shown.
   */
  private static String label(View row) {
    TextView state = row.findViewById(R.id.state_tv);
    return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
  }

  /**
   * Clicks the flat position of the packed child position, which is how the list routes a child
   * tap to the activity's click handling.
   */
  private void tap(int group, int child) {
    ExpandableListView list = list();
    list.performItemClick(null,
        list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
  }

  /**
   * The receiver runs only once the main looper idles, so every assertion after send sees the
   * broadcast's effect.
   */
  private void send(String action, BluetoothDevice device) {
    activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * DelayedTask counts real time (RulesTest sees it fire during a plain sleep), so this sleeps a
   * little past the 10 s timeouts and then idles the looper for work the timer posted back.
   */
  private void waitForTimeout() throws InterruptedException {
    Thread.sleep(10500);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * With Bluetooth off, the enable request is started for result with code 1001; only an OK result
   * leads on to the location request under code 2001.
   */
  @Test public void bluetoothOffAsksToEnableThenForLocation() {
    shadowOf(adapter).setEnabled(false);
    activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    assertEquals(1001, enable.requestCode);

    shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2001, request.requestCode);
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);

    // an interrupted request counts as a denial
    activity.onRequestPermissionsResult(2001, new String[0], new int[0]);
    assertEquals(activity.getString(R.string.cannot_use_bluetooth), ShadowToast.getTextOfLatestToast());
    assertNull(list().getExpandableListAdapter());
    // a device found or bonded meanwhile finds no list and must not crash the screen
    send(BluetoothDevice.ACTION_FOUND, found);
    // The bond handler runs here with no list present; count(0) later stays at 1 because only the
    // adapter's bonded set, which holds just paired, is listed.
    shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);

    // A late grant still builds the list and starts discovery.
    activity.onRequestPermissionsResult(2001, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
    assertEquals(1, count(0));
    assertTrue(adapter.isDiscovering());
  }

  /**
   * found arrives twice and paired once: duplicates and already paired devices are dropped,
   * leaving one row in each group.
   */
  @Test public void listShowsPairedDevicesAndEachFoundDeviceOnce() {
    start();
    send(BluetoothDevice.ACTION_FOUND, found);
    send(BluetoothDevice.ACTION_FOUND, found);
    send(BluetoothDevice.ACTION_FOUND, paired);

    assertEquals(1, count(0));
    assertEquals(1, count(1));
    assertEquals("Speaker", name(row(0, 0)));
    // a device without a name shows its address
    assertEquals("00:11:22:33:44:02", name(row(1, 0)));
    // An available device carries no state label.
    assertEquals("", label(row(1, 0)));
  }

  /**
   * ShadowBluetoothDevice.createBond fails until setCreatedBond(true), so the first tap gives the
   * bond_failure toast; the second succeeds, and the BONDING broadcast labels the row.
   */
  @Test public void tapOnFoundDeviceBondsItAndMovesItToPaired() throws Exception {
    start();
    send(BluetoothDevice.ACTION_FOUND, found);
    tap(1, 0);
    assertEquals(activity.getString(R.string.bond_failure), ShadowToast.getTextOfLatestToast());

    shadowOf(found).setCreatedBond(true);
    tap(1, 0);
    shadowOf(found).setBondState(BluetoothDevice.BOND_BONDING);
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
    assertEquals(activity.getString(R.string.bluetooth_bonding), label(row(1, 0)));
    // no bond within 10 s: the device is available again
    waitForTimeout();
    // The label clears on timeout even though the device still reports BONDING.
    assertEquals("", label(row(1, 0)));

    // A BONDED broadcast after the timeout still counts: the device moves over, leaving 2 paired
    // and 0 available.
    shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found);
    assertEquals(activity.getString(R.string.bond_success), ShadowToast.getTextOfLatestToast());
    assertEquals(2, count(0));
    assertEquals(0, count(1));
  }

  @Test public void tapOnPairedDeviceConnectsOverA2dp() throws Exception {
    start();
    ShadowA2dpConnect shadowA2dp = Shadow.extract(a2dp);
    // connectResult starts false, so connect fails: a connect_fail toast and an unlabelled row.
    tap(0, 0);
    assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
    assertEquals("", label(row(0, 0)));

    // With connect answering true, the row shows the connecting label and the 10 s connect timer
    // runs.
    shadowA2dp.connectResult = true;
    tap(0, 0);
    assertEquals(activity.getString(R.string.bluetooth_connecting), label(row(0, 0)));
    // bonding another device meanwhile leaves the connect timeout running
    send(BluetoothDevice.ACTION_FOUND, found);
    shadowOf(found).setCreatedBond(true);
    tap(1, 0);
    // no link within 10 s: disconnected again, with a toast
    ShadowToast.reset();
    waitForTimeout();
    assertEquals("", label(row(0, 0)));
    assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());

    // A new connect followed by ACL_CONNECTED marks the row connected before its timer ends.
    tap(0, 0);
    send(BluetoothDevice.ACTION_ACL_CONNECTED, paired);
    assertEquals(activity.getString(R.string.bluetooth_connected), label(row(0, 0)));
    ((DelayedTask) ReflectionHelpers.getField(activity, "connectTimer")).stop();
  }

  /**
   * Tapping a connected row opens a MaterialDialog; its positive button asks the proxy to
   * disconnect, which the shadow records.
   */
  @Test public void tapOnConnectedDeviceAsksThenDisconnects() {
    start();
    send(BluetoothDevice.ACTION_ACL_CONNECTED, paired);
    tap(0, 0);

    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.cancel_bluetooth_connect), dialog.getTitleView().getText().toString());
    assertEquals(activity.getString(R.string.close_connect),
        dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    assertEquals(Collections.singletonList(paired), ((ShadowA2dpConnect) Shadow.extract(a2dp)).disconnected);

    // The row returns to unlabelled once ACL_DISCONNECTED for that device arrives.
    send(BluetoothDevice.ACTION_ACL_DISCONNECTED, paired);
    assertEquals("", label(row(0, 0)));
  }

  @Test public void refreshClearsAvailableDevicesAndSearchesAgain() {
    start();
    send(BluetoothDevice.ACTION_FOUND, found);
    // Discovery is cancelled first, so isDiscovering afterwards proves the refresh button
    // restarted it.
    adapter.cancelDiscovery();

    activity.findViewById(R.id.refresh_image_button).performClick();
    assertEquals(0, count(1));
    assertTrue(adapter.isDiscovering());
    // The same device is accepted again because refresh emptied the available group.
    send(BluetoothDevice.ACTION_FOUND, found);
    assertEquals(1, count(1));
  }

  /**
   * Uses the intent DemoActivity's switch starts for result to build BluetoothActivity, so the
   * result travels the real path back through receiveResult.
   */
  @Test public void backHandsConnectedDevicesToMainScreen() {
    shadowOf(app).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION);
    DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
    Switch bluetoothSwitch = demo.findViewById(R.id.bluetooth_switch);
    bluetoothSwitch.setChecked(true);
    ShadowActivity.IntentForResult started = shadowOf(demo).getNextStartedActivityForResult();
    activity = Robolectric.buildActivity(BluetoothActivity.class, started.intent).setup().get();
    send(BluetoothDevice.ACTION_ACL_CONNECTED, paired);

    // Back finishes with RESULT_OK and a CONNECTED_DEVICES_KEY list holding the device made
    // connected by the ACL broadcast.
    activity.findViewById(R.id.bluetooth_back).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    List<BluetoothDevice> connected = result.getParcelableArrayListExtra("CONNECTED_DEVICES_KEY");
    assertEquals(Collections.singletonList(paired), connected);
    shadowOf(demo).receiveResult(started.intent, Activity.RESULT_OK, result);
    // A returned connected device keeps the switch on; DemoActivityTest shows an empty return
    // turning it off.
    assertTrue(bluetoothSwitch.isChecked());
  }

  /**
   * A device the proxy reports as connected when the activity starts is labelled connected;
   * stopping the activity closes the A2DP proxy.
   */
  @Test public void a2dpProxyMarksConnectedDevicesAndIsClosedOnStop() {
    shadowOf(a2dp).addDevice(paired, BluetoothProfile.STATE_CONNECTED);
    start();
    assertEquals(activity.getString(R.string.bluetooth_connected), label(row(0, 0)));
    assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));

    controller.stop();
    assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
  }
}
