/*
 * Launcher screen that asks for runtime permissions, starts and binds the BLE service, and opens
 * the other screens when their images are tapped, after a short bounce animation. Connection state
 * lives in public static fields that other activities can read. The scan activity returns a device
 * address and RSSI through onActivityResult, which asks the bound service to connect. The GATT
 * receiver, registered only between onResume and onPause, hears service discovery;
 * displayGattServices then stores the characteristic and sets wConnected. The remote and terminal
 * buttons need wConnected and otherwise open the scan screen, while the auto-connect checkbox
 * mirrors a stored preference.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.MyBounceInterpolator;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.NetworkCheck;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PermissionsUtil;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The static fields below outlive any one instance of this activity; they change only through the
 * Reset methods, onActivityResult, displayGattServices, the service callbacks and onDestroy.
 */
public class WelcomeActivity extends AppCompatActivity {

    //activity result identifiers
    private final int wconnectIdentifier = 258;
    /**
     * Evaluated once, when the class loads, from the running device's API level.
     */
    public static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Address, name and RSSI start as Util.EMPTY rather than null, so the isEmpty() checks in
     * onResume and on the retry button can run before any device has been chosen.
     */
    public static String wDeviceAddress = Util.EMPTY;
    public static String wDeviceName = Util.EMPTY;
    public static String wDeviceRssi = Util.EMPTY;
    public static String wLang = Util.EN;
    /**
     * Set true only in displayGattServices after the characteristic is found; cleared by the Reset
     * methods or when the service fails to initialize.
     */
    public static boolean wConnected = false;
    /**
     * Loaded from PrefManager in onCreate and written back on each checkbox change.
     */
    public static boolean wAutoConnect = false;
    public static BluetoothLeService wBluetoothLeService;
    /**
     * TX and RX are both looked up with the same UUID in displayGattServices, so when found they
     * hold the same characteristic.
     */
    public static BluetoothGattCharacteristic wcharacteristicTX = null;
    public static BluetoothGattCharacteristic wcharacteristicRX = null;
    /**
     * Assigned when the instance is constructed; used for toasts, preferences, animations and the
     * progress dialog.
     */
    private Context context = this;
    private PrefManager prefManager;
    /**
     * Set by the first back press and cleared 3 seconds later by onBackPressed's delayed runnable.
     */
    private boolean exit = false;
    private NetworkCheck networkCheck;
    private CheckBox chkConnect;

    private ImageView imgRemote, imgEbot, imgMqtt, imgBle, imgMedia;

    /**
     * Stays null until ShowConnectionProgress first runs; the delayed callbacks check it before
     * touching the dialog views.
     */
    Dialog TryAgainDialog = null;

    private void checkPermissions() {
        PermissionsUtil.askPermissions(this);
    }

    /**
     * Only request code PERMISSION_ALL is handled; other codes fall through with no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionsUtil.PERMISSION_ALL: {
                // An empty result array, as when the request is interrupted, leaves everything as
                // it is.
                if (grantResults.length > 0) {
                    // Collects the indices of permissions the system would still explain, i.e.
                    // denied ones not marked "don't ask again"; for example, with three
                    // permissions and only the second denied, requestAgain holds [1].
                    List<Integer> requestAgain = new ArrayList<>();
                    for (int i = 0; i < permissions.length; i++) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            requestAgain.add(i);
                        }
                    }
                    int size = requestAgain.size();
                    // Returns with no dialog when nothing needs asking again, which covers the
                    // case where every permission was granted.
                    if (size == 0) {
                        return;
                    }
                    boolean isAllAllow = true;
                    // The loop condition stops at the first denied index, so isAllAllow ends false
                    // as soon as one permission is refused.
                    for (int i = 0; i < size && isAllAllow; i++) {
                        if (grantResults[requestAgain.get(i)] == PackageManager.PERMISSION_GRANTED) {
                            isAllAllow = true;
                        } else {
                            isAllAllow = false;
                        }
                    }
                    if (!isAllAllow) {
                        // The dialog cannot be dismissed; its OK button requests the permissions
                        // again, so it repeats until they are granted or the system stops offering
                        // them.
                        showDialogNotCancelable(getString(R.string.permissions_mandatory),
                                getString(R.string.all_the_permissions_are_required_for_this_app),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPermissions();
                                    }
                                });
                    }
                }
            }
        }
    }

    private void showDialogNotCancelable(String title, String msg, DialogInterface.OnClickListener submitListener) {
        // One OK button only, and setCancelable(false) blocks dismissal by the back key or an
        // outside touch.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, submitListener)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Runs on every onCreate, before the views are set up.
        checkPermissions();

        //initialize the view items
        imgRemote = findViewById(R.id.btnRemote);
        imgEbot = findViewById(R.id.btnEbot);
        imgBle = findViewById(R.id.btnBle);
        imgMqtt = findViewById(R.id.btnMqtt);

        imgMedia = findViewById(R.id.btnMedia);

        chkConnect = findViewById(R.id.chkAutoConnect);
        ImageView ivgear = findViewById(R.id.wa_iv_gear);

        ImageView ivback = findViewById(R.id.ivBack);

        TextView txtCbit = findViewById(R.id.txtCbit);
        ImageView imgCbit = findViewById(R.id.imgCbit);


        // One listener serves every clickable view and dispatches on the view id.
        txtCbit.setOnClickListener(cbitLinkClick);
        imgCbit.setOnClickListener(cbitLinkClick);

        // set on click listeners
        imgRemote.setOnClickListener(cbitLinkClick);
        imgEbot.setOnClickListener(cbitLinkClick);
        imgBle.setOnClickListener(cbitLinkClick);
        imgMqtt.setOnClickListener(cbitLinkClick);

        imgMedia.setOnClickListener(cbitLinkClick);


        ivback.setOnClickListener(cbitLinkClick);
        ivgear.setOnClickListener(cbitLinkClick);

        //initialize the preference manager to save setting
        prefManager = new PrefManager(context);

        // Preferences are copied into the static fields before the checkbox is initialised from
        // them.
        wAutoConnect = prefManager.isAutoConnect();
        wLang = prefManager.getLang();

        // setChecked is called before the listener is attached, so the initial value neither saves
        // the preference again nor schedules a hide.
        chkConnect.setChecked(wAutoConnect);
        chkConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wAutoConnect = isChecked;
                prefManager.setIsAutoConnect(wAutoConnect);
                // Every toggle schedules its own hide 5 seconds later, so quick toggles queue
                // several hides.
                chkConnect.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chkConnect.setVisibility(View.GONE);
                    }
                }, 5000);

            }
        });

        // Only the MQTT button consults this network check.
        networkCheck = new NetworkCheck(context);

        // start BLE service to handle the hardware bluetooth
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Starting the service before binding keeps it alive as a started service after onDestroy
        // unbinds.
        startService(gattServiceIntent);
        // Binding completes asynchronously in wServiceConnection, so wBluetoothLeService can still
        // be null in the first onResume.
        bindService(gattServiceIntent, wServiceConnection, BIND_AUTO_CREATE);

    }

    // listen to the menu buttons to start its activities
    private View.OnClickListener cbitLinkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The animation and interpolator are built on every click, even for cases that never
            // animate.
            Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.bounce);
            MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
            myAnim.setInterpolator(interpolator);
            switch (v.getId()) {
                case R.id.txtCbit:
                case R.id.imgCbit:
                    // Opens the website with ACTION_VIEW, so the system picks a browser.
                    Uri uri = Uri.parse(Util.EBOT_WEBSITE);
                    Intent cbitlinkintent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(cbitlinkintent);
                    break;
                case R.id.btnRemote:
                    imgRemote.startAnimation(myAnim);
                    // The 1 second delay lets the bounce play first; wConnected is read when the
                    // runnable fires, not at the time of the click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!wConnected) {
                                openConnectActivity();
                            } else
                                openRemoteActivity();
                        }
                    }, 1000);
                    break;
                case R.id.btnEbot:
                    imgEbot.startAnimation(myAnim);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openEbotActivity();
                        }
                    }, 1000);
                    break;
                case R.id.btnBle:
                    imgBle.startAnimation(myAnim);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!wConnected) {
                                openConnectActivity();
                            } else
                                openTerminalActivity();
                        }
                    }, 1000);
                    break;

                case R.id.btnMqtt:
                    // Network state is checked before animating; when offline only a toast is
                    // shown.
                    if (networkCheck.isConnected()) {
                        imgMqtt.startAnimation(myAnim);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openMqttActivity();
                            }
                        }, 1000);

                    } else {
                        showMessage("Please connect to Internet");
                    }
                    break;
                case R.id.btnMedia:
                    imgMedia.startAnimation(myAnim);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMediaActivity();
                        }
                    }, 1000);
                    break;

                case R.id.ivBack:
                    // The back arrow opens the scan screen only while disconnected and does
                    // nothing otherwise.
                    if (!wConnected) {
                        openConnectActivity();
                    }
                    break;
                case R.id.wa_iv_gear:

                    // A hidden checkbox is shown for 5 seconds; an already visible one just gets
                    // one more delayed hide queued.
                    if (chkConnect.getVisibility() == View.GONE) {
                        chkConnect.setVisibility(View.VISIBLE);
                        chkConnect.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chkConnect.setVisibility(View.GONE);
                            }
                        }, 5000);
                    } else {
                        chkConnect.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                chkConnect.setVisibility(View.GONE);
                            }
                        }, 5000);
                    }
                    break;

            }

        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection wServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast holds only for the in-process binder that BluetoothLeService.LocalBinder
            // provides.
            wBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // On a failed initialize the service reference is kept, but the device is marked as
            // not connected.
            if (!wBluetoothLeService.initialize()) {
                wConnected = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // This also clears wBluetoothLeService. The binding stays until onDestroy unbinds it.
            ResetAllStaticValues();
            showMessage(getString(R.string.service_disonnected));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only while this screen is resumed, so GATT broadcasts sent while
        // another screen is in front do not reach it.
        registerReceiver(tGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Reconnects on return to this screen, for example from the remote screen, but only when a
        // device was stored and the service is already bound.
        if ((!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) && (wBluetoothLeService != null)) {
            wBluetoothLeService.connect(wDeviceAddress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registerReceiver call in onResume.
        unregisterReceiver(tGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the binding is released even when the service never connected
        // or onServiceDisconnected already cleared the reference.
        unbindService(wServiceConnection);
        wBluetoothLeService = null;
    }

    // exit the activity when back button is pressed. show message if confirm
    @Override
    public void onBackPressed() {
        if (exit) {
            // A second press within the 3 second window closes the activity.
            finish();
        } else {
            showMessage(getString(R.string.press_again_to_close_ebot));
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan screen's request code with result code 56 is handled; other results leave
        // the stored device unchanged.
        if (requestCode == wconnectIdentifier && resultCode == 56) {
            try {
                // A null data intent throws here, before either field changes, and the exception
                // message is shown as a toast.
                wDeviceAddress = data.getStringExtra(Util.EXTRA_DEVICE_ADDRESS);
                wDeviceRssi = data.getStringExtra(Util.EXTRA_DEVICE_RSSI);

                // A connection attempt needs both extras and a bound service; non-null but empty
                // extras do nothing, and the fields keep those empty values.
                if ((wDeviceAddress != null && wDeviceRssi != null) && (wBluetoothLeService != null)) {
                    if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) {
                        ShowConnectionProgress();
                        wBluetoothLeService.connect(wDeviceAddress);
                    }
                } else {
                    // Either missing extra or an unbound service clears both fields, so onResume
                    // will not try to reconnect.
                    wDeviceAddress = Util.EMPTY;
                    wDeviceRssi = Util.EMPTY;
                }
            } catch (Exception e) {
                showMessage(e.getMessage());
            }
        }
    }

    // Start event activities using an intent
    private void openRemoteActivity() {
        Intent intent = new Intent(this, BaseRemoteActivity.class);
        // All feature screens share request code 10, which onActivityResult ignores.
        startActivityForResult(intent, 10);
    }

    private void openEbotActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, 10);
    }

    private void openMqttActivity() {
        Intent intent = new Intent(this, MqttActivity.class);
        startActivityForResult(intent, 10);
    }

    private void openTerminalActivity() {
        Intent intent = new Intent(this, TerminalActivity.class);
        startActivityForResult(intent, 10);
    }

    private void openMediaActivity() {
        Intent intent = new Intent(this, MediaActivity.class);
        startActivityForResult(intent, 10);
    }

    private void openConnectActivity() {
        Intent intent = new Intent(this, DeviceScanActivity.class);
        // Only this launch uses wconnectIdentifier, so only scan results reach the connection
        // logic.
        startActivityForResult(intent, wconnectIdentifier);
    }


    /* util functions */
    // utility function to show message
    private void showMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // reset bluetooth values
    public static void ResetBasicStaticValues() {
        // wDeviceRssi is kept, but with the address emptied the reconnect checks in onResume and
        // on the retry button fail until a new device is picked.
        wConnected = false;
        wDeviceAddress = Util.EMPTY;
    }

    // reset all values and object
    public static void ResetAllStaticValues() {
        ResetBasicStaticValues();

        wcharacteristicTX = null;
        wcharacteristicRX = null;
        // Dropping the service reference stops onResume, onActivityResult and the receiver from
        // calling into the service.
        wBluetoothLeService = null;
    }

    // Iterates through the supported GATT Services/Characteristics.
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        // A null list leaves the characteristics and wConnected as they were.
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (wcharacteristicTX != null) break;
        }

        // Both fields are non-null only when a service holding the UUID was found; otherwise the
        // loop leaves them null and wConnected is not touched.
        if ((wcharacteristicTX != null) && (wcharacteristicRX != null)) {
            wConnected = true;

            // Closes the connecting dialog if one was ever shown; connecting from onResume shows
            // no dialog.
            if (TryAgainDialog != null) {
                TryAgainDialog.dismiss();
            }
            showMessage(getString(R.string.connected));
        }
    }

    private final BroadcastReceiver tGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // if disonnected
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                showMessage(getString(R.string.disonnected));
            }

            // if service discovered
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery is what triggers the characteristic lookup, and only while the
                // service is bound.
                if (wBluetoothLeService != null)
                    displayGattServices(wBluetoothLeService.getSupportedGattServices());
            }

        }
    };

    /**
     * Only these two actions reach tGattUpdateReceiver; any other broadcast is filtered out by the
     * system.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    // shows a connecting dialog that offers a retry after 10 seconds
    public void ShowConnectionProgress() {
        // Each call builds a new dialog and replaces the reference; an earlier dialog is not
        // dismissed here.
        TryAgainDialog = new Dialog(context);
        TryAgainDialog.setContentView(R.layout.dialog_tryagain);
        TryAgainDialog.setCancelable(false);
        // The transparent window background leaves only the dialog layout visible.
        TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final ProgressBar pbar = TryAgainDialog.findViewById(R.id.dia_try_prog);
        final TextView textView = TryAgainDialog.findViewById(R.id.dia_try_txt);
        final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
        // The retry button stays hidden for the first 10 seconds of each attempt.
        btnTry.setVisibility(View.GONE);
        textView.setText(R.string.connecting);
        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry calls connect again, hides the button and starts another 10 second
                // timer, but only while a device is stored and the service is bound.
                if ((!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) && (wBluetoothLeService != null)) {
                    wBluetoothLeService.connect(wDeviceAddress);
                    btnTry.setVisibility(View.GONE);
                    textView.setText(R.string.connecting);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TryAgainDialog != null) {
                                btnTry.setVisibility(View.VISIBLE);
                                textView.setText(R.string.cant_connect);
                            }
                        }
                    }, 10000);
                }
            }
        });
        // After 10 seconds the connecting text becomes the can't-connect text and the retry button
        // appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TryAgainDialog != null) {
                    btnTry.setVisibility(View.VISIBLE);
                    textView.setText(R.string.cant_connect);
                }
            }
        }, 10000);
        // The dialog is shown last, after its views and timer are set up.
        TryAgainDialog.show();
    }


}
