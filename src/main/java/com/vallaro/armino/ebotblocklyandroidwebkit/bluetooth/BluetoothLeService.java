/*
 * Keeps one GATT connection to a BLE device and tells the rest of the app what happens on it. A
 * screen binds to it, calls initialize once, then calls connect with an address. The GATT callback
 * reports disconnection and finished service discovery as broadcasts. It also copies each notified
 * text into static fields of the editor, data lab and media screens and wakes threads waiting on
 * their lock objects. Writes and notification setup go straight to the current BluetoothGatt, so
 * connect must have created one first.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.vallaro.armino.ebotblocklyandroidwebkit.DatalabActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.MainActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link to the robot. The screens reach it through WelcomeActivity.wBluetoothLeService,
 * hear about the link through broadcasts, and read the robot's replies from the static fields this
 * service fills.
 */
public class BluetoothLeService extends Service {
    // HM-10 serial characteristic: the robot's commands and replies both go through it
    public static final UUID UUID_HM_RX_TX = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * The binder handed to bound clients; getService returns this very instance, so clients call
     * the service directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the first connect. A later connect reuses it for the same address and closes and
     * replaces it for a different one.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Address that mBluetoothGatt was created for; connect compares against it to decide whether
     * to reuse the link.
     */
    private String mBluetoothDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The Bluetooth stack calls these methods itself, not the screens, so the results reach the
     * screens only through the static fields, the locks and the broadcasts below.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The name is recorded as soon as the link is up, before discovery has run.
                WelcomeActivity.wDeviceName = gatt.getDevice().getName();
                // Discovery must finish before the serial characteristic can be found through
                // getSupportedGattServices; its success is announced from onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only disconnection is broadcast here; other states such as connecting are
                // ignored, and a working link is announced by the discovery broadcast instead.
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so a screen waiting for the services broadcast
            // gets no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification replaces the text in the fields below rather than adding to it, so
            // a reader sees only the latest one.
            String data = new String(characteristic.getValue());
            // An acknowledgement "$ES#n" answers WriteEbot; any other text answers whichever reader
            // is waiting (ReadEbot, ReadEbotBridgeData, the data lab, a media show).
            if (data.contains("$ES#")) {
                MainActivity.responseW = data;
            } else {
                MainActivity.response = data;
                MainActivity.EbotBridgeData = data;
                DatalabActivity.labResponse = data.trim();
                MediaActivity.mediaResponse = data;
            }
            // Waiters are woken only after the fields are written, so a woken thread reads the new
            // text. Both locks are signalled whichever branch ran, so a waiter has to check its
            // own field.
            synchronized (MainActivity.stateChanged) {
                MainActivity.stateChanged.notifyAll();
            }
            synchronized (MediaActivity.mediaStateChanged) {
                MediaActivity.mediaStateChanged.notifyAll();
            }
            // The same text also goes out as a broadcast for screens that listen instead of
            // waiting on a lock.
            sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
                    .putExtra("com.example.bluetooth.le.EXTRA_DATA", data));
        }
    };

    /**
     * Must run before connect, which returns false while mBluetoothAdapter is null. Returns false
     * when the device has no Bluetooth manager or no adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The screens call connect on every resume: the same device reuses its GATT link
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Asks the existing BluetoothGatt to reconnect and returns its answer instead of
            // building a new link.
            return mBluetoothGatt.connect();
        }
        if (mBluetoothGatt != null) {
            // The old link is closed before it is replaced, so the service holds at most one GATT
            // client.
            mBluetoothGatt.close();
        }
        // autoConnect false asks for a direct connection. The outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt started.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    // A disconnect asked for by the user: forget the device, so the next resume does not reconnect
    public void disconnect() {
        // The app's static state is reset first, whether or not a link exists.
        WelcomeActivity.ResetBasicStaticValues();
        if (mBluetoothGatt != null) {
            // The BluetoothGatt is kept for a later connect. The screens hear of the disconnect
            // through the broadcast sent from onConnectionStateChange.
            mBluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connect; the list holds services only once discovery has finished.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Sends whatever value the caller has already put into the characteristic, over the link
        // that connect created.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Turns local delivery of this characteristic's changes to onCharacteristicChanged on or
        // off.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
