package com.vallaro.armino.ebotblocklyandroidwebkit.robot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Ebot robot, a device these machines lack: a BLE peripheral with an HM-10 serial
 * module, played through Robolectric's Bluetooth shadows. It advertises (scan result), accepts a
 * GATT connection, offers the HM-10 service with its RX/TX characteristic and after it a battery
 * service, and answers what the app writes as the robot does: "VEF" -> its firmware version,
 * "VEH"/"XX" -> "OK", "ar n"/"dr n" -> the value it keeps for pin n, a tagged command ("CMD n\n" or
 * "CMDn||") -> "$ES#n", one-character remote keys -> nothing, any other text -> an echo. send()
 * makes it send a text by itself, and dropLink() drops the link.
 */
public class Robot {
    public static final String ADDRESS = "20:91:48:00:00:01";
    public static final String NAME = "Ebot";
    public static final int RSSI = -58;

    private static final Pattern READ = Pattern.compile("[ad]r (\\d+)");
    private static final Pattern TAGGED = Pattern.compile(".*(?: ([1-9])|([1-9])\\|\\|)");

    /** Its firmware version, the answer to "VEF" (over 100 means firmware present). */
    public int firmware = 105;
    private final Map<Integer, Integer> pins = new HashMap<>();
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private final BluetoothGattCharacteristic rxTx = new BluetoothGattCharacteristic(BluetoothLeService.UUID_HM_RX_TX,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // The GATT shadow lists services in hash order: fixed hashes list the serial service first.
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
        @Override
        public int hashCode() {
            return 1;
        }
    };
    private final BluetoothGattService battery = new BluetoothGattService(
            UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
        @Override
        public int hashCode() {
            return 2;
        }
    };
    private BluetoothGatt gatt;

    /**
     * Switches Bluetooth on, grants the app its Bluetooth permissions, and puts the robot in range:
     * the app's scans find it. The app's link state starts empty (see resetApp).
     */
    public static Robot install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        resetApp();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Application.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Robot robot = new Robot(adapter.getRemoteDevice(ADDRESS));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(robot.device, null, RSSI, 0L));
        return robot;
    }

    /**
     * Robolectric keeps static fields between tests: puts the app's link state (WelcomeActivity)
     * back to a new process's. A test that connected calls it when it ends (@After).
     */
    public static void resetApp() {
        WelcomeActivity.ResetAllStaticValues();
        WelcomeActivity.wDeviceRssi = Util.EMPTY;
        WelcomeActivity.wDeviceName = Util.EMPTY;
    }

    public final BluetoothDevice device;

    private Robot(BluetoothDevice device) {
        this.device = device;
        service.addCharacteristic(rxTx);
        shadowOf(device).setName(NAME);
        // A new GATT client: offer the service, take its writes, and accept the connection a
        // moment later (on the main looper), as a real peripheral does.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            final BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).addDiscoverableService(battery);
            shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    app.onCharacteristicWrite(g, c, status);
                    receive(new String(c.getValue()));
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                    app.onCharacteristicChanged(g, c);
                }
            });
            new Handler(Looper.getMainLooper()).post(newGatt::connect);
        });
    }

    /** Every text the app wrote to the robot, in order. */
    public List<String> sent() {
        return new ArrayList<>(sent);
    }

    /** The value the robot reads on a pin ("ar pin" / "dr pin"); pins start at 0. */
    public void setPin(int pin, int value) {
        pins.put(pin, value);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Sends a text to the app by itself (a notification on the RX characteristic). */
    public void send(String text) {
        if (connected()) {
            rxTx.setValue(text.getBytes());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rxTx);
        }
    }

    /** Drops the link by itself, as when the robot is switched off or out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void receive(String text) {
        sent.add(text);
        if (text.length() == 1) {
            return; // remote key
        }
        String command = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        Matcher read = READ.matcher(command);
        Matcher tagged = TAGGED.matcher(command);
        if (command.equals("VEF")) {
            send(firmware + "\n");
        } else if (command.equals("VEH") || command.equals("XX")) {
            send("OK\n");
        } else if (read.matches()) {
            Integer value = pins.get(Integer.parseInt(read.group(1)));
            send((value == null ? 0 : value) + "\n");
        } else if (tagged.matches()) {
            send("$ES#" + (tagged.group(1) != null ? tagged.group(1) : tagged.group(2)));
        } else {
            send(text);
        }
    }

    /**
     * Connects the app to the robot the way its home screen does: WelcomeActivity binds
     * BluetoothLeService, the scan screen lists the robot and a tap picks it, the service connects
     * and discovers, and the home screen's receiver marks the link connected. Returns the home screen.
     */
    public ActivityController<WelcomeActivity> connectApp() {
        ActivityController<WelcomeActivity> home = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        home.get().findViewById(R.id.ivBack).performClick();
        Intent scanIntent = shadowOf(home.get()).getNextStartedActivity();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup().get();
        shadowOf((ListView) scan.findViewById(R.id.ds_lv_devices)).performItemClick(0);
        shadowOf(home.get()).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }
}
