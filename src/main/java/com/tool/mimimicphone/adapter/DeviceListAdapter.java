/*
 * Expandable list adapter for Bluetooth devices. groupData holds one map per group, with a name
 * under groupNameKey and an ArrayList of DeviceEntry under childDataKey; group 0 holds paired
 * devices and group 1 available ones. The constructor keeps references to those two lists and
 * mirrors their devices into BluetoothDevice lists. moveToPaired and addAvailableItem edit the
 * lists in place and call notifyDataSetChanged, and getChildView reads the same lists to show each
 * device's name and a status line chosen by its profile and state.
 */
package com.tool.mimimicphone.adapter;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.tool.mimimicphone.MyApplication;
import com.tool.mimimicphone.device.DeviceEntry;
import com.tool.mimimicphone.util.BluetoothUtil;
import com.wodemaikef.ci.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 定义一个适配器
public class DeviceListAdapter extends BaseExpandableListAdapter {
  public static String pairedLabel = "已配对";
  public static String availableLabel = "可用设备";
  public static String groupNameKey = "GROUP_NAME_KEY";
  public static String childDataKey = "CHILD_DATA_KEY";
  private List<HashMap<String, Object>> groupData;
  private ArrayList<DeviceEntry> pairedItems;
  private ArrayList<DeviceEntry> availableItems;

  private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();  // 表示已配对的设备
  private ArrayList<BluetoothDevice> availableDevices = new ArrayList<>();  // 表示可获取的设备

  /**
   * Group 0 holds paired entries and group 1 available ones, each an ArrayList<DeviceEntry>
   * under childDataKey. The item lists are the same objects held in groupData, so changing them
   * changes what getChildView shows. With fewer than two groups, the missing lists stay null.
   */
  public DeviceListAdapter(List<HashMap<String, Object>> groupData) {
    this.groupData = groupData;

    for (int i = 0; i < groupData.size(); i++) {
      // 表示已经配对的设备
      if (i == 0) {
        pairedItems = (ArrayList<DeviceEntry>) groupData.get(0).get(childDataKey);
        // Clearing first keeps the mirror list equal to the entry list it copies.
        pairedDevices.clear();
        for (DeviceEntry entry : pairedItems) {
          pairedDevices.add(entry.getDevice());
        }
      } else if (i == 1) {
        availableItems = (ArrayList<DeviceEntry>) groupData.get(1).get(childDataKey);
        availableDevices.clear();
        for (DeviceEntry entry : availableItems) {
          availableDevices.add(entry.getDevice());
        }
      }
    }
  }

  // 如果list不包含元素，就添加
  private void addItemIfAbsent(ArrayList<DeviceEntry> list, DeviceEntry entry) {
    // A null entry or list returns without notifying. Otherwise the view refreshes even when
    // contains, which depends on DeviceEntry equality, finds a duplicate.
    if (entry == null || list == null) return ;
    if (!list.contains(entry)) {
      list.add(entry);
    }
    notifyDataSetChanged();
  }

  // 将设备移到已经配对的文件夹中
  public void moveToPaired(BluetoothDevice device) {
    // A device not found among the available entries leaves both groups unchanged and sends no
    // notification.
    DeviceEntry entry = BluetoothUtil.findDevice(availableItems, device);
    if (entry == null) return ;
    if (availableDevices.contains(device)) {
      availableDevices.remove(device);
    }
    if (availableItems.contains(entry)) {
      availableItems.remove(entry);
    }
    if (!pairedDevices.contains(device)) {
      pairedDevices.add(device);
    }
    if (!pairedItems.contains(entry)) {
      // Profile 1 marks a paired entry. It is set only when the entry is newly added.
      entry.setProfile(1);
      pairedItems.add(entry);
    }
    notifyDataSetChanged();
  }

  // 添加元素到可用设备中
  public void addAvailableItem(DeviceEntry item) {
    // The entry goes into group 1's list, so a new row appears at the end of the available group.
    // If the adapter was built with fewer than two groups, availableItems is null and the call
    // does nothing.
    addItemIfAbsent(availableItems, item);
  }

  @Override public Object getChild(int groupPosition, int childPosition) {
    return null;
  }

  @Override public long getChildId(int groupPosition, int childPosition) {
    // Ids are not unique per child, and hasStableIds returns false, so the list does not rely on
    // them.
    return groupPosition;
  }

  // 显示子列表
  @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    ChildViewHolder childViewHolder;
    if (convertView == null) {
      childViewHolder = new ChildViewHolder();
      // Inflated without a parent. The holder is stored as the tag so that recycled rows skip the
      // findViewById calls.
      convertView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_child_item, null);
      childViewHolder.nameView =
          convertView.findViewById(R.id.setting_child_textView);
      childViewHolder.stateView = convertView.findViewById(R.id.state_tv);
      convertView.setTag(childViewHolder);
    } else {
      childViewHolder = (ChildViewHolder) convertView.getTag();
    }

    // Reads straight from groupData, the same list whose size getChildrenCount reports.
    DeviceEntry item = (DeviceEntry) ((ArrayList) groupData.get(groupPosition).get(
        childDataKey)).get(childPosition);
    // 设备名称
    BluetoothDevice device = item.getDevice();
    if (device != null) {
      String name = device.getName();
      // Falls back to the hardware address when the name is null or empty; if both are empty, the
      // text is the literal string null. With a null device, a recycled row keeps its old name.
      if (TextUtils.isEmpty(name)) {
        name = device.getAddress();
      }

      if (!TextUtils.isEmpty(name)) {
        childViewHolder.nameView.setText(name);
      } else {
        childViewHolder.nameView.setText("null");
      }
    }

    // 设备状态
    if (item.getProfile() == 1) {

      childViewHolder.stateView.setVisibility(View.GONE);
      if (item.getState() == 1) {
        //已连接

        childViewHolder.stateView.setVisibility(View.VISIBLE);
        // The text comes from MyApplication's static context rather than from parent, so the
        // application object must already exist.
        childViewHolder.stateView.setText(MyApplication.getAppContext().getResources().getString(R.string.bluetooth_connected));
      } else if (item.getState() == 2) {

        childViewHolder.stateView.setVisibility(View.GONE);
      }else if (item.getState() == 3) {
        //正在连接

        childViewHolder.stateView.setVisibility(View.VISIBLE);
        childViewHolder.stateView.setText(MyApplication.getAppContext().getResources().getString(R.string.bluetooth_connecting));
      }

    } else if (item.getProfile() == 2) {

      childViewHolder.stateView.setVisibility(View.GONE);

    } else if (item.getProfile() == 3) {
      // 正在配对

      childViewHolder.stateView.setVisibility(View.VISIBLE);
      childViewHolder.stateView.setText(MyApplication.getAppContext().getResources().getString(R.string.bluetooth_bonding));
    }

    return convertView;
  }

  @Override public int getChildrenCount(int groupPosition) {
    // The element type in the cast is unchecked. Only size() is used, so the list's real
    // DeviceEntry elements cause no error.
    ArrayList<BluetoothDevice> devices = (ArrayList<BluetoothDevice>) groupData.get(
        groupPosition).get(childDataKey);
    return devices != null ? devices.size() : 0;
  }

  @Override public Object getGroup(int groupPosition) {
    return null;
  }

  @Override public int getGroupCount() {
    // A null groupData gives zero groups, although the constructor would already throw on null.
    return groupData != null ? groupData.size() : 0;
  }

  @Override public long getGroupId(int groupPosition) {
    return 0;
  }

  // 显示组
  @Override public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    TextView view;
    if (convertView == null) {
      convertView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_group_item, null);
      view = convertView.findViewById(R.id.setting_group_textView);
      // The group row's tag is the TextView itself, unlike child rows, which use a
      // ChildViewHolder.
      convertView.setTag(view);
    } else {
      view = (TextView) convertView.getTag();
    }
    String groupName = (String) groupData.get(groupPosition).get(groupNameKey);
    // An empty or missing name leaves the row's previous text, which on a recycled view may be
    // another group's name.
    if (!TextUtils.isEmpty(groupName)) {
      view.setText(groupName);
    }

    return convertView;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  private class ChildViewHolder {
    TextView nameView;
    TextView stateView;
  }
}
