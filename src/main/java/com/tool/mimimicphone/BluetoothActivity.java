/*
 * Lists bonded and nearby Bluetooth devices in a two-group expandable list, and lets a tap either
 * bond a discovered device or connect and disconnect a bonded one over A2DP. onCreate registers
 * three broadcast receivers and then runs a chain of checks: Bluetooth enabled (request 1001),
 * then location permission (request 2001), and only then are the views built and discovery
 * started. The receivers and the A2DP proxy listener share the device lists and DeviceEntry
 * objects with the tap handler, change entry profile and state numbers, and ask the adapter to
 * redraw. Leaving through the on-screen back button hands the currently connected devices back to
 * the caller.
 */
package com.tool.mimimicphone;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tool.mimimicphone.adapter.DeviceListAdapter;
import com.tool.mimimicphone.device.BluetoothDeviceEntry;
import com.tool.mimimicphone.device.DeviceEntry;
import com.tool.mimimicphone.util.BluetoothUtil;
import com.tool.mimimicphone.util.DelayedTask;
import com.wodemaikef.ci.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends AppCompatActivity
{
    private static final String TAG = BluetoothActivity.class.getName();

    /**
     * Devices bonded to this adapter, filled by loadBondedDevices and on BOND_BONDED;
     * foundReceiver ignores any device already in it.
     */
    ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    /**
     * Devices already shown as discovered, used only to drop repeat ACTION_FOUND broadcasts;
     * refreshDevices empties it together with availableItems so a new scan can list them again.
     */
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Devices with a live link, kept without duplicates by aclReceiver and the A2DP proxy
     * callback, and returned to the caller by closeActivity.
     */
    ArrayList<BluetoothDevice> connectedDevices = new ArrayList<>();

    /**
     * Entries of the paired group with profile 1, replaced by buildGroups with the result of
     * loadBondedDevices; aclReceiver and the proxy callback search it to update an entry's
     * connection state.
     */
    ArrayList<DeviceEntry> pairedItems = new ArrayList<>();
    /**
     * Entries of the discovered group. buildGroups puts this same list object into the available
     * group map, so clearing it in refreshDevices empties that group's child data.
     */
    ArrayList<DeviceEntry> availableItems = new ArrayList<>();

   /**
    * The system default adapter, read once when the activity is created; discovery, the
    * bonded-device query and the A2DP proxy all go through it.
    */
   BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; connectDevice and the
     * disconnect dialog call into it and end in their catch blocks while it is null.
     */
    BluetoothA2dp a2dpProfile;



    /**
     * Group maps in fixed order, index 0 paired and index 1 available, as built by buildGroups;
     * the child click handler indexes into it with the list's group and child positions, so both
     * must keep that order.
     */
    private List<HashMap<String,Object>> deviceGroups;


    private DeviceListAdapter deviceAdapter;

    /**
     * Holds the most recent bond timeout task. The bonding path stops the previous one before
     * replacing it.
     */
    private DelayedTask bondTimer;
    /**
     * Holds the most recent connect timeout task, apart from the bond one, so a bond does not stop
     * it.
     */
    private DelayedTask connectTimer;
    /**
     * Shared by the bond timer and the connect timer.
     */
    private final long timeoutMillis = 10000;

    /**
     * Adds each discovered device once, skipping devices already found or already bonded, and
     * waits until setupList has created the adapter. Profile 2 places the entry in the discovered
     * list.
     */
    private final BroadcastReceiver foundReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice bluetoothDevice  = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(deviceAdapter != null && !foundDevices.contains(bluetoothDevice ) && !bondedDevices.contains(bluetoothDevice))
                {
                    foundDevices.add(bluetoothDevice);
                    BluetoothDeviceEntry availableEntry = new BluetoothDeviceEntry(bluetoothDevice , 2);
                    deviceAdapter.addAvailableItem( availableEntry);
                }
                else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
                {
                    Log.i("iii", "wa, 设备扫描开始啦...");
                }
                else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                {
                    Log.i("iii", "ok, 设备扫描终于结束了，好累...");
                    cancelDiscovery();
                }
            }

        }
    };


    /**
     * BOND_BONDING marks the discovered entry with profile 3, and BOND_BONDED hands the device to
     * the adapter's paired group and to bondedDevices, so discovery no longer lists it. The bond
     * timeout in connectDevice sets any profile other than 1 back to 2.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (btDevice.getBondState())
            {
                case BluetoothDevice.BOND_BONDING:

                    DeviceEntry availableDevice  = BluetoothUtil.findDevice(availableItems, btDevice);
                    if (availableDevice != null)
                    {
                        availableDevice.setProfile(3);
                        deviceAdapter.notifyDataSetChanged();
                        Log.d(TAG, "onReceive: 更新了连接的状态为 已经配对");
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Toast.makeText(BluetoothActivity.this,getResources().getString(R.string.bond_success),Toast.LENGTH_SHORT).show();
                    bondedDevices.add(btDevice);
                    // Before setupList there is no list to move it in; loadBondedDevices lists it.
                    if (deviceAdapter != null)
                    {
                        deviceAdapter.moveToPaired(btDevice);
                    }

                    Log.d(TAG, "onReceive: 更新了连接的状态为 配对完成,移动到已经配对的地方去");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Tracks link-level connects and disconnects for every device: connectedDevices gains or loses
     * the device without duplicates, and a matching paired entry moves to state 1 or 2. A connect
     * here is what lifts an entry out of state 3 before connectTimer fires; devices outside
     * pairedItems change only connectedDevices.
     */
    private BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            DeviceEntry pairedDevice = BluetoothUtil.findDevice(pairedItems, btDevice);
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
            {
                if (!connectedDevices.contains(btDevice))
                connectedDevices.add(btDevice);
                if (pairedDevice != null)
                {
                    pairedDevice.setState(1);
                    deviceAdapter.notifyDataSetChanged();
                    Log.d(TAG, "onReceive: 更新了连接的状态为 已连接");
                }
                Log.d("aaa", btDevice.getName() + " ACTION_ACL_CONNECTED");
            }
            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            {
                if (connectedDevices.contains(btDevice))
                connectedDevices.remove(btDevice);
                if (pairedDevice != null)
                {
                    pairedDevice.setState(2);
                    deviceAdapter.notifyDataSetChanged();
                    Log.d(TAG, "onReceive: 更新了连接的状态为 没有链接");
                }
                Log.d("aaa", btDevice.getName() + " ACTION_ACL_DISCONNECTED");
            }
        }
    };

    /**
     * Acts on a tapped entry by its profile and state: a disconnected paired entry gets an A2DP
     * connect and moves to state 3 under a timeout, a connected one gets a dialog offering to
     * disconnect, and a discovered entry gets a bond request under its own timeout. Other
     * combinations, such as state 3 while connecting or profile 3 while bonding, match no branch,
     * so repeat taps during those phases do nothing.
     */
    private void connectDevice(final DeviceEntry entry)
    {


        final BluetoothDevice device = entry.getDevice();
        if (device == null)
        {
            return;
        }
        // profile 1: entry of the paired list, 2: entry of the discovered list
        if (entry.getProfile() == 1)
        {
            // state 1: connected, 2: disconnected, 3: connecting
            if (entry.getState() == 2)
            {
                try
                {
                    // On true the entry shows state 3; aclReceiver sets it to 1 on
                    // ACTION_ACL_CONNECTED, and if that has not happened when connectTimer fires,
                    // onConnectFailed puts it back to 2.
                    boolean isConnected = BluetoothUtil.connectProfile(a2dpProfile.getClass(), a2dpProfile, device);
                    if (isConnected)
                    {
                        entry.setState(3);
                        deviceAdapter.notifyDataSetChanged();
                        // The timer is not stopped when the link comes up; the state check in
                        // onConnectFailed leaves an entry already at 1 untouched when a late
                        // timeout arrives.
                        connectTimer = new DelayedTask(timeoutMillis, new DelayedTask.Callback() {
                            @Override
                            public void onTimeout() {
                                onConnectFailed(entry);
                            }
                        });
                        connectTimer.start();
                    }
                    else
                    {
                        Toast.makeText(BluetoothActivity.this,
                                getResources().getString(R.string.connect_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                    Log.d(TAG, "openSelectionMenu: "+ (isConnected?"方法调用成功":"方法调用失败"));
                } catch (Exception e) {
                    // Also reached when a2dpProfile is still null, before onServiceConnected.
                    e.printStackTrace();
                    Toast.makeText(BluetoothActivity.this,
                            getResources().getString(R.string.connect_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else if (entry.getState() == 1)
            {
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.cancel_bluetooth_connect))
                        .positiveText(getResources().getString(R.string.close_connect))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (entry != null)
                                {
                                    try {
                                        // Only the request is sent here; the entry moves to state
                                        // 2 when aclReceiver sees ACTION_ACL_DISCONNECTED.
                                        BluetoothUtil.disconnectProfile(a2dpProfile.getClass(), a2dpProfile, device);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        })
                        .negativeText(getResources().getString(android.R.string.cancel))
                        .show();
            }
        }
        else if (entry.getProfile() == 2)
        {
            // On false the failure toast is shown and no timer starts; on true, bondReceiver later
            // marks the entry 3 on BOND_BONDING.
            if (!BluetoothUtil.createBond(device))
            {
                Toast.makeText(BluetoothActivity.this,
                        getResources().getString(R.string.bond_failure),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (bondTimer != null) {
                    bondTimer.stop();
                }
                // falls back to the discovered state if bonding did not finish in time
                bondTimer = new DelayedTask(timeoutMillis, new DelayedTask.Callback() {
                    @Override
                    public void onTimeout() {
                        if (entry.getProfile() != 1)
                        {
                            entry.setProfile(2);
                            // The adapter refresh is posted through runOnUiThread so it runs on
                            // the main thread whatever thread the timer calls back on.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                bondTimer.start();
            }
        }
    }

    /**
     * Timeout handler for connect attempts: an entry that reached state 1 is left alone, and any
     * other state, normally 3, goes back to 2 so a later tap retries the connect. Before setupList
     * has created the adapter the redraw and toast are skipped, but the state is still reset.
     */
    private void onConnectFailed(final DeviceEntry entry)
    {
        if (entry.getState() != 1)
        {
            entry.setState(2);
            if (deviceAdapter != null)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.notifyDataSetChanged();
                        Toast.makeText(BluetoothActivity.this,
                                getResources().getString(R.string.connect_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    /**
     * Receives the A2DP proxy that onStart requests. On connect it seeds connectedDevices with the
     * devices the profile already reports as connected and marks their paired entries 1, because a
     * link that already exists raises no new ACL_CONNECTED broadcast. If the proxy arrives before
     * setupList, pairedItems is still the empty initial list, so only connectedDevices is filled.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            if (profile == BluetoothProfile.A2DP)
            {
                a2dpProfile = (BluetoothA2dp)proxy;

                Log.d(TAG, "onServiceConnected: ");
                List<BluetoothDevice> lstConnDevices = a2dpProfile.getConnectedDevices();
                for (BluetoothDevice device : lstConnDevices)
                {
                    if (!connectedDevices.contains(device)) {
                        connectedDevices.add(device);
                    }
                    DeviceEntry entry = BluetoothUtil.findDevice(pairedItems, device);
                    if (entry != null)
                    {
                        entry.setState(1);
                        if (deviceAdapter != null)
                        {
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                    Log.d(TAG, "已经连接的设备:  " + device.getName() +"\n"+ device.getAddress());
                }

            }
        }

        @Override
        public void onServiceDisconnected(int profile)
        {
            if (profile == BluetoothProfile.A2DP)
            {
                // Cleared so later connect and disconnect calls fail into their catch blocks
                // instead of calling a disconnected proxy.
                a2dpProfile = null;
                Log.d(TAG, "onServiceDisconnected: ");
            }
        }

    };



     /**
      * Registered in onCreate before the enable and permission checks, so broadcasts can arrive
      * before setupList has built the list; each receiver is removed again in onDestroy.
      */
     private void registerReceivers(){

        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
         registerReceiver(foundReceiver, foundFilter);

         IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
         registerReceiver(bondReceiver, bondFilter);

         IntentFilter aclFilter = new IntentFilter();
         aclFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
         aclFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
         registerReceiver(aclReceiver, aclFilter);

     }


     /**
      * First step of the startup chain: if Bluetooth is off, the system enable dialog is shown and
      * onActivityResult resumes with code 1001; if it is on, control goes straight to the
      * permission check.
      */
     private void checkBluetoothEnabled(){

         BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
         if(!btAdapter.isEnabled())
         {
             Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
             this.startActivityForResult(enableIntent, 1001);

         }
         else{

             checkLocationPermission();
         }
     }



    /**
     * Second step: with ACCESS_FINE_LOCATION already held, the views are built and discovery
     * starts at once; otherwise the request with code 2001 continues in
     * onRequestPermissionsResult, which runs the same two calls on grant. setupViews runs before
     * startDiscovery so foundReceiver has an adapter to add found devices to.
     */
    private void checkLocationPermission() {
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if( check!=PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2001);
        }
        else{

            setupViews();
            startDiscovery();

        }
    }


     /**
      * startDiscovery returns false when the scan cannot begin; the result is only logged, so no
      * discovered devices appear until the refresh button starts another scan.
      */
     private void startDiscovery(){

         boolean result = bluetoothAdapter.startDiscovery();
         if(!result)
         {
             Log.d(TAG, "startSearchingBluetoothDevices: 查找失败,请重试");
         }
         else{
             Log.d(TAG, "startSearchingBluetoothDevices: 开启蓝牙查找成功");
         }

     }


    private void cancelDiscovery(){
         if(bluetoothAdapter != null){
            bluetoothAdapter.cancelDiscovery();

         }

    }

    private void setupViews(){

         setupButtons();
         setupList();


    }

    private void setupButtons(){
         ImageButton backButton = findViewById(R.id.bluetooth_back);
         backButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 closeActivity();
             }
         });

        ImageButton refreshButton = findViewById(R.id.refresh_image_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshDevices();
            }
        });


    }

    /**
     * Reached only from the back button; the result intent carries connectedDevices as parcelables
     * under CONNECTED_DEVICES_KEY, so the caller sees the links held at the moment of leaving.
     */
    private void closeActivity(){
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("CONNECTED_DEVICES_KEY", connectedDevices));
        finish();
    }



    /**
     * Builds the two groups, attaches a new DeviceListAdapter and expands every group; the group
     * click handler returns true, consuming the tap so a group cannot be collapsed.
     */
    private void setupList()
    {
        ExpandableListView listView = findViewById(R.id.my_expandableListView);
        deviceGroups = buildGroups();
        deviceAdapter = new DeviceListAdapter(deviceGroups);
        listView.setAdapter(deviceAdapter);
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        listView.setChildIndicator(null);
        for(int i=0; i<deviceGroups.size(); i++) {
            listView.expandGroup(i);
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View v,
                                        int groupPosition, int childPosition, long id) {


                if (deviceGroups != null) {
                    // The entry is read from the group maps rather than from the adapter, which
                    // relies on the adapter's positions matching the lists in deviceGroups.
                    DeviceEntry entry = (DeviceEntry) ((ArrayList) deviceGroups.get(groupPosition).get(DeviceListAdapter.childDataKey)).get(childPosition);

                    connectDevice(entry);
                }

                return false;
            }
        });

    }



    private void openProfileProxy() {
        bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
    }

    private void closeProfileProxy() {
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
    }



    /**
     * Reads the adapter's bonded set and returns one profile-1 entry per device, rebuilding the
     * bondedDevices field as it goes; the local set shadows that field, hence the this prefix.
     * When the set is empty, the field is left as it was and an empty list is returned.
     */
    private ArrayList<DeviceEntry> loadBondedDevices(){



       Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        ArrayList<DeviceEntry> data = new ArrayList<>();
        if(bondedDevices.size()>0)
        {
            this.bondedDevices.clear();
            for(BluetoothDevice btDevice:bondedDevices){

                if(!this.bondedDevices.contains(btDevice))
                {
                    this.bondedDevices.add(btDevice);
                    DeviceEntry bondedDeviceItem = new BluetoothDeviceEntry(btDevice, 1);
                    data.add(bondedDeviceItem );
                }

               Log.d(TAG, "checkOutBondedDevices: " + btDevice.getName() + "\n" + btDevice .getAddress() );
            }
        }
        return data;
    }


    /**
     * The order of the result fixes group positions, paired first and available second. It also
     * replaces pairedItems, so entries from an earlier call are no longer searched by the
     * receivers.
     */
    private  List<HashMap<String,Object>> buildGroups(){

        List<HashMap<String,Object>> output = new ArrayList<HashMap<String,Object>>();


        pairedItems = loadBondedDevices();
        String pairedTitle = getResources().getString(R.string.paired_devices);
        String availableTitle = getResources().getString(R.string.available_devices);

        HashMap<String, Object> pairedGroup = new HashMap<String,Object>();
        pairedGroup.put(DeviceListAdapter.groupNameKey, pairedTitle );
        pairedGroup.put(DeviceListAdapter.childDataKey, pairedItems);


        HashMap<String, Object> availableGroup = new HashMap<String,Object>();
        availableGroup.put(DeviceListAdapter.groupNameKey, availableTitle );
        availableGroup.put(DeviceListAdapter.childDataKey, availableItems);

        output.add(pairedGroup);
        output.add(availableGroup);

        return output;
    }

    /**
     * Clears the discovered list and its duplicate filter before scanning again, so devices seen
     * in the last scan are reported and listed afresh; paired entries are untouched.
     */
    private void refreshDevices(){

        foundDevices.clear();
        availableItems.clear();
        if (deviceAdapter != null)
        {
            deviceAdapter.notifyDataSetChanged();
        }

        startDiscovery();
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){

            case 1001:
                // If the user declines, the screen stays without a list
                // or discovery.
                if(resultCode == RESULT_OK){

                    checkLocationPermission();
                }
                break;
            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        registerReceivers();
        checkBluetoothEnabled();
    }

    /**
     * Unregisters the three receivers that onCreate always registers, so each call has a matching
     * registration.
     */
    @Override
    protected void onDestroy() {

         super.onDestroy();
         unregisterReceiver(aclReceiver);
         unregisterReceiver(foundReceiver);
         unregisterReceiver(bondReceiver);


    }

    /**
     * Continues the chain from checkLocationPermission; an empty grantResults, as when the request
     * is interrupted, counts as a denial and only the toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode){
            case 2001:
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setupViews();
                    startDiscovery();
                }
                else{
                    Toast.makeText(this, R.string.cannot_use_bluetooth, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }



    /**
     * openProfileProxy and closeProfileProxy are paired with onStart and onStop, so the proxy is
     * held only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        openProfileProxy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeProfileProxy();
    }
}
