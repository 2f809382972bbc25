/*
 * Checks the pieces the Bluetooth screen rests on: BluetoothUtil.findDevice, DeviceListAdapter's
 * row binding and its move from available to paired, and DelayedTask's one-shot timing. The
 * adapter helper builds the two-group data the adapter takes, paired first, each group a map
 * holding its entry list under childDataKey. Since moves show up in those very lists, tests check
 * the lists directly after each call.
 */
package com.tool.mimimicphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tool.mimimicphone.adapter.DeviceListAdapter;
import com.tool.mimimicphone.device.BluetoothDeviceEntry;
import com.tool.mimimicphone.device.DeviceEntry;
import com.tool.mimimicphone.util.BluetoothUtil;
import com.tool.mimimicphone.util.DelayedTask;
import com.wodemaikef.ci.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The rules that the Bluetooth screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private final BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
  private final BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");

  private static DeviceListAdapter adapter(ArrayList<DeviceEntry> paired, ArrayList<DeviceEntry> available) {
    List<HashMap<String, Object>> groups = new ArrayList<>();
    for (ArrayList<DeviceEntry> items : Arrays.asList(paired, available)) {
      HashMap<String, Object> group = new HashMap<>();
      group.put(DeviceListAdapter.childDataKey, items);
      groups.add(group);
    }
    return new DeviceListAdapter(groups);
  }

  /**
   * findDevice gives null for an empty list, a null device or a null list. It matches a new
   * BluetoothDevice object with the same address, so matching goes by device equality, not
   * identity.
   */
  @Test public void findDeviceMatchesByDeviceAndAnswersNullOtherwise() {
    ArrayList<DeviceEntry> entries = new ArrayList<>();
    assertNull(BluetoothUtil.findDevice(entries, speaker));
    entries.add(new BluetoothDeviceEntry(speaker, 1));
    assertNull(BluetoothUtil.findDevice(entries, null));
    assertNull(BluetoothUtil.findDevice(null, speaker));
    assertNull(BluetoothUtil.findDevice(entries, headset));
    assertSame(entries.get(0),
        BluetoothUtil.findDevice(entries, ShadowBluetoothDevice.newInstance("00:11:22:33:44:01")));
  }

  /**
   * Rebinding a recycled row must reset every view: state 1 shows the label, and the same row
   * bound to an entry left at its default state hides the label and shows the address, since that
   * device has no name.
   */
  @Test public void recycledRowTakesTheLabelOfItsNewEntry() {
    shadowOf(speaker).setName("Speaker");
    ArrayList<DeviceEntry> paired = new ArrayList<>();
    paired.add(new BluetoothDeviceEntry(speaker, 1));
    paired.add(new BluetoothDeviceEntry(headset, 1));
    paired.get(0).setState(1);
    DeviceListAdapter adapter = adapter(paired, new ArrayList<>());
    FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    View row = adapter.getChildView(0, 0, false, null, parent);
    TextView state = row.findViewById(R.id.state_tv);
    assertEquals(View.VISIBLE, state.getVisibility());
    assertEquals("Speaker", ((TextView) row.findViewById(R.id.setting_child_textView)).getText().toString());

    // the same row shown for a disconnected entry hides the label and shows the address
    assertSame(row, adapter.getChildView(0, 1, false, row, parent));
    assertEquals(View.GONE, state.getVisibility());
    assertEquals("00:11:22:33:44:02",
        ((TextView) row.findViewById(R.id.setting_child_textView)).getText().toString());
  }

  /**
   * moveToPaired leaves a device that is only in paired where it is and moves one from available;
   * the moved entry's profile becomes 1 though it was added with 3.
   */
  @Test public void onlyAvailableEntriesMoveToPaired() {
    ArrayList<DeviceEntry> paired = new ArrayList<>();
    ArrayList<DeviceEntry> available = new ArrayList<>();
    paired.add(new BluetoothDeviceEntry(speaker, 1));
    DeviceListAdapter adapter = adapter(paired, available);
    adapter.addAvailableItem(new BluetoothDeviceEntry(headset, 3));

    adapter.moveToPaired(speaker);
    assertEquals(1, paired.size());
    assertEquals(1, available.size());

    adapter.moveToPaired(headset);
    assertEquals(2, paired.size());
    assertEquals(0, available.size());
    assertEquals(1, paired.get(1).getProfile());
  }

  /**
   * A 20 ms task fires once within 200 ms, and starting it again does not fire it a second time; a
   * 100 ms task stopped at once has not fired after 300 ms.
   */
  @Test public void delayedTaskFiresOnceAndNotAfterStop() throws Exception {
    AtomicInteger fired = new AtomicInteger();
    DelayedTask task = new DelayedTask(20, fired::incrementAndGet);
    task.start();
    Thread.sleep(200);
    assertEquals(1, fired.get());
    // a fired task stays spent, even when started again
    task.start();
    Thread.sleep(200);
    assertEquals(1, fired.get());

    DelayedTask stopped = new DelayedTask(100, fired::incrementAndGet);
    stopped.start();
    stopped.stop();
    Thread.sleep(300);
    assertEquals(1, fired.get());
  }
}
