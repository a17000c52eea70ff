/*
 * Finds nearby BLE devices with a timed scan and hands the chosen one back to the screen that
 * started it. onResume starts the scan and schedules stopScan after SCAN_PERIOD. Each scan result
 * goes into DeviceListAdapter, which keeps the devices and their RSSI values in two parallel
 * lists. A tap, or the first result when auto-connect is on, runs pickDevice: it stops the scan,
 * puts the address and RSSI into the result and finishes. onPause also stops the scan, and the
 * scanning flag means only the first of several stop calls takes effect.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lists them. Picking one (or, with auto-connect on, the first one found)
 * finishes with result code 56 and the device's address and RSSI; the caller connects.
 */
public class DeviceScanActivity extends AppCompatActivity {
    /**
     * In milliseconds: 10000 ms is the 10 seconds after which the timer ends the scan.
     */
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds

    /**
     * Set in onResume only when Bluetooth is on; stopScan touches it only while scanning is true,
     * and scanning is set together with it.
     */
    private BluetoothLeScanner scanner;
    /**
     * Lets the timer, onPause and pickDevice all call stopScan; only the first call stops the
     * scanner and updates the status.
     */
    private boolean scanning = false;
    /**
     * Created with the activity and bound to that thread's looper, so the delayed stopScan runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView txtStatus;
    private DeviceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        txtStatus = (TextView) findViewById(R.id.ds_tv_status);
        ListView listView = (ListView) findViewById(R.id.ds_lv_devices);
        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickDevice(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With Bluetooth off the method returns before scanning is set, so the stopScan in onPause
        // then does nothing.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            txtStatus.setText(R.string.bluetooth_is_off);
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanning = true;
        txtStatus.setText(R.string.scanning);
        // The stop timer is posted before the scan starts; onPause and pickDevice remove it so it
        // cannot end a later scan early.
        handler.postDelayed(stopScan, SCAN_PERIOD);
        scanner.startScan(scanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the old timer could fire after the next onResume and cut that new scan
        // short.
        handler.removeCallbacks(stopScan);
        stopScan.run();
    }

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                scanning = false;
                scanner.stopScan(scanCallback);
                // The status depends on the result: no rows shows no_device_found, any rows show
                // select_a_device.
                txtStatus.setText(adapter.getCount() == 0 ? R.string.no_device_found : R.string.select_a_device);
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every result updates the list, including repeats of a device already shown;
            // addDevice handles duplicates.
            adapter.addDevice(result.getDevice(), result.getRssi());
            adapter.notifyDataSetChanged();
            // Auto-connect (home screen setting) takes the first device found without a tap
            if (WelcomeActivity.wAutoConnect && scanning) {
                pickDevice(0);
            }
        }
    };

    private void pickDevice(int position) {
        // The scan is stopped before the chosen row is read, so no further results change the
        // lists.
        handler.removeCallbacks(stopScan);
        stopScan.run();
        Intent data = new Intent();
        data.putExtra(Util.EXTRA_DEVICE_ADDRESS, adapter.devices.get(position).getAddress());
        // The RSSI travels as text; for example -67 becomes "-67".
        data.putExtra(Util.EXTRA_DEVICE_RSSI, String.valueOf(adapter.rssis.get(position)));
        // The caller recognises a pick by code 56; leaving with Back keeps the default cancelled
        // result.
        setResult(56, data);
        finish();
    }

    /**
     * devices and rssis are parallel: index i in one belongs to index i in the other, and a row's
     * list position is that index.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        private final ArrayList<Integer> rssis = new ArrayList<>();

        // A device seen again only updates its RSSI
        private void addDevice(BluetoothDevice device, int rssi) {
            // indexOf uses BluetoothDevice.equals, which compares addresses, so a device reported
            // again is found at its old index.
            int index = devices.indexOf(device);
            if (index < 0) {
                devices.add(device);
                rssis.add(rssi);
            } else {
                // For example, a device first seen at -70 and later at -60 keeps its row and now
                // shows -60.
                rssis.set(index, rssi);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because rows are never removed or reordered.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as it is, and all three of its texts are overwritten below.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_device, viewGroup, false);
            }
            BluetoothDevice device = devices.get(i);
            // A device that advertises no name (null or empty) is shown with the unknown_device
            // text.
            String name = device.getName();
            ((TextView) view.findViewById(R.id.ld_tv_name)).setText(name == null || name.isEmpty() ? getString(R.string.unknown_device) : name);
            ((TextView) view.findViewById(R.id.ld_tv_address)).setText(device.getAddress());
            ((TextView) view.findViewById(R.id.ld_tv_rssi)).setText(getString(R.string.rssi_dbm, rssis.get(i)));
            return view;
        }
    }
}
