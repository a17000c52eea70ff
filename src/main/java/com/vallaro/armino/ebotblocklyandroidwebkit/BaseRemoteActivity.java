/*
 * Drives a remote-control screen that turns joystick moves and button taps into one-character
 * strings and writes them to a Bluetooth LE characteristic kept in static fields of
 * WelcomeActivity. Connection state lives in those shared static fields. A logo tap opens a scan
 * activity for a result, onActivityResult stores the chosen address and starts a connect, and a
 * receiver registered from onResume to onPause flips the state on disconnect or stores the
 * characteristics once services are discovered. BSendString writes nothing until both
 * characteristics are set and wConnected is true. A portrait dialog offers a keypad and arrow keys
 * that reuse the same click listener, sized from the screen width that AdjustLayout measured.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.ui.JoystickView;

import java.util.List;

public class BaseRemoteActivity extends AppCompatActivity {

    /**
     * Holds the activity itself as a Context so that dialogs and toasts built inside anonymous
     * listeners, where this would mean the listener, still get the activity.
     */
    private Context bmapp = this;

    /**
     * Only the disconnect and services-discovered actions change anything here; any other action
     * received through the filter falls through both branches.
     */
    private final BroadcastReceiver bGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                changeConnectionState(false);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The service list is read only when the shared service reference is set, because
                // getSupportedGattServices is called on it.
                if (WelcomeActivity.wBluetoothLeService != null)
                    displayGattServices(WelcomeActivity.wBluetoothLeService.getSupportedGattServices());
            }
        }
    };

    private JoystickView joystick;
    /**
     * Landscape keys; they are found and given the shared click listener in onCreate before
     * AdjustLayout sizes them.
     */
    private Button btnSwitch, btnF1, btnF2, btnF3, btnF4, btnF5, btnF6;
    /**
     * Dialog keys; they stay null until ShowVRemoteDialog finds them, so AdjustVLayout may only
     * run after that lookup.
     */
    private Button rv0, rv1, rv2, rv3, rv4, rv5, rv6, rv7, rv8, rv9, rvHash, rvStar, rvl, rvu, rvr, rvd, rvok;

    private TextView txtConnect;

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult; the two
     * uses must stay equal.
     */
    private final int bconnectIdentifier = 147;
    /**
     * Portrait dialog, replaced by a new instance on every tap of the switch button.
     */
    private Dialog mDialog;
    /**
     * True only during the 3000 ms window after a first back press.
     */
    private boolean bexit = false;

    /**
     * Pixel size captured by AdjustLayout and read later by AdjustVLayout, so the landscape layout
     * must be measured first.
     */
    private double screenWidth, screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        // Keeps the display on while the robot is being driven.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        joystick = findViewById(R.id.joystickView);

        ImageView imgLogo = findViewById(R.id.imgLogo);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logo works as a toggle: with no link it opens the scanner, with a link it
                // asks before disconnecting.
                if (!WelcomeActivity.wConnected)
                    openConnectActivity();
                else {
                    new AlertDialog.Builder(bmapp)
                            .setTitle(R.string.disconnect)
                            .setMessage(Html.fromHtml("Do you want to disconnect from <b><font color='#00acee'>" + WelcomeActivity.wDeviceName + "</font></b>?"))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the service exists its disconnect is called, otherwise
                                    // the shared static connection values are reset directly;
                                    // either way the label flips at once instead of waiting for
                                    // the disconnect broadcast.
                                    if (WelcomeActivity.wBluetoothLeService != null) WelcomeActivity.wBluetoothLeService.disconnect();
                                    else WelcomeActivity.ResetAllStaticValues();
                                    changeConnectionState(false);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
        });

        txtConnect = findViewById(R.id.txtConnect);

        btnSwitch = findViewById(R.id.remoteSwitch);
        btnSwitch.setOnClickListener(btnClick);

        btnF1 = findViewById(R.id.btnF1);
        btnF1.setOnClickListener(btnClick);
        btnF2 = findViewById(R.id.btnF2);
        btnF2.setOnClickListener(btnClick);
        btnF3 = findViewById(R.id.btnF3);
        btnF3.setOnClickListener(btnClick);
        btnF4 = findViewById(R.id.btnF4);
        btnF4.setOnClickListener(btnClick);
        btnF5 = findViewById(R.id.btnF5);
        btnF5.setOnClickListener(btnClick);
        btnF6 = findViewById(R.id.btnF6);
        btnF6.setOnClickListener(btnClick);

        // Must run after every button above has been found, because it sets layout params on each
        // of them.
        AdjustLayout();

        //Joysticks
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                // only the four main directions move; anything else stops
                switch (direction) {
                    case 1: BSendString("R"); break;
                    case 3: BSendString("U"); break;
                    case 5: BSendString("L"); break;
                    case 7: BSendString("D"); break;
                    default: BSendString("S");
                }
            }
        }, 100L);

        // Restores the connected label when this screen opens over a link already set up
        // elsewhere, with the service, a non-empty address and both characteristics present.
        if (WelcomeActivity.wBluetoothLeService != null && WelcomeActivity.wConnected && !WelcomeActivity.wDeviceAddress.isEmpty()
                && WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
            changeConnectionState(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the pair stays balanced; broadcasts sent
        // while the screen is paused are not seen.
        registerReceiver(bGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Reconnects to the saved address only when both the address and RSSI strings are
        // non-empty; these strings must be non-null here since isEmpty is called on them.
        if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty() && WelcomeActivity.wBluetoothLeService != null)
            WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Double press to leave. The first press shows a toast and arms bexit, a second press
        // within 3000 ms finishes, and the posted runnable disarms it. Example: presses at 0 s and
        // 2 s exit, while presses at 0 s and 4 s only show the toast twice.
        if (bexit)
            finish();
        else {
            showMessage(getString(R.string.press_again_to_go_back));
            bexit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bexit = false;
                }
            }, 3000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scan request returning result code 56 is handled; any other result leaves the
        // saved device untouched.
        if (requestCode == bconnectIdentifier) {
            if (resultCode == 56) {
                try {
                    // If data is null this call throws, and the catch below shows the exception
                    // message as a toast.
                    WelcomeActivity.wDeviceAddress = data.getStringExtra(Util.EXTRA_DEVICE_ADDRESS);
                    WelcomeActivity.wDeviceRssi = data.getStringExtra(Util.EXTRA_DEVICE_RSSI);
                    // When an extra is missing or the service is unset, both strings are reset to
                    // empty so the later isEmpty checks in onResume and the retry button never see
                    // null.
                    if (WelcomeActivity.wDeviceAddress != null && WelcomeActivity.wDeviceRssi != null && WelcomeActivity.wBluetoothLeService != null)
                    {
                        if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty()) {
                            // The progress dialog goes up before connecting; displayGattServices
                            // dismisses it once the characteristic is found.
                            ShowConnectionProgress();
                            WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
                        }
                    } else {
                        WelcomeActivity.wDeviceAddress = "";
                        WelcomeActivity.wDeviceRssi = "";
                    }
                } catch (Exception e) {
                    showMessage(e.getMessage());
                }
            }
        }
    }

    /**
     * Sizes the landscape layout from the display. The main box is 80% by 60% of the screen and
     * splits 40/20/40 into left, middle and right columns. Example on 2000x1000: main 1600x600
     * with 160 px side margins and a 30 px bottom margin, left 640 wide and 540 tall, middle 320,
     * right 640, joystick 640 square, left keys 192 square, F5 and F6 128x80, logo 192 square.
     */
    public void AdjustLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        LinearLayout mainContainer = findViewById(R.id.mainContainer);
        LinearLayout leftContainer = findViewById(R.id.leftContainer);
        LinearLayout midContainer = findViewById(R.id.midContainer);
        LinearLayout rightContainer = findViewById(R.id.rightContainer);
        ImageView imgLogo = findViewById(R.id.imgLogo);
        Button button = findViewById(R.id.button);

        int mainContainerWidth = (int)(screenWidth * 0.8);
        int mainContainerHeight = (int)(screenHeight * 0.6);
        int leftContainerWidth = (int)(mainContainerWidth * 0.4);
        int midContainerWidth = (int)(mainContainerWidth * 0.2);
        int rightContainerWidth = (int)(mainContainerWidth * 0.4);

        FrameLayout.LayoutParams mainContainerLayoutParams = new FrameLayout.LayoutParams(mainContainerWidth, mainContainerHeight);
        int marginLR = (int)(mainContainerWidth * 0.1);
        int marginBottom = (int)(mainContainerHeight * 0.05);
        mainContainerLayoutParams.setMargins(marginLR, 0, marginLR, marginBottom);
        LinearLayout.LayoutParams leftContainerLayoutParams = new LinearLayout.LayoutParams(leftContainerWidth, (int)(mainContainerHeight * 0.9));
        LinearLayout.LayoutParams midContainerLayoutParams = new LinearLayout.LayoutParams(midContainerWidth, mainContainerHeight);
        LinearLayout.LayoutParams rightContainerLayoutParams = new LinearLayout.LayoutParams(rightContainerWidth, mainContainerHeight);
        mainContainerLayoutParams.gravity = Gravity.CENTER;
        leftContainerLayoutParams.gravity = Gravity.CENTER;
        mainContainer.setLayoutParams(mainContainerLayoutParams);
        leftContainer.setLayoutParams(leftContainerLayoutParams);
        midContainer.setLayoutParams(midContainerLayoutParams);
        rightContainer.setLayoutParams(rightContainerLayoutParams);

        // The joystick is a square whose side equals the left column width.
        int joyDimensions = leftContainerWidth;
        LinearLayout.LayoutParams joyLayoutParams = new LinearLayout.LayoutParams(joyDimensions, joyDimensions);
        joystick.setLayoutParams(joyLayoutParams);

        int lKeyDimensions = (int)(leftContainerWidth * 0.3);
        LinearLayout.LayoutParams btnLKeyLayoutParams = new LinearLayout.LayoutParams(lKeyDimensions, lKeyDimensions);
        btnLKeyLayoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(btnLKeyLayoutParams);
        // One LayoutParams instance is shared by button and btnF1 to btnF4, so any later change to
        // it resizes all five.
        btnF1.setLayoutParams(btnLKeyLayoutParams);
        btnF2.setLayoutParams(btnLKeyLayoutParams);
        btnF3.setLayoutParams(btnLKeyLayoutParams);
        btnF4.setLayoutParams(btnLKeyLayoutParams);

        int fKeyHeight = (int)(midContainerWidth * 0.25);
        int fKeyWidth = (int)(midContainerWidth * 0.4);
        LinearLayout.LayoutParams btnF5LayoutParams = new LinearLayout.LayoutParams(fKeyWidth, fKeyHeight);
        btnF5LayoutParams.gravity = Gravity.CENTER;
        btnF5.setLayoutParams(btnF5LayoutParams);
        // F5 and F6 also share one params object sized from the middle column.
        btnF6.setLayoutParams(btnF5LayoutParams);

        int imgDimensions = (int)(midContainerWidth * 0.6);
        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(imgDimensions, imgDimensions);
        imgLayoutParams.gravity = Gravity.CENTER;
        imgLogo.setLayoutParams(imgLayoutParams);
    }

    /**
     * Sizes the portrait dialog from screenWidth. Example with screenWidth 2000: main 764x1820,
     * top 649x182, middle 649x964, bottom 673 square. That gives keypad keys of 192 with 14 px
     * margins, arrow keys of 188, and a logo of 163. It needs mDialog and every rv field assigned
     * first.
     */
    public void AdjustVLayout() {
        LinearLayout mainVContainer = mDialog.findViewById(R.id.mainVContainer);
        LinearLayout topVContainer = mDialog.findViewById(R.id.topVContainer);
        LinearLayout midVContainer = mDialog.findViewById(R.id.midVContainer);
        LinearLayout bottomVContainer = mDialog.findViewById(R.id.bottomVContainer);
        ImageView imgVLogo = mDialog.findViewById(R.id.imgVLogo);

        int mainContainerHeight = (int)(screenWidth * 0.91); //parent is rotated
        int mainContainerWidth = (int)(mainContainerHeight * 0.42);

        int topContainerWidth = (int)(mainContainerWidth * 0.85);
        int topContainerHeight = (int)(mainContainerHeight * 0.1);
        int midContainerHeight = (int)(mainContainerHeight * 0.53);
        int bottomContainerDimension = (int)(mainContainerHeight * 0.37);

        RelativeLayout.LayoutParams mainVContainerLayoutParams = new RelativeLayout.LayoutParams(mainContainerWidth, mainContainerHeight);
        mainVContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        LinearLayout.LayoutParams topVContainerLayoutParams = new LinearLayout.LayoutParams(topContainerWidth, topContainerHeight);
        LinearLayout.LayoutParams midVContainerLayoutParams = new LinearLayout.LayoutParams(topContainerWidth, midContainerHeight);
        LinearLayout.LayoutParams bottomVContainerLayoutParams = new LinearLayout.LayoutParams(bottomContainerDimension, bottomContainerDimension);
        topVContainerLayoutParams.gravity = Gravity.CENTER;
        mainVContainer.setLayoutParams(mainVContainerLayoutParams);
        topVContainer.setLayoutParams(topVContainerLayoutParams);
        midVContainer.setLayoutParams(midVContainerLayoutParams);
        bottomVContainer.setLayoutParams(bottomVContainerLayoutParams);

        // A fifth of the middle height per key leaves room for four keypad rows plus margins.
        int numKeyDimensions = (int)(midContainerHeight * 0.2);
        LinearLayout.LayoutParams numKeysLayoutParams = new LinearLayout.LayoutParams(numKeyDimensions, numKeyDimensions);
        int marginTopBottom = (int)(midContainerHeight * 0.015);
        numKeysLayoutParams.setMargins(marginTopBottom, marginTopBottom, marginTopBottom, marginTopBottom);
        numKeysLayoutParams.gravity = Gravity.CENTER;
        rv1.setLayoutParams(numKeysLayoutParams);
        rv2.setLayoutParams(numKeysLayoutParams);
        rv3.setLayoutParams(numKeysLayoutParams);
        rv4.setLayoutParams(numKeysLayoutParams);
        rv5.setLayoutParams(numKeysLayoutParams);
        rv6.setLayoutParams(numKeysLayoutParams);
        rv7.setLayoutParams(numKeysLayoutParams);
        rv8.setLayoutParams(numKeysLayoutParams);
        rv9.setLayoutParams(numKeysLayoutParams);
        rvStar.setLayoutParams(numKeysLayoutParams);
        rv0.setLayoutParams(numKeysLayoutParams);
        rvHash.setLayoutParams(numKeysLayoutParams);

        int remoteKeysDimension = (int)(bottomContainerDimension * 0.28);
        LinearLayout.LayoutParams remoteKeysLayoutParams = new LinearLayout.LayoutParams(remoteKeysDimension, remoteKeysDimension);
        remoteKeysLayoutParams.gravity = Gravity.CENTER;
        rvl.setLayoutParams(remoteKeysLayoutParams);
        rvu.setLayoutParams(remoteKeysLayoutParams);
        rvr.setLayoutParams(remoteKeysLayoutParams);
        rvd.setLayoutParams(remoteKeysLayoutParams);
        rvok.setLayoutParams(remoteKeysLayoutParams);

        int imgVDimension = (int)(topContainerHeight * 0.9);
        LinearLayout.LayoutParams imgVLayoutParams = new LinearLayout.LayoutParams(imgVDimension, imgVDimension);
        imgVLayoutParams.gravity = Gravity.CENTER;
        imgVLogo.setLayoutParams(imgVLayoutParams);
    }

    /**
     * One listener serves both the landscape buttons and the dialog keys, mapping each view id to
     * one character. F1 and rv1 both send "1", and rvok sends "S", the same stop the joystick
     * sends outside its four directions.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.remoteSwitch:
                    ShowVRemoteDialog();
                    break;
                case R.id.btnF1: BSendString("1"); break;
                case R.id.btnF2: BSendString("2"); break;
                case R.id.btnF3: BSendString("3"); break;
                case R.id.btnF4: BSendString("4"); break;
                case R.id.btnF5: BSendString("5"); break;
                case R.id.btnF6: BSendString("6"); break;
                case R.id.rv0: BSendString("0"); break;
                case R.id.rv1: BSendString("1"); break;
                case R.id.rv2: BSendString("2"); break;
                case R.id.rv3: BSendString("3"); break;
                case R.id.rv4: BSendString("4"); break;
                case R.id.rv5: BSendString("5"); break;
                case R.id.rv6: BSendString("6"); break;
                case R.id.rv7: BSendString("7"); break;
                case R.id.rv8: BSendString("8"); break;
                case R.id.rv9: BSendString("9"); break;
                case R.id.rvStar: BSendString("*"); break;
                case R.id.rvHash: BSendString("#"); break;
                case R.id.rvl: BSendString("L"); break;
                case R.id.rvu: BSendString("U"); break;
                case R.id.rvr: BSendString("R"); break;
                case R.id.rvd: BSendString("D"); break;
                case R.id.rvok: BSendString("S"); break;
            }
        }
    };

    /**
     * Builds a fresh full-screen dialog on each call, locks the activity to portrait, wires all
     * seventeen keys to btnClick, sizes them, and shows the dialog. Cancelling returns to
     * landscape. Any exception during setup is swallowed, so no dialog appears in that case.
     */
    private void ShowVRemoteDialog() {
        try {
            mDialog = new Dialog(bmapp, R.style.FullscreenTheme);
            mDialog.setContentView(R.layout.dialog_vremote);
            mDialog.setCancelable(true);

            // Portrait is requested before the dialog layout is sized.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            rv1 = mDialog.findViewById(R.id.rv1);
            rv1.setOnClickListener(btnClick);
            rv2 = mDialog.findViewById(R.id.rv2);
            rv2.setOnClickListener(btnClick);
            rv3 = mDialog.findViewById(R.id.rv3);
            rv3.setOnClickListener(btnClick);
            rv4 = mDialog.findViewById(R.id.rv4);
            rv4.setOnClickListener(btnClick);
            rv5 = mDialog.findViewById(R.id.rv5);
            rv5.setOnClickListener(btnClick);
            rv6 = mDialog.findViewById(R.id.rv6);
            rv6.setOnClickListener(btnClick);
            rv7 = mDialog.findViewById(R.id.rv7);
            rv7.setOnClickListener(btnClick);
            rv8 = mDialog.findViewById(R.id.rv8);
            rv8.setOnClickListener(btnClick);
            rv9 = mDialog.findViewById(R.id.rv9);
            rv9.setOnClickListener(btnClick);
            rvStar = mDialog.findViewById(R.id.rvStar);
            rvStar.setOnClickListener(btnClick);
            rv0 = mDialog.findViewById(R.id.rv0);
            rv0.setOnClickListener(btnClick);
            rvHash = mDialog.findViewById(R.id.rvHash);
            rvHash.setOnClickListener(btnClick);
            rvl = mDialog.findViewById(R.id.rvl);
            rvl.setOnClickListener(btnClick);
            rvu = mDialog.findViewById(R.id.rvu);
            rvu.setOnClickListener(btnClick);
            rvok = mDialog.findViewById(R.id.rvok);
            rvok.setOnClickListener(btnClick);
            rvr = mDialog.findViewById(R.id.rvr);
            rvr.setOnClickListener(btnClick);
            rvd = mDialog.findViewById(R.id.rvd);
            rvd.setOnClickListener(btnClick);

            // Runs only after all the lookups above, because it sets params on each rv field and a
            // missed one would throw.
            AdjustVLayout();

            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back or an outside touch cancels the dialog; dismissing it and going back to
                    // landscape undoes the orientation lock set when it opened.
                    mDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });

            mDialog.show();

        } catch (Exception e) {

        }
    }

    public void showMessage(String message) {
        Toast.makeText(bmapp, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The scanner's answer comes back through onActivityResult under bconnectIdentifier.
     */
    private void openConnectActivity() {
        Intent intent = new Intent(this, DeviceScanActivity.class);
        startActivityForResult(intent, bconnectIdentifier);
    }

    /**
     * Writes the shared flag and updates the label. When connected it shows the disconnect text in
     * red, and when not connected it shows the connect text in its own color.
     */
    private void changeConnectionState(boolean connected) {
        WelcomeActivity.wConnected = connected;
        if (connected) {
            txtConnect.setText(R.string.disconnect);
            txtConnect.setTextColor(getResources().getColor(R.color.red));
        } else {
            txtConnect.setText(R.string.connect);
            txtConnect.setTextColor(getResources().getColor(R.color.remote_connect_color));
        }
    }

    /**
     * Looks up the UUID_HM_RX_TX characteristic in each service in order; TX and RX get the same
     * object because both use that one UUID. A null list returns without touching state.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            WelcomeActivity.wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            WelcomeActivity.wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (WelcomeActivity.wcharacteristicTX != null) break;
        }
        // Only a found characteristic closes the progress dialog and marks the link connected; if
        // none is found, the dialog's timer later offers a retry.
        if (WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
            if (TryAgainDialog != null) TryAgainDialog.dismiss();
            changeConnectionState(true);
        }
    }

    /**
     * Static because it reads no instance state; the receiver is registered with the filter it
     * returns.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Sends only while connected, with a non-empty value, both characteristics and the service
     * set; otherwise the value is dropped without notice. Each send pauses 100 ms on the calling
     * thread, stores the bytes in the platform default charset (so "R" becomes one byte), writes
     * the characteristic, then enables notifications on RX again.
     */
    private void BSendString(String val) {
        if(WelcomeActivity.wConnected && !val.isEmpty() && WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null && WelcomeActivity.wBluetoothLeService != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            WelcomeActivity.wcharacteristicTX.setValue(val.getBytes());
            WelcomeActivity.wBluetoothLeService.writeCharacteristic(WelcomeActivity.wcharacteristicTX);
            WelcomeActivity.wBluetoothLeService.setCharacteristicNotification(WelcomeActivity.wcharacteristicRX, true);
        }
    }

    /**
     * Set by ShowConnectionProgress and read by displayGattServices and the delayed runnables
     * below.
     */
    Dialog TryAgainDialog = null;
    /**
     * Shows a non-cancelable connecting dialog. After 10000 ms it reveals the retry button and the
     * cant_connect text. Each retry tap reconnects and arms another 10000 ms timer, so the button
     * hides during an attempt and reappears if the characteristic is not found in time.
     */
    public void ShowConnectionProgress() {
        TryAgainDialog = new Dialog(bmapp);
        TryAgainDialog.setContentView(R.layout.dialog_tryagain);
        TryAgainDialog.setCancelable(false);
        TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ProgressBar prog = TryAgainDialog.findViewById(R.id.dia_try_prog);
        final TextView textView = TryAgainDialog.findViewById(R.id.dia_try_txt);
        final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
        // Hidden until the first timeout, so the user cannot retry while the first attempt is
        // running.
        btnTry.setVisibility(View.GONE);

        textView.setText(R.string.connecting);
        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry reconnects only when the saved address and RSSI are non-empty and the
                // service is set; otherwise the tap does nothing.
                if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty() && WelcomeActivity.wBluetoothLeService != null) {
                    WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
                    btnTry.setVisibility(View.GONE);
                    textView.setText(R.string.connecting);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TryAgainDialog != null && btnTry != null) {
                                btnTry.setVisibility(View.VISIBLE);
                                textView.setText(R.string.cant_connect);
                            }
                        }
                    }, 10000);
                }
            }
        });

        // The first timeout is armed when the dialog opens; a successful discovery dismisses the
        // dialog before this runnable changes the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TryAgainDialog != null && btnTry != null) {
                    btnTry.setVisibility(View.VISIBLE);
                    textView.setText(R.string.cant_connect);
                }
            }
        }, 10000);

        TryAgainDialog.show();
    }

}
