/*
 * Shows one media project taken from the shared mJsonList and lists its command-to-media entries.
 * While a run is active, it plays pictures, sounds and videos in response to command strings read
 * from a Bluetooth LE device. onCreate finds the project by the index passed in the intent, and
 * createMediaList fills dataArrayList, which DataListAdapter displays. Pressing play starts a
 * worker thread in runMedia that keeps calling ReadMediaEbot while isMediaRunning is true and
 * hands each response to ProcessResponse on the UI thread. ProcessResponse opens one of three
 * full-screen dialogs, records the trigger in imageList, audioList or videoList, and schedules its
 * removal after the entry's time. stopMedia ends the run, and the connection state shared with
 * WelcomeActivity through static fields is kept current by a receiver registered between onResume
 * and onPause.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.media;

import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.BitmapUtils;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.ResetAllStaticValues;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wBluetoothLeService;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wConnected;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wDeviceAddress;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wDeviceName;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wDeviceRssi;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wcharacteristicRX;
import static com.vallaro.armino.ebotblocklyandroidwebkit.WelcomeActivity.wcharacteristicTX;
import static com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity.ReadMediaEbot;
import static com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity.isMediaRunning;
import static com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity.mJsonList;
import static com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity.mediaResponse;

/**
 * Connection state lives in static fields imported from WelcomeActivity, and run state lives in
 * statics imported from MediaActivity. Changes made here are therefore seen by those screens, and
 * changes made there are seen here.
 */
public class MediaSelectActivity extends AppCompatActivity
{
    // Declaration
    private Context context = this;
    /**
     * Request code for the device scan screen. onActivityResult only accepts a result code of 56
     * for it and ignores every other result, including a cancel.
     */
    private final int msConnectIdentifier = 741;
    /**
     * Built on the first call to ShowConnectionProgress and never set back to null. Later calls
     * show the same dialog again, with the listeners and timer set up when it was first built.
     */
    private Dialog TryAgainDialog = null;
    /**
     * Request code for MediaEditActivity. On return, the list is rebuilt whatever result code came
     * back.
     */
    private final int MEDIA_IDENTIFIER = 125;
    private DataListAdapter adapter;
    /**
     * File name of the project, used to build the external-storage path for both sharing and
     * deleting. It stays empty if the project entry can't be read.
     */
    private String ProjectFileName = Util.EMPTY;
    /**
     * Project title, shown in bold inside the delete confirmation.
     */
    private String ProjectName = Util.EMPTY;
    /**
     * -1 means the intent carried no index. In that case jObj stays null and the list stays empty.
     */
    private int jsonIndex = -1;
    /**
     * The same list instance is handed to DataListAdapter. createMediaList clears and refills it
     * in place, so notifyDataSetChanged is enough to show the new rows.
     */
    private ArrayList<DataAdapterClass> dataArrayList = new ArrayList<>();
    private ImageView ivPlay, ivEdit, ivDelete, ivOverlay;
    private TextView tvPlay;
    private Button btnConnect;
    /**
     * Only one of these is open at a time, because each Show/Play call first closes the other two
     * kinds through closeAllDialogues. Each one is set back to null when it is closed, so the next
     * call builds it again.
     */
    private Dialog ImgDialog = null, AudDialog = null, VidDialog = null;
    private PhotoViewAttacher photoAttacher;
    private ImageView profileImage = null;
    private VideoView videoView = null;
    /**
     * Path currently shown by each dialog, or empty for none. A Show/Play call with the same path
     * is skipped, and the Close/Stop methods clear the path so it can be shown again.
     */
    private String prevImage = Util.EMPTY, prevAudio = Util.EMPTY, prevVideo = Util.EMPTY;
    private MediaPlayer audioMediaPlayer = null;
    private SeekBar audioSeekBarProgress, videoSeekBarProgress;
    /**
     * Each of the three lists maps a random UUID to a one-entry object {path: time} for every
     * trigger whose timer hasn't expired yet. They are used to pick which path to fall back to.
     * jFileObj is the project's command map, keyed by command string. jObj is the project entry
     * itself.
     */
    private JSONObject imageList = new JSONObject(), audioList = new JSONObject(),
            videoList = new JSONObject(), jFileObj, jObj;
    private LinearLayout llOverlay;
    private FrameLayout flOverlay;
    private ConstraintLayout clContainer;

    // On Create Function
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);

        // casting
        ivPlay = findViewById(R.id.ams_iv_play);
        ImageView ivShare = findViewById(R.id.ams_iv_share);
        ivEdit = findViewById(R.id.ams_iv_edit);
        ivDelete = findViewById(R.id.ams_iv_delete);
        tvPlay = findViewById(R.id.ams_tv_play);
        btnConnect = findViewById(R.id.ams_btn_connect);
        ListView fileList = findViewById(R.id.ams_lv_files);
        llOverlay = findViewById(R.id.ams_ll_overlay);
        flOverlay = findViewById(R.id.ams_fl_overlay);
        Button btnClose = findViewById(R.id.ams_btn_close);
        clContainer = findViewById(R.id.ams_cl_container);
        ivOverlay = findViewById(R.id.ams_iv_overlay);
        // Both overlay layers start hidden; disableOtherButtons(false) reveals the frame once a
        // run starts.
        llOverlay.setVisibility(View.GONE);
        flOverlay.setVisibility(View.GONE);

        // While the run overlay is visible, each touch toggles the control strip. Showing the
        // strip also schedules it to hide after 3000 ms.
        flOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (flOverlay.getVisibility() == View.VISIBLE) {
                    if (llOverlay.getVisibility() == View.VISIBLE) {
                        llOverlay.setVisibility(View.GONE);
                    } else {
                        llOverlay.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                llOverlay.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                }
                // Returning false leaves the touch unconsumed, so views beneath can still receive
                // it.
                return false;
            }
        });


        // Data from main screen

        try {
            // getIntExtra falls back to -1 when the extra is absent, which skips loading.
            jsonIndex = getIntent().getIntExtra(Util.PROJECT_INDEX, -1);
            if (jsonIndex != -1) {
                // An index outside mJsonList throws here. The exception is caught below and leaves
                // an empty list with no project loaded.
                jObj = mJsonList.get(jsonIndex);
                createMediaList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter wraps dataArrayList after it has been filled, so the first layout already
        // shows the rows.
        adapter = new DataListAdapter(context, dataArrayList);
        fileList.setAdapter(adapter);

        // Button clicks
        ivPlay.setOnClickListener(mediaClicks);
        ivShare.setOnClickListener(mediaClicks);
        ivEdit.setOnClickListener(mediaClicks);
        ivDelete.setOnClickListener(mediaClicks);
        tvPlay.setOnClickListener(mediaClicks);
        btnConnect.setOnClickListener(mediaClicks);
        btnClose.setOnClickListener(mediaClicks);

        // Switches the connect button to "disconnect" when a link made on another screen is
        // already usable.
        connectionExist();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced. Disconnect and
        // service broadcasts are therefore only handled while this screen is in the foreground.
        registerReceiver(tGattUpdateReceiver, makeGattUpdateIntentFilter());

        // If a device was picked earlier (both address and RSSI set), the link is requested again
        // on every resume.
        if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) {
            if (wBluetoothLeService != null) {
                wBluetoothLeService.connect(wDeviceAddress);
            }
        }
        connectionExist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(tGattUpdateReceiver);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // With no run active, back leaves the screen. During a run it only offers to stop, so a
        // second back press is needed to leave.
        if (!isMediaRunning) {
            finish();
        } else {
            AlertDialog.Builder lAlert = new AlertDialog.Builder(context);
            lAlert.setTitle(R.string.exit)
                    .setMessage(R.string.do_you_want_to_stop)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Stops the run but stays on this screen.
                                    stopMedia();
                                    showMessage(getString(R.string.stopped));
                                }
                            }).setNegativeButton(R.string.no, null).show();
        }
    }

    // On Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case msConnectIdentifier: {
                // Only this result code is treated as a device pick. The address and RSSI extras
                // are then copied into the shared statics.
                if (resultCode == 56) {
                    try {
                        wDeviceAddress = data.getStringExtra(Util.EXTRA_DEVICE_ADDRESS);
                        wDeviceRssi = data.getStringExtra(Util.EXTRA_DEVICE_RSSI);
                        // A missing extra or a missing service clears both values. This keeps
                        // onResume from trying to reconnect to a half-known device.
                        if (wDeviceAddress == null || wDeviceRssi == null || wBluetoothLeService == null) {
                            wDeviceAddress = Util.EMPTY;
                            wDeviceRssi = Util.EMPTY;
                        } else if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) {
                            // The progress dialog is shown before connecting. It is dismissed
                            // later by displayGattServices once the RX/TX characteristic turns up.
                            ShowConnectionProgress();
                            wBluetoothLeService.connect(wDeviceAddress);
                        }
                    } catch (Exception e) {
                        // A null data intent throws inside this block and ends up here as a toast.
                        showMessage(e.getMessage());
                    }
                }
                break;
            }

            case MEDIA_IDENTIFIER: {
                // Rebuilds from the same jObj reference, so only changes made to that object while
                // editing are picked up. notifyDataSetChanged then redraws the rows.
                createMediaList();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    // UI User Defined Functions
    private void showMessage(final String msg) {
        // Toasts must be shown from the main thread, and callers may run elsewhere. The message is
        // therefore posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Connect user defined function
    private void connectionExist() {
        // Only ever switches the button to connected. It needs a service, the connected flag, a
        // known address and an RX characteristic; otherwise it leaves the button as it is.
        if (wBluetoothLeService != null && wConnected) {
            if (!wDeviceAddress.isEmpty()) {
                if (wcharacteristicRX != null)
                    changeConnectionState(true);
            }
        }
    }

    // open connect activity
    private void openConnectActivity() {
        Intent intent = new Intent(context, DeviceScanActivity.class);
        startActivityForResult(intent, msConnectIdentifier);
    }

    // change connection state
    private void changeConnectionState(boolean pbConnect) {
        // Writes the shared static, so other screens reading wConnected see the same state.
        wConnected = pbConnect;
        if (pbConnect)
        {
            btnConnect.setText(R.string.disconnect);
            btnConnect.setBackgroundColor(getResources().getColor(R.color.red));
        }
        else
        {
            btnConnect.setText(R.string.connect);
            btnConnect.setBackgroundColor(getResources().getColor(R.color.media_button_color));
        }
    }

    // pick up the RX/TX characteristics of the discovered services
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null service list leaves the characteristics and the button unchanged.
        if (gattServices == null)
            return;

        // TX and RX are looked up with the same UUID, so both end up pointing at the same
        // characteristic.
        for (BluetoothGattService gattService : gattServices) {
            wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (wcharacteristicTX != null) break;
        }

        // Finding the characteristic completes the connection. The "connecting" dialog is closed
        // and the button is switched to disconnect.
        if (wcharacteristicTX != null && wcharacteristicRX != null)
        {
            if(TryAgainDialog != null)
                TryAgainDialog.dismiss();
            changeConnectionState(true);
        }
    }

    // handle connection status disconnect
    private final BroadcastReceiver tGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // These action strings must match exactly the ones the LE service broadcasts. They are
            // the same two that makeGattUpdateIntentFilter subscribes to.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                changeConnectionState(false);
                showMessage(getString(R.string.disonnected));
                // Losing the link also ends any run, closing open media dialogs and restoring the
                // main view.
                stopMedia();
            }
            else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                if (wBluetoothLeService != null) {
                    displayGattServices(wBluetoothLeService.getSupportedGattServices());
                }
            }
        }
    };

    // intent filter for the connection status broadcasts
    private static IntentFilter makeGattUpdateIntentFilter() {
        // The filter lists exactly the two actions that tGattUpdateReceiver handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    // function to show connection progress
    public void ShowConnectionProgress() {
        // All setup happens only on first creation, including the 10-second timeout.
        if (TryAgainDialog == null) {
            TryAgainDialog = new Dialog(context);
            TryAgainDialog.setContentView(R.layout.dialog_tryagain);
            TryAgainDialog.setCancelable(false);
            // A transparent background leaves only the layout's own shape visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            final TextView tvRetry = TryAgainDialog.findViewById(R.id.dia_try_txt);
            final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
            // The retry button starts hidden and only appears once a timeout fires, together with
            // the cant_connect text.
            btnTry.setVisibility(View.GONE);
            tvRetry.setText(R.string.connecting);
            btnTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry only works when a device address and RSSI are known and the service
                    // exists. It reconnects and starts a fresh 10000 ms timeout.
                    if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) {
                        if (wBluetoothLeService != null) {
                            wBluetoothLeService.connect(wDeviceAddress);
                            btnTry.setVisibility(View.GONE);
                            tvRetry.setText(R.string.connecting);

                            new Handler().postDelayed(new Runnable() {
                                // This method will be executed once the timer is over
                                @Override
                                public void run() {
                                    if (TryAgainDialog != null) {
                                        btnTry.setVisibility(View.VISIBLE);
                                        tvRetry.setText(R.string.cant_connect);
                                    }
                                }
                            }, 10000);
                        }
                    }
                }
            });

            // After 10000 ms, the dialog switches to the failure text and offers retry. Closing it
            // on success is left to displayGattServices.
            new Handler().postDelayed(new Runnable() {
                // This method will be executed once the timer is over
                @Override
                public void run() {
                    if (TryAgainDialog != null) {
                        btnTry.setVisibility(View.VISIBLE);
                        tvRetry.setText(R.string.cant_connect);
                    }
                }
            }, 10000);
        }
        TryAgainDialog.show();
    }

    // handle button click events
    private View.OnClickListener mediaClicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon and the label of the play control share one case, so either one behaves the
            // same way.
            switch (v.getId()) {
                case R.id.ams_iv_play:
                case R.id.ams_tv_play: {
                    // Without a connection, play opens the scanner instead of starting a run.
                    if (!wConnected){
                        openConnectActivity();
                    } else {
                        btnPlayClick();
                    }
                    break;
                }

                case R.id.ams_iv_share:{
                    ShareEbotMedia();
                    break;
                }

                case R.id.ams_iv_edit:{
                    // The index lets the editor find the same mJsonList entry. MEDIA_IDENTIFIER
                    // brings control back to the rebuild in onActivityResult.
                    Intent intent = new Intent(context, MediaEditActivity.class);
                    intent.putExtra(Util.PROJECT_INDEX, jsonIndex);
                    startActivityForResult(intent, MEDIA_IDENTIFIER);
                    break;
                }

                case R.id.ams_iv_delete:{
                    AlertDialog.Builder lAlert = new AlertDialog.Builder(context);
                    // The project name is wrapped in HTML so it shows in bold and colour inside
                    // the confirmation message.
                    lAlert.setTitle(R.string.delete)
                            .setMessage(Html.fromHtml(getString(R.string.do_you_want_to_delete) + " " + "<b><font color='#00acee'>" + ProjectName + "</font></b>?"))
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                // Same path layout as ShareEbotMedia: external
                                                // storage root, then the app folder, the media
                                                // project folder and the project file name.
                                                String fp = Environment.getExternalStorageDirectory().getPath() + File.separator + Util.EBOT_FOLDER +File.separator +Util.MEDIA_PROJECT_FOLDER + File.separator + ProjectFileName;
                                                File jsonFile = new File(fp);
                                                jsonFile.delete();
                                                // The entry is removed from mJsonList by object
                                                // reference whether or not the file delete
                                                // succeeded. The screen then closes.
                                                mJsonList.remove(jObj);
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton(R.string.no, null).show();
                    break;
                }

                case R.id.ams_btn_connect:{
                    // The same button connects when idle and, after confirmation, disconnects when
                    // linked.
                    if (!wConnected) {
                        openConnectActivity();
                    }
                    else {
                        AlertDialog.Builder lAlert = new AlertDialog.Builder(context);
                        lAlert.setTitle(R.string.disconnect)
                                .setMessage(Html.fromHtml(getString(R.string.do_you_want_to_disconnect_from) + " " + "<b><font color='#00acee'>" + wDeviceName + "</font></b>?"))
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // close connection
                                                if (wBluetoothLeService != null) {
                                                    // With a service, the link is closed through it.
                                                    // Without one, the shared statics are reset
                                                    // directly. In both cases the button is switched
                                                    // back at once, without waiting for the disconnect
                                                    // broadcast.
                                                    wBluetoothLeService.disconnect();
                                                } else {
                                                    ResetAllStaticValues();
                                                }
                                                changeConnectionState(false);
                                            }
                                        }).setNegativeButton(R.string.no, null).show();
                    }
                    break;
                }

                case R.id.ams_btn_close: {
                    // The overlay's close button ends the whole run, not just one media item.
                    stopMedia();
                    break;
                }
            }
        }
    };


    // Main Function of the application
    private void btnPlayClick() {
        // Acts as a toggle. When connected with a service, it starts a run if none is active and
        // stops it otherwise. In every other case it stops an active run, or prompts the user to
        // connect.
        if (wConnected) {
            if (wBluetoothLeService != null) {
                if (!isMediaRunning) {
                    // The flag is set on the UI thread before the worker starts. runMedia's loop
                    // condition is therefore already true on its first check.
                    isMediaRunning = true;
                    ivPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.stop48));
                    tvPlay.setText(R.string.stop);
                    ivPlay.setColorFilter(getResources().getColor(R.color.red));
                    tvPlay.setTextColor(getResources().getColor(R.color.red));

                    // runMedia keeps looping until isMediaRunning clears, so it runs on its own
                    // thread. Exceptions that escape it are dropped silently.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runMedia();
                            } catch (Exception e) {

                            }
                        }
                    });
                    thread.start();

                    // Hides the project view and shows the overlay with the default media picture
                    // inset by 150 px on each side. A background command later replaces this
                    // picture and removes the inset.
                    disableOtherButtons(false);
                    ivOverlay.setImageResource(R.drawable.media);
                    ivOverlay.setPadding(150,150,150,150);
                } else {
                    stopMedia();
                }
            } else {
                if (isMediaRunning) {
                    stopMedia();
                } else {
                    showMessage(getString(R.string.please_conect_to_ebot));
                }
            }
        } else {
            if (isMediaRunning) {
                stopMedia();
            } else {
                showMessage(getString(R.string.please_conect_to_ebot));
            }
        }
    }

    /**
     * true restores the normal project view with edit and delete enabled. false shows the run
     * overlay and disables them.
     */
    private void disableOtherButtons(boolean flag) {
        clContainer.setVisibility(flag ? View.VISIBLE : View.GONE);
        flOverlay.setVisibility(flag ? View.GONE : View.VISIBLE);
        ivEdit.setEnabled(flag);
        ivDelete.setEnabled(flag);
    }

    private void stopMedia() {
        // Clearing the flag ends runMedia's loop and makes pending expiry timers do nothing.
        // mediaResponse, shared with MediaActivity, is also reset to empty.
        isMediaRunning = false;
        mediaResponse = Util.EMPTY;
        ivPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_playback_play));
        tvPlay.setText(R.string.play);
        ivPlay.setColorFilter(getResources().getColor(R.color.white));
        tvPlay.setTextColor(getResources().getColor(R.color.white));

        // All three media dialogs are closed and their current paths cleared before the lists are
        // emptied.
        CloseImage();
        StopAudio();
        StopVideo();

        try {
            // Each list is emptied through its key iterator so the same instance stays in use for
            // the next run. Any failure is ignored and that list is left as it is.
            for (Iterator<String> iter = imageList.keys(); iter.hasNext(); ) {
                iter.next();
                iter.remove();
            }
        } catch (Exception e){

        }
        try {
            for (Iterator<String> iter = audioList.keys(); iter.hasNext(); ) {
                iter.next();
                iter.remove();
            }
        } catch (Exception e){

        }
        try {
            for (Iterator<String> iter = videoList.keys(); iter.hasNext(); ) {
                iter.next();
                iter.remove();
            }
        } catch (Exception e){

        }

        // Restores the project view and re-enables edit and delete.
        disableOtherButtons(true);
    }

    /**
     * Switches on notifications for the RX characteristic, then reads one response per pass. Each
     * response goes to the UI thread as its own task. Whenever the loop ends, stopMedia is posted
     * so the UI always returns to idle.
     */
    private void runMedia() {
        try {
            if (wcharacteristicRX != null && wBluetoothLeService != null) {
                wBluetoothLeService.setCharacteristicNotification(wcharacteristicRX, true);

                // isMediaRunning is a shared static that this worker reads. The loop ends on the
                // first check after stopMedia clears it.
                while (isMediaRunning) {
                    // The response is captured per pass, so each posted task processes its own
                    // value even if more arrive before it runs.
                    final String response = ReadMediaEbot();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProcessResponse(response);
                        }
                    });
                }
            }
            // Also reached at once when the RX characteristic or the service is missing, so a run
            // that cannot read ends straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopMedia();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the UI thread. The response, with newlines removed, is used as a key into jFileObj.
     * An unknown key makes getJSONObject throw, which is caught below, so unmatched responses do
     * nothing. A matched entry supplies the path, type, repeat flag and time in seconds.
     */
    private void ProcessResponse(String response) {
        try {
            String commandKey = Util.RemoveNewline(response);
            if(jFileObj != null && !commandKey.isEmpty()){
                JSONObject cmdObj = jFileObj.getJSONObject(commandKey);
                if(cmdObj != null){
                    String path = cmdObj.getString(Util.PATH);
                    String type = cmdObj.getString(Util.TYPE);
                    boolean never = cmdObj.getBoolean(Util.NEVER);
                    int time = cmdObj.getInt(Util.TIME);

                    // A fresh UUID per trigger means that receiving the same command twice creates
                    // two separate entries. Each entry is removed only by its own timer.
                    String key = UUID.randomUUID().toString();

                    // The type is compared with the capitalised form of each constant. A type that
                    // matches none of them shows nothing, but still schedules a timer that removes
                    // nothing.
                    if(Util.Capitalize(Util.AUDIO).equals(type)){
                        audioList.put(key, new JSONObject().put(path,time));
                        // The entry's never flag is passed on as the repeat option.
                        PlayAudio(path, never);
                    } else if(Util.Capitalize(Util.VIDEO).equals(type)){
                        videoList.put(key, new JSONObject().put(path,time));
                        PlayVideo(path, never);
                    } else if(Util.Capitalize(Util.IMAGE).equals(type)){
                        imageList.put(key, new JSONObject().put(path, time));
                        ShowImage(path);
                    } else if(Util.Capitalize(Util.BACKGROUND).equals(type)){
                        // Background commands only replace the overlay picture, edge to edge. They
                        // add no list entry, so their timer changes nothing.
                        ivOverlay.setImageURI(Uri.parse(path));
                        ivOverlay.setPadding(0,0,0,0);
                    }

                    // The timer fires after time * 1000 ms: time 5 gives 5000 ms, and time 0 fires
                    // on the next loop pass. The Handler is created on the UI thread, so the
                    // nested runOnUiThread runs its task immediately.
                    new Handler().postDelayed(new Runnable() {
                        // This method will be executed once the timer is over
                        @Override
                        public void run() {
                            // Skipped once the run is stopped, since stopMedia has already closed
                            // everything.
                            if(isMediaRunning) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // oldKey will hold the path of the remaining entry with
                                        // the smallest time. min starts at 99999, so any time at
                                        // or above that is never picked.
                                        String oldKey = "";
                                        int min = 99999;

                                        if(Util.Capitalize(Util.AUDIO).equals(type)){
                                            // After this trigger's own entry is removed, the
                                            // remaining entries are scanned. For example, with
                                            // {a:3} and {b:7} left, oldKey becomes a and min
                                            // becomes 3.
                                            audioList.remove(key);
                                            for (Iterator<String> iter = audioList.keys(); iter.hasNext(); ) {
                                                try {
                                                    JSONObject obj = audioList.getJSONObject(iter.next());
                                                    for (Iterator<String> iter1 = obj.keys(); iter1.hasNext(); ) {
                                                        try {
                                                            String path = iter1.next();
                                                            int time = obj.getInt(path);
                                                            if(time < min){
                                                                oldKey = path;
                                                                min = time;
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The fallback happens only when the audio dialog is
                                            // still open, entries remain, the expiring path is the
                                            // one playing and the fallback path differs from it.
                                            // Example: p1 expires while playing and p2 (time 3)
                                            // remains, so p2 starts. If the expiring path isn't
                                            // the one playing, playback goes on unchanged.
                                            if (AudDialog != null && audioList.length() > 0){
                                                if(!prevAudio.equals(oldKey)){
                                                    if(path.equals(prevAudio)){
                                                        prevAudio = oldKey;
                                                        // The fallback always plays without looping,
                                                        // whatever its own never flag was.
                                                        AudioUpdater(false);
                                                    }
                                                }
                                            } else if(audioList.length() == 0){
                                                // No triggers left for this type, so the player is
                                                // stopped and its dialog closed.
                                                StopAudio();
                                            }
                                        } else if(Util.Capitalize(Util.VIDEO).equals(type)) {
                                            // Same selection as for audio, applied to the video
                                            // triggers.
                                            videoList.remove(key);
                                            for (Iterator<String> iter = videoList.keys(); iter.hasNext(); ) {
                                                try {
                                                    JSONObject obj = videoList.getJSONObject(iter.next());
                                                    for (Iterator<String> iter1 = obj.keys(); iter1.hasNext(); ) {
                                                        try {
                                                            String path = iter1.next();
                                                            int time = obj.getInt(path);
                                                            if(time < min){
                                                                oldKey = path;
                                                                min = time;
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The video dialog switches only if the expired path
                                            // was the one showing. VideoUpdater reloads the view
                                            // from the new prevVideo.
                                            if (VidDialog != null && videoList.length() > 0){
                                                if(!prevVideo.equals(oldKey)){
                                                    if(path.equals(prevVideo)){
                                                        prevVideo = oldKey;
                                                        VideoUpdater();
                                                    }
                                                }
                                            } else if(videoList.length() == 0){
                                                StopVideo();
                                            }
                                        } else if(Util.Capitalize(Util.IMAGE).equals(type)){
                                            // Same selection as for audio, applied to the image
                                            // triggers.
                                            imageList.remove(key);
                                            for (Iterator<String> iter = imageList.keys(); iter.hasNext(); ) {
                                                try {
                                                    JSONObject obj = imageList.getJSONObject(iter.next());
                                                    for (Iterator<String> iter1 = obj.keys(); iter1.hasNext(); ) {
                                                        try {
                                                            String path = iter1.next();
                                                            int time = obj.getInt(path);
                                                            if(time < min){
                                                                oldKey = path;
                                                                min = time;
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The image dialog switches only if the expired path
                                            // was the one showing. ImageUpdater decodes the new
                                            // prevImage into the open dialog.
                                            if (ImgDialog != null && imageList.length() > 0)
                                            {
                                                if(!prevImage.equals(oldKey)){
                                                    if(path.equals(prevImage)) {
                                                        prevImage = oldKey;
                                                        ImageUpdater();
                                                    }
                                                }
                                            } else if(imageList.length() == 0){
                                                CloseImage();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }, time * 1000);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the project file through a FileProvider URI whose authority is the package name plus
     * ".provider", and grants the receiving app read access. Any failure, such as a file the
     * provider doesn't cover, is only printed.
     */
    private void ShareEbotMedia() {
        try {
            String fp = Environment.getExternalStorageDirectory().getPath() + File.separator + Util.EBOT_FOLDER +File.separator +Util.MEDIA_PROJECT_FOLDER + File.separator + ProjectFileName;

            File shareFile = new File(fp);
            Uri shareUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                    shareFile);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM,
                    shareUri);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent,
                    getString(R.string.share_with)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void ShowImage(final String imageStringPath) {
        // prevImage is set before the UI task is posted, so a repeat of the same path arriving
        // meanwhile is skipped. An empty path clears prevImage and shows nothing.
        if (isMediaRunning && !prevImage.equals(imageStringPath)) {
            prevImage = imageStringPath;
            if(!imageStringPath.isEmpty()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // Closing the audio and video dialogs first keeps only one media
                            // dialog on screen.
                            closeAllDialogues(Util.IMAGE);

                            // The dialog and its photo attacher are rebuilt only after CloseImage
                            // has set it to null. Otherwise the open dialog just gets the new
                            // picture.
                            if (ImgDialog == null)
                            {
                                final TableRow trTop, trBottom;
                                ImgDialog = new Dialog(context, R.style.FullscreenTheme);
                                ImgDialog.setContentView(R.layout.dialog_image_show);
                                ImgDialog.setCancelable(false);
                                profileImage = ImgDialog.findViewById(R.id.imageView2);
                                photoAttacher = new PhotoViewAttacher(profileImage);
                                final Button btnClose = ImgDialog.findViewById(R.id.btnClose);
                                trTop = ImgDialog.findViewById(R.id.trTop);
                                trBottom = ImgDialog.findViewById(R.id.trBottom);
                                // The close controls start hidden. A tap on the photo reveals them
                                // for 3000 ms.
                                trTop.setVisibility(View.INVISIBLE);
                                trBottom.setVisibility(View.INVISIBLE);

                                photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                    @Override
                                    public void onPhotoTap(View view, float x, float y) {
                                        if (trTop.getVisibility() == View.VISIBLE) {
                                            trTop.setVisibility(View.GONE);
                                            trBottom.setVisibility(View.GONE);
                                        } else {
                                            trTop.setVisibility(View.VISIBLE);
                                            trBottom.setVisibility(View.VISIBLE);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    trTop.setVisibility(View.GONE);
                                                    trBottom.setVisibility(View.GONE);
                                                }
                                            }, 3000);
                                        }
                                    }

                                    public void onOutsidePhotoTap() {
                                    }
                                });

                                // A short press closes only this picture and hints that a long
                                // press ends the run.
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showMessage(getString(R.string.long_press_close_button_to_stop));
                                        CloseImage();
                                    }
                                });

                                // A long press stops the whole run. Returning false leaves the
                                // long press unconsumed, so the click handler also runs on
                                // release.
                                btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        stopMedia();
                                        return false;
                                    }
                                });
                            }

                            // Decodes prevImage into the view before showing the dialog.
                            ImageUpdater();
                            ImgDialog.show();

                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            // Any failure while building or loading closes the dialog and clears
                            // prevImage.
                            CloseImage();
                        }
                    }
                });
            }
        }
    }

    public void CloseImage() {
        try {
            // Clearing prevImage first lets the same path be shown again by a later trigger.
            prevImage = Util.EMPTY;
            if (ImgDialog != null) {
                ImgDialog.dismiss();
                ImgDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void PlayAudio(final String audioStringPath, final boolean isRepeat) {
        // Same rule as ShowImage: nothing happens outside a run or for the path already playing.
        // prevAudio is set before posting.
        if (isMediaRunning && !prevAudio.equals(audioStringPath)) {
            prevAudio = audioStringPath;
            if(!audioStringPath.isEmpty()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeAllDialogues(Util.AUDIO);
                            if (AudDialog == null) {
                                // A one-element array lets the listeners below change the saved
                                // position. It starts at 1 ms.
                                final int[] vPosition = {1};
                                AudDialog = new Dialog(context, R.style.FullscreenTheme);
                                AudDialog.setContentView(R.layout.dialog_audio_player);
                                AudDialog.setCancelable(false);
                                // A new player is made each time the dialog is built, and any
                                // earlier one is released first.
                                if (audioMediaPlayer != null) audioMediaPlayer.release();
                                audioMediaPlayer = new MediaPlayer();
                                final Button btnClose = AudDialog.findViewById(R.id.dap_btn_close);
                                final ImageView ivPlay = AudDialog.findViewById(R.id.dap_iv_play);
                                audioSeekBarProgress = AudDialog.findViewById(R.id.dap_sb_audio);
                                final TextView tvLive = AudDialog.findViewById(R.id.dap_tv_live);
                                final TextView tvEnd = AudDialog.findViewById(R.id.dap_tv_end);

                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showMessage(getString(R.string.long_press_close_button_to_stop));
                                        StopAudio();
                                    }
                                });

                                btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        stopMedia();
                                        return false;
                                    }
                                });

                                // Once prepared, the seek bar is sized in whole seconds. For
                                // example, a duration of 125000 ms gives a max of 125. The
                                // one-second ticker is started and the end label is filled in.
                                audioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        int duration = audioMediaPlayer.getDuration();
                                        ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                        audioSeekBarProgress.setProgress(0);
                                        audioSeekBarProgress.setMax(duration / 1000);
                                        audioSeekBarProgress.postDelayed(onAudioEverySecond, 1000);
                                        DurationSetter(duration, tvLive, tvEnd, false);
                                    }
                                });

                                // On completion, the player goes back to 1 ms and the bar to zero.
                                // In repeat mode the icon is set back to pause.
                                audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        vPosition[0] = 1;
                                        int duration = audioMediaPlayer.getDuration();
                                        ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                        audioSeekBarProgress.setProgress(0);
                                        audioMediaPlayer.seekTo(1);
                                        DurationSetter(duration, tvLive, tvEnd, false);
                                        if (isRepeat)
                                        {
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                        }

                                    }
                                });

                                // Pausing remembers the current position. Resuming seeks back to
                                // it and restarts the ticker, which stops rescheduling itself
                                // while paused.
                                ivPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (audioMediaPlayer.isPlaying()) {
                                            audioMediaPlayer.pause();
                                            vPosition[0] = audioMediaPlayer.getCurrentPosition();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                        } else {
                                            audioMediaPlayer.seekTo(vPosition[0]);
                                            audioMediaPlayer.start();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            onAudioEverySecond.run();
                                        }
                                    }
                                });

                                // Only a drag by the user (b true) seeks, to the second value
                                // times 1000. Every change, including ticker updates, refreshes
                                // the elapsed label.
                                audioSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                        if (b) {
                                            audioMediaPlayer.seekTo(i * 1000);
                                        }
                                        DurationSetter(audioMediaPlayer.getCurrentPosition(), tvLive, tvEnd, true);
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {

                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                    }
                                });

                            }

                            // Loads prevAudio into the player and starts it, with looping set from
                            // isRepeat.
                            AudioUpdater(isRepeat);
                            AudDialog.show();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A failure stops the player and closes the dialog, so the next
                            // trigger starts from scratch.
                            StopAudio();
                        }
                    }
                });
            }
        }
    }

    public void StopAudio() {
        try {
            prevAudio = Util.EMPTY;
            if (audioMediaPlayer != null) {
                // stop and reset return the player to idle but keep the object. PlayAudio releases
                // it when it builds the next dialog.
                audioMediaPlayer.stop();
                audioMediaPlayer.reset();
            }
            if (AudDialog != null) {
                AudDialog.dismiss();
                AudDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void PlayVideo(final String videoStringPath, final boolean isRepeat) {
        // Same gate as PlayAudio: only during a run and only for a new path.
        if (isMediaRunning && !prevVideo.equals(videoStringPath))
        {
            prevVideo = videoStringPath;
            if(!videoStringPath.isEmpty()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            closeAllDialogues(Util.VIDEO);
                            if (VidDialog == null) {
                                // Saved playback position and a double-tap flag, held in arrays so
                                // the listeners can change them.
                                final int[] vPosition = {1};
                                final boolean[] doubletap = {false};
                                VidDialog = new Dialog(context, R.style.FullscreenTheme);
                                VidDialog.setContentView(R.layout.dialog_video_player);
                                VidDialog.setCancelable(false);
                                videoView = VidDialog.findViewById(R.id.videoView1);
                                final Button btnClose = VidDialog.findViewById(R.id.btnClose);
                                final ImageView ivPlay = VidDialog.findViewById(R.id.dvp_iv_play);
                                videoSeekBarProgress = VidDialog.findViewById(R.id.dvp_sb_video);
                                final TextView tvLive = VidDialog.findViewById(R.id.dvp_tv_live);
                                final TextView tvEnd = VidDialog.findViewById(R.id.dvp_tv_end);
                                final LinearLayout llTop = VidDialog.findViewById(R.id.llTop);
                                final LinearLayout llBottom = VidDialog.findViewById(R.id.llBottom);
                                llTop.setVisibility(View.GONE);
                                llBottom.setVisibility(View.GONE);

                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showMessage(getString(R.string.long_press_close_button_to_stop));
                                        StopVideo();
                                    }
                                });

                                btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        stopMedia();
                                        return false;
                                    }
                                });

                                // Places the video surface above the dialog window, so the surface
                                // isn't covered by the window it sits in.
                                videoView.setZOrderOnTop(true);
                                videoView.setZOrderMediaOverlay(true);

                                // The first touch arms a 500 ms window, and a second touch inside
                                // it toggles play and pause. Example: taps 300 ms apart pause or
                                // resume, while taps 600 ms apart only arm again. Every touch also
                                // toggles the control bars, which auto-hide after 3000 ms.
                                videoView.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent motionEvent) {
                                        if (doubletap[0]) {
                                            if (videoView.isPlaying()) {
                                                videoView.pause();
                                                vPosition[0] = videoView.getCurrentPosition();
                                                ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                            } else {
                                                videoView.seekTo(vPosition[0]);
                                                videoView.start();
                                                ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            }
                                        } else{
                                            doubletap[0] = true;
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    doubletap[0] = false;
                                                }
                                            }, 500);
                                        }

                                        if (llTop.getVisibility() == View.VISIBLE){
                                            llTop.setVisibility(View.GONE);
                                            llBottom.setVisibility(View.GONE);
                                        } else {
                                            llTop.setVisibility(View.VISIBLE);
                                            llBottom.setVisibility(View.VISIBLE);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    llTop.setVisibility(View.GONE);
                                                    llBottom.setVisibility(View.GONE);
                                                }
                                            }, 3000);
                                        }
                                        return false;
                                    }
                                });


                                // On completion, the video goes back to 1 ms. It restarts only if
                                // the entry repeats and the run is still active.
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        vPosition[0] = 1;
                                        int duration = videoView.getDuration();
                                        ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                        videoSeekBarProgress.setProgress(0);
                                        videoView.seekTo(1);
                                        DurationSetter(duration, tvLive, tvEnd, false);
                                        if (isMediaRunning && isRepeat) {
                                            videoView.start();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                        }

                                    }
                                });

                                // Once prepared, the seek bar is sized in seconds from the
                                // duration in ms, the ticker is started and the end label is set.
                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer) {
                                        int duration = videoView.getDuration();
                                        ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                        videoSeekBarProgress.setProgress(0);
                                        videoSeekBarProgress.setMax(duration / 1000);
                                        videoSeekBarProgress.postDelayed(onVideoEverySecond, 1000);
                                        DurationSetter(duration, tvLive, tvEnd, false);
                                    }
                                });

                                // Same pause and resume logic as the double tap, and it also
                                // restarts the one-second ticker.
                                ivPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (videoView.isPlaying()) {
                                            videoView.pause();
                                            vPosition[0] = videoView.getCurrentPosition();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                        } else {
                                            videoView.seekTo(vPosition[0]);
                                            videoView.start();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            onVideoEverySecond.run();
                                        }
                                    }
                                });

                                // Drags seek in whole seconds. The elapsed label follows every
                                // change.
                                videoSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                        if (b) {
                                            videoView.seekTo(i * 1000);
                                        }
                                        DurationSetter(videoView.getCurrentPosition(), tvLive, tvEnd, true);
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {

                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                    }
                                });

                            }

                            // Loads prevVideo into the view and starts it before the dialog
                            // appears.
                            VideoUpdater();
                            VidDialog.show();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any failure while building or loading shows a hint that the media
                            // type or file may be wrong, then closes the video.
                            showMessage(getString(R.string.your_selected_media_type_and_file_content_may_be_wrong));
                            StopVideo();
                        }
                    }
                });
            }
        }
    }


    public void StopVideo() {
        try {
            prevVideo = Util.EMPTY;
            if (videoView != null) {
                // Setting videoView to null also makes the video ticker stop on its next check.
                videoView.stopPlayback();
                videoView = null;
            }
            if (VidDialog != null) {
                VidDialog.dismiss();
                VidDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats a time given in ms into the end label, or into the elapsed label when isMoving is
     * true. Under an hour it uses mm:ss, for example 125000 ms gives "02:05". From 3600 s up it
     * uses hh:mm:ss, for example 3725000 ms gives "01:02:05". When setting the end label, the
     * elapsed label is reset to the zero string of the same form.
     */
    private void DurationSetter(int duration, TextView tvLive, TextView tvEnd, boolean isMoving) {
        long diff = duration / 1000;
        String ss = String.format(Locale.ENGLISH, "%02d:%02d",
                (diff % 3600 / 60)
                ,
                (diff % 60)
        );
        if (diff >= 60 * 60) {
            ss = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    (diff / 60 / 60)
                    ,
                    (diff / 60 % 60)
                    ,
                    (diff % 60)
            );
            if (!isMoving) {
                tvLive.setText(R.string.time_00_00_00);
            }
        } else if (!isMoving) {
            tvLive.setText(R.string.time_00_00);
        }

        if (isMoving) {
            tvLive.setText(ss);
        }else {
            tvEnd.setText(ss);
        }
    }

    /**
     * Closes the two media kinds other than mediaType. It compares against the plain constants,
     * not the capitalised forms used by ProcessResponse.
     */
    private void closeAllDialogues(String mediaType) {
        if (mediaType.equals(Util.VIDEO) || mediaType.equals(Util.AUDIO)) {
            CloseImage();
        }
        if (mediaType.equals(Util.VIDEO) || mediaType.equals(Util.IMAGE)) {
            StopAudio();
        }
        if (mediaType.equals(Util.IMAGE) || mediaType.equals(Util.AUDIO)) {
            StopVideo();
        }
    }

    /**
     * Updates the audio seek bar to the current second. It reposts itself every 1000 ms only while
     * playing, so a pause ends the chain and a play click starts it again.
     */
    private final Runnable onAudioEverySecond = new Runnable() {
        @Override
        public void run() {
            if ((audioSeekBarProgress != null) && (audioMediaPlayer != null)) {
                audioSeekBarProgress.setProgress(audioMediaPlayer.getCurrentPosition() / 1000);

                if (audioMediaPlayer.isPlaying()) {
                    audioSeekBarProgress.postDelayed(onAudioEverySecond, 1000);
                }
            }
        }
    };

    /**
     * Video counterpart of the audio ticker. It also stops once StopVideo has set videoView to
     * null.
     */
    private final Runnable onVideoEverySecond = new Runnable() {
        @Override
        public void run() {
            if ((videoSeekBarProgress != null) && (videoView != null)) {
                videoSeekBarProgress.setProgress(videoView.getCurrentPosition() / 1000);

                if (videoView.isPlaying()) {
                    videoSeekBarProgress.postDelayed(onVideoEverySecond, 1000);
                }
            }
        }
    };

    private void ImageUpdater(){
        if (profileImage != null && photoAttacher != null)
        {
            Uri imgUri = Uri.parse(prevImage);
            // The screen size string is split on a comma into width and height. The picture is
            // decoded at a sample size for that size rather than at full resolution.
            String[] screen = Util.getScreenResolution(context).split(",");
            int reqWidth = Integer.parseInt(screen[0]);
            int reqHeight = Integer.parseInt(screen[1]);
            String imagePath = Util.getPathFromContentUri(context, imgUri, Util.IMAGE);
            Bitmap myBitmap = BitmapUtils.decodeSampledBitmapFromResource(imagePath, reqWidth, reqHeight);
            profileImage.setImageBitmap(myBitmap);
            photoAttacher.update();
        }
    }

    private void AudioUpdater(boolean isRepeat){
        if(audioMediaPlayer != null){
            // reset returns the player to idle, which MediaPlayer requires before a new data
            // source can be set.
            audioMediaPlayer.reset();
            audioMediaPlayer.setLooping(isRepeat);
            try {
                audioMediaPlayer.setDataSource(Util.getPathFromContentUri(context, Uri.parse(prevAudio), Util.AUDIO));
                // prepare is synchronous and runs on the UI thread, so the file is fully opened
                // before start.
                audioMediaPlayer.prepare();
                audioMediaPlayer.start();
            } catch (Exception e) {
                // An unreadable file, or none (the item was removed), leaves the player idle.
                e.printStackTrace();
            }
        }
    }

    private void VideoUpdater(){
        if(videoView != null){
            // The view is reloaded from prevVideo and restarted. Its completion and prepared
            // listeners stay in place.
            videoView.setVideoURI(Uri.parse(prevVideo));
            videoView.requestFocus();
            videoView.start();
        }
    }


    /**
     * One row of the list: the command string that triggers the entry, its media type, its file
     * path, its repeat flag and its time in seconds.
     */
    private class DataAdapterClass {
        private String Cmd;
        private String Type;
        private String File;
        private boolean Never;
        private int Time;

        public DataAdapterClass(String cmd, String type, String file, boolean never, int time) {
            Cmd = cmd;
            Type = type;
            File = file;
            Never = never;
            Time = time;
        }

        public String getCmd() {
            return Cmd;
        }

        public void setCmd(String cmd) {
            Cmd = cmd;
        }

        public String getType() {
            return Type;
        }

        public void setType(String type) {
            Type = type;
        }

        public String getFile() {
            return File;
        }

        public void setFile(String file) {
            File = file;
        }

        public boolean getNever() {
            return Never;
        }

        public void setNever(boolean never) {
            Never = never;
        }

        public int getTime() {
            return Time;
        }

        public void setTime(int time) {
            Time = time;
        }
    }

    /**
     * Holds the row's views found once at inflation, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView Cmd;
        TextView Type;
        TextView File;
        ImageView Icon, IconOver;
        TextView Never;
        TextView Time;
    }

    /**
     * Displays dataArrayList by reference. Rows are rebuilt whenever the activity refills that
     * list and calls notifyDataSetChanged.
     */
    private class DataListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<DataAdapterClass> mDataList;
        private LayoutInflater mInflator;

        private DataListAdapter(Context context, ArrayList<DataAdapterClass> dataArrayList) {
            mContext = context;
            mDataList = dataArrayList;
            mInflator = LayoutInflater.from(mContext);
        }

        public void clear(){
            mDataList.clear();
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            ViewHolder holder;

            // A fresh row is inflated only when no recycled view is passed in. Otherwise the
            // cached holder is reused.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item_media_select, null);
                holder = new ViewHolder();
                holder.Cmd = view.findViewById(R.id.lims_tv_cmd);
                holder.Type = view.findViewById(R.id.lims_tv_type);
                holder.File = view.findViewById(R.id.lims_tv_file);
                holder.Icon = view.findViewById(R.id.lims_iv_file);
                holder.IconOver = view.findViewById(R.id.lims_iv_file_play);
                holder.Never = view.findViewById(R.id.lims_tv_never);
                holder.Time = view.findViewById(R.id.lims_tv_time);

                // Lets long file paths scroll inside their text view instead of being cut off.
                holder.File.setMovementMethod(new ScrollingMovementMethod());

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final DataAdapterClass data = mDataList.get(i);

            // The listener is replaced on every bind, so a recycled row opens its current file,
            // not the one it showed before.
            holder.Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri myUri = Uri.parse(data.getFile());
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, myUri), "Choose browser"));
                }
            });

            holder.Cmd.setText(data.getCmd());
            holder.Type.setText(data.getType());
            holder.File.setText(data.getFile());

            // The media picture is used both while loading and on failure, with centre crop and 15
            // px rounded corners.
            final RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.media)
                    .error(R.drawable.media)
                    .transforms(new CenterCrop(), new RoundedCorners(15));

            // Audio rows get the music icon, as does any path containing the audio constant. Other
            // rows let Glide load the file itself, at a tenth-size thumbnail first.
            if(data.getType().equals(Util.Capitalize(Util.AUDIO)) || data.getFile().contains(Util.AUDIO)){
                Glide.with(context).load(R.drawable.music).apply(options).thumbnail(0.1f).into(holder.Icon);
            } else{
                Glide.with(context).load(data.getFile()).apply(options).thumbnail(0.1f).into(holder.Icon);
            }

            // The play badge shows only when the type is video and the path also contains the
            // video constant.
            holder.IconOver.setVisibility(data.getType().equals(Util.Capitalize(Util.VIDEO)) && data.getFile().contains(Util.VIDEO) ? View.VISIBLE : View.GONE);

            if(data.getNever())
                holder.Never.setText(R.string._true);
            else
                holder.Never.setText(R.string._false);

            holder.Time.setText(String.valueOf(data.getTime()));
            return view;
        }
    }

    private void createMediaList(){
        try {
            // Clearing first keeps a rebuild after editing from duplicating rows.
            dataArrayList.clear();
            ProjectName = jObj.getString(Util.NAME);
            ProjectFileName = jObj.getString(Util.FILE_NAME);
            // jFileObj is also what ProcessResponse looks commands up in, so a rebuild changes
            // which responses trigger media.
            jFileObj = jObj.getJSONObject(Util.FILES);

            // One row per command key, in the JSONObject's key order.
            for (Iterator<String> iter = jFileObj.keys(); iter.hasNext(); ) {
                String cmdObjName = iter.next();
                JSONObject cmdObj = jFileObj.getJSONObject(cmdObjName);
                String type = cmdObj.getString(Util.TYPE);
                String path = cmdObj.getString(Util.PATH);
                boolean never = cmdObj.getBoolean(Util.NEVER);
                int time = cmdObj.getInt(Util.TIME);

                dataArrayList.add(new DataAdapterClass(cmdObjName, type,path, never, time));

            }
        } catch (JSONException e) {
            // A malformed entry stops the loop there. Rows added before it stay in the list, and
            // later ones are missing.
            e.printStackTrace();
        }
    }
}
