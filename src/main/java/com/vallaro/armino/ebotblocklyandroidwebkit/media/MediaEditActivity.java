/*
 * Provides an editing and playback screen for a media project: a list of rows, each mapping a
 * command string to a media file, a media type, a repeat flag and a time in seconds. Rows are
 * loaded from a project JSON, either from the shared list in MediaActivity or from an intent
 * extra. The user edits the rows, picks files through the system pickers, and saves them after
 * validation and a name dialog into a JSON file on external storage. In play mode a worker thread
 * reads command strings from the BLE device while MediaActivity.isMediaRunning is set, and each
 * string is looked up among the saved rows to show an image, play audio or video, or change the
 * overlay background. Connection state is shared through WelcomeActivity's static fields, and
 * isChanged with changesCount forces a save before playback can start.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.media;

import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.BitmapUtils;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.AUDIO;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.BACKGROUND;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.EBOT_FOLDER;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.EBOT_MEDIA_EXTENSION;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.EMPTY;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.EXTRA_DEVICE_ADDRESS;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.EXTRA_DEVICE_RSSI;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.FILES;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.FILE_NAME;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.ICON;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.IMAGE;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.MEDIA_PROJECT_FOLDER;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.NAME;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.NEVER;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.PATH;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.PROJECT_INDEX;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.PROJECT_JSON;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.RemoveNewline;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.SPACE;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.TIME;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.TYPE;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.VIDEO;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.getPathFromContentUri;
import static com.vallaro.armino.ebotblocklyandroidwebkit.common.Util.getScreenResolution;
import static com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity.isMediaRunning;

/**
 * Silences deprecation warnings for platform calls the class uses, such as
 * getResources().getColor(int) and Html.fromHtml(String).
 */
@SuppressWarnings("deprecation")
public class MediaEditActivity extends AppCompatActivity {
    private Context context = this;
    private Button btnPlay;
    private Button btnAdd;
    private Button btnConnect;
    private Button btnSave;
    private ConstraintLayout clContainer;
    private ListView lvFiles;
    private LinearLayout llOverlay;
    private FrameLayout flOverlay;
    private DataListAdapter adapter;
    /**
     * Request code for the device scan screen; onActivityResult tells this result apart from the
     * media and icon picker results by these distinct codes.
     */
    private final int msConnectIdentifier = 741;
    private Dialog TryAgainDialog = null;
    /**
     * Request codes for the audio, video, image and icon pickers; image and background rows both
     * use the image code.
     */
    private final int audioIdentifier = 333;
    private final int videoIdentifier = 444;
    private final int imageIdentifier = 222;
    private final int iconIdentifier = 111;
    /**
     * An empty file name marks a project that has never been written; writeToFile creates the name
     * on the first save and reuses it on later saves.
     */
    private String ProjectFileName = EMPTY;
    private String ProjectName = EMPTY;
    private String ProjectIcon = EMPTY;
    /**
     * Index of the row whose file picker is open, set by the row's file click and read back in
     * onActivityResult; -1 means no pick is pending.
     */
    private int dataArrayIndex = -1;
    /**
     * The same list instance is handed to the adapter, so adding or removing rows here followed by
     * notifyDataSetChanged is all it takes to refresh the list view.
     */
    private ArrayList<DataAdapterClass> dataArrayList = new ArrayList<>();
    /**
     * Playback dialogs are null when closed; the close and stop methods null them so the next play
     * request builds a fresh dialog.
     */
    private Dialog ImgDialog = null;
    private Dialog AudDialog = null;
    private Dialog VidDialog = null;
    private ImageView pDialogIcon;
    private ImageView profileImage = null;
    private ImageView ivOverlay;
    private VideoView videoView = null;
    /**
     * Path each dialog is currently showing, or empty when none is shown; the play methods skip a
     * request whose path equals this one, and the removal timers compare against it.
     */
    private String prevImage = EMPTY;
    private String prevAudio = EMPTY;
    private String prevVideo = EMPTY;
    /**
     * One player serves the audio dialog; it is reset and reloaded for each new path rather than
     * recreated.
     */
    private MediaPlayer audioMediaPlayer = null;
    private SeekBar audioSeekBarProgress;
    private SeekBar videoSeekBarProgress;
    /**
     * Active timed entries for each kind, keyed by a random UUID and holding a one-pair object of
     * path to time in seconds; ProcessResponse adds entries and its delayed timers remove them.
     */
    private JSONObject imageList = new JSONObject();
    private JSONObject audioList = new JSONObject();
    private JSONObject videoList = new JSONObject();
    /**
     * Together these gate playback: while isChanged is true and changesCount is above zero,
     * pressing play saves first instead of starting.
     */
    private boolean isChanged = false;
    private int changesCount = 0;
    private PhotoViewAttacher photoAttacher;
    /**
     * jObj is the whole project (name, file name, icon, files); jFileObj is its files map from
     * command to entry, and playback looks commands up in it.
     */
    private JSONObject jObj;
    private JSONObject jFileObj;
    ContentResolver contentResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up once here and kept in fields, because the click, receiver and
        // playback code all use them later.
        setContentView(R.layout.activity_media_edit);

        //Get ui
        contentResolver = getContentResolver();
        btnPlay = findViewById(R.id.ame_btn_play);
        btnAdd = findViewById(R.id.ame_btn_add);
        btnSave = findViewById(R.id.ame_btn_save);
        btnConnect = findViewById(R.id.ame_btn_connect);
        lvFiles = findViewById(R.id.ame_lv_files);
        llOverlay = findViewById(R.id.ame_ll_overlay);
        flOverlay = findViewById(R.id.ame_fl_overlay);
        Button btnClose = findViewById(R.id.ame_btn_close);
        clContainer = findViewById(R.id.ame_cl_container);
        ivOverlay = findViewById(R.id.ame_iv_overlay);

        //Initialize ui
        llOverlay.setVisibility(View.GONE);
        flOverlay.setVisibility(View.GONE);

        //Show overlay listener
        flOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (flOverlay.getVisibility() == View.VISIBLE) {
                    if (llOverlay.getVisibility() == View.VISIBLE)
                        llOverlay.setVisibility(View.GONE);
                    else {
                        llOverlay.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                llOverlay.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                }
                return false;
            }
        });

        try {
            //Project json object
            Intent i = getIntent();
            // Two load paths. An index into MediaActivity.mJsonList opens a stored project and
            // keeps its file name, so saving overwrites that file. A JSON string extra leaves
            // ProjectFileName empty, so the first save creates a new file.
            int index = i.getIntExtra(PROJECT_INDEX, -1);
            if (index != -1) {
                jObj = MediaActivity.mJsonList.get(index);
                ProjectIcon = jObj.getString(ICON);
                ProjectName = jObj.getString(NAME);
                ProjectFileName = jObj.getString(FILE_NAME);
                createMediaList();
            } else {
                jObj = new JSONObject(i.getStringExtra(PROJECT_JSON));
                ProjectIcon = jObj.getString(ICON);
                createMediaList();
                // A project passed as a string has not been written to its own file yet, so play
                // stays disabled until writeToFile enables it.
                if (dataArrayList.size() > 0)
                    btnPlay.setEnabled(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Add data if empty
        if (dataArrayList.size() == 0) {
            dataArrayList.add(new DataAdapterClass(EMPTY, Util.Capitalize(AUDIO), EMPTY, false, 5));
            btnPlay.setEnabled(false);
        }

        //Adapter for list view
        adapter = new DataListAdapter(context, dataArrayList);
        lvFiles.setAdapter(adapter);

        //Button click
        btnPlay.setOnClickListener(mediaClicks);
        btnAdd.setOnClickListener(mediaClicks);
        btnSave.setOnClickListener(mediaClicks);
        btnConnect.setOnClickListener(mediaClicks);
        btnClose.setOnClickListener(mediaClicks);

        //Check connection
        connectionExist();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Receivers
        registerReceiver(tGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty() && wBluetoothLeService != null)
            wBluetoothLeService.connect(wDeviceAddress);
        connectionExist();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Detach receiver
        unregisterReceiver(tGattUpdateReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!MediaActivity.isMediaRunning) {
            if (isChanged && changesCount > 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.do_you_want_to_save_before_exiting)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveFilesData();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            } else finish();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.do_you_want_to_stop)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopMedia();
                            showMessage(getString(R.string.stopped));
                        }
                    }).setNegativeButton(R.string.no, null).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case iconIdentifier:
                if (resultCode == RESULT_OK) {
                    if (pDialogIcon != null) {
                        // A missing URI becomes Uri.EMPTY so Glide gets a non-null value; the
                        // picked icon is read back from this ImageView when the name dialog's OK
                        // is pressed.
                        Uri selectedImage = data.getData() == null ? Uri.EMPTY : data.getData();
                        Glide.with(context).load(selectedImage).into(pDialogIcon);
                        isChanged = true;
                        ++changesCount;
                    }
                }
                break;
            case imageIdentifier:
            case audioIdentifier:
            case videoIdentifier:
                if (resultCode == RESULT_OK) {
                    String mediaPath = EMPTY;
                    Uri mediaUri = data.getData() == null ? Uri.EMPTY : data.getData();
                    // The URI string has a fixed content-provider prefix removed, is
                    // percent-decoded (for example %20 becomes a space) and then cleaned by
                    // Util.RemoveUnwantedPathString; the result is stored as the row's file
                    // string.
                    mediaPath = String.valueOf(mediaUri).replace("content://com.google.android.apps.photos.contentprovider/-1/1/", EMPTY);
                    try {
                        mediaPath = URLDecoder.decode(mediaPath, "UTF-8");
                        mediaPath = Util.RemoveUnwantedPathString(mediaPath);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    dataArrayList.get(dataArrayIndex).setFile(mediaPath);
                    //Read the media duration as the default time
                    try {
                        Uri myUri = Uri.parse(mediaPath);
                        //Create a MediaPlayer instance directly from the URI
                        MediaPlayer mp = MediaPlayer.create(context, myUri);
                        if (mp != null) {
                            int duration = mp.getDuration();
                            if (duration > 0)
                                dataArrayList.get(dataArrayIndex).setTime(duration / 1000);
                            // The probe player exists only to read the duration and is released at
                            // once; exceptions from unreadable sources are ignored, leaving the
                            // time unchanged.
                            mp.release();
                        }
                    } catch (Exception ex) {

                    }
                    adapter.notifyDataSetChanged();
                    isChanged = true;
                    ++changesCount;
                } else {
                    //Unselected media
                    dataArrayIndex = -1;
                }
                break;
            case msConnectIdentifier:
                // Only result code 56 is handled as a chosen device. A null extra or a missing
                // service clears both address and RSSI, so onResume will not try to reconnect.
                if (resultCode == 56) {
                    try {
                        wDeviceAddress = data.getStringExtra(EXTRA_DEVICE_ADDRESS);
                        wDeviceRssi = data.getStringExtra(EXTRA_DEVICE_RSSI);
                        if (wDeviceAddress == null || wDeviceRssi == null || wBluetoothLeService == null) {
                            wDeviceAddress = EMPTY;
                            wDeviceRssi = EMPTY;
                        } else {
                            if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty()) {
                                // The connecting dialog is shown before connect is called;
                                // displayGattServices dismisses it once the RX/TX characteristic
                                // is found.
                                ShowConnectionProgress();
                                wBluetoothLeService.connect(wDeviceAddress);
                            }
                        }
                    } catch (Exception ex) {
                        showMessage(ex.getMessage());
                    }
                }
                break;
        }
    }

    //Show any kind of message
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Connection exist or not
    private void connectionExist() {
        if (wBluetoothLeService != null &&
                wConnected &&
                !wDeviceAddress.isEmpty() &&
                wcharacteristicRX != null) {
            changeConnectionState(true);
        }
    }

    /**
     * Open the device scan screen to connect
     */
    private void openConnectActivity() {
        Intent intent = new Intent(context, DeviceScanActivity.class);
        startActivityForResult(intent, msConnectIdentifier);
    }

    //Change connection state
    private void changeConnectionState(boolean connectionStatus) {
        wConnected = connectionStatus;
        if (wConnected) {
            btnConnect.setText(R.string.disconnect);
            btnConnect.setBackgroundColor(getResources().getColor(R.color.red));
        } else {
            btnConnect.setText(R.string.connect);
            btnConnect.setBackgroundColor(getResources().getColor(R.color.media_button_color));
        }
    }

    //BLE code
    //Callback for devices BLE servies
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        // TX and RX use the same characteristic UUID. Each service overwrites both until one holds
        // it.
        for (BluetoothGattService gattService : gattServices) {
            //Services RX and TX
            wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (wcharacteristicTX != null) break;
        }
        // Dismiss hides the dialog but keeps the object, so ShowConnectionProgress shows the same
        // instance on the next connect; its 10 second timer is posted only when the dialog is
        // first built.
        if (wcharacteristicTX != null && wcharacteristicRX != null) {
            if (TryAgainDialog != null)
                TryAgainDialog.dismiss();
            changeConnectionState(true);
        }
    }

    //Callback
    private final BroadcastReceiver tGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //Disconnected
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                changeConnectionState(false); //disconnect
                showMessage(getString(R.string.disonnected));
                stopMedia();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { //GATT discovered
                if (wBluetoothLeService != null)
                    displayGattServices(wBluetoothLeService.getSupportedGattServices());
            }
        }
    };

    /**
     * Static because it depends on nothing in the instance; onResume builds a fresh filter for
     * each registration.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }


    //Connecting dialog
    public void ShowConnectionProgress() {
        if (TryAgainDialog == null) {
            TryAgainDialog = new Dialog(context);
            TryAgainDialog.setContentView(R.layout.dialog_tryagain);
            TryAgainDialog.setCancelable(false);
            // The transparent window background lets the dialog layout's own shape show in place
            // of the default frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            //Define dialog views
            final TextView textView = TryAgainDialog.findViewById(R.id.dia_try_txt);
            final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
            btnTry.setVisibility(View.GONE);

            //Set message
            textView.setText(R.string.connecting);

            //Set click event listener
            btnTry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry does nothing unless an address, an RSSI and the service are all
                    // available, so the button stays visible in that case.
                    if (!wDeviceAddress.isEmpty() && !wDeviceRssi.isEmpty() && wBluetoothLeService != null) {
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
        TryAgainDialog.show();
    }

    /**
     * Button click events
     */
    private View.OnClickListener mediaClicks = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ame_btn_play:
                    //Play
                    if (wConnected) {
                        btnPlayClick();
                    } else {
                        openConnectActivity();
                    }
                    break;
                case R.id.ame_btn_add:
                    //Add new row
                    dataArrayList.add(new DataAdapterClass(EMPTY, Util.Capitalize(AUDIO), EMPTY, false, 5));
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.ame_btn_save:
                    //Save data
                    //Remove focus from list to save data
                    lvFiles.clearFocus();
                    saveFilesData();
                    break;
                case R.id.ame_btn_connect:
                    if (!wConnected) {
                        openConnectActivity();
                    } else {
                        // Confirms before disconnecting and shows the device name in bold, colored
                        // HTML. Without a service the shared static state is reset directly; in
                        // both cases the button returns to Connect.
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.disconnect)
                                .setMessage(Html.fromHtml(getString(R.string.do_you_want_to_disconnect_from) + " <b><font color='#00acee'>" + wDeviceName + "</font></b>?"))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (wBluetoothLeService != null) {
                                            wBluetoothLeService.disconnect();
                                        } else
                                            ResetAllStaticValues();
                                        changeConnectionState(false);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
                    }
                    break;
                case R.id.ame_btn_close:
                    // The overlay's close button ends the whole playback session, not just one
                    // dialog.
                    stopMedia();
                    break;
            }
        }
    };

    //Play button click
    private void btnPlayClick() {
        if (wConnected && wBluetoothLeService != null) {
            if (!MediaActivity.isMediaRunning) {
                // jFileObj is set only by createMediaList or writeToFile, so a project that has
                // never been loaded or saved reports that no valid contents were found.
                if (jObj != null && jFileObj != null) {
                    if (isChanged && changesCount > 0) {
                        //Check if changes available
                        saveFilesData();
                    } else {
                        //Start media process
                        MediaActivity.isMediaRunning = true;
                        btnPlay.setText(R.string.stop);
                        btnPlay.setBackgroundColor(getResources().getColor(R.color.red));
                        //Thread
                        Thread mediaTask = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    runMedia();
                                } catch (Exception ex) {
                                    //runMedia exception
                                }
                            }
                        });
                        mediaTask.start();
                        // The editor is hidden and the overlay shows the default media image with
                        // 150 px padding; a background command later replaces it at zero padding.
                        disableOtherButtons(false);
                        ivOverlay.setImageResource(R.drawable.media);
                        ivOverlay.setPadding(150,150,150,150);
                    }
                } else {
                    showMessage(getString(R.string.valid_contents_not_found));
                }
            } else {
                stopMedia();
            }
        } else {
            if (MediaActivity.isMediaRunning) {
                stopMedia();
            } else {
                showMessage(getString(R.string.please_conect_to_ebot));
            }
        }

    }

    //Disable or enable all other button while media is running
    private void disableOtherButtons(boolean isEnable) {
        clContainer.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        flOverlay.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        lvFiles.setEnabled(isEnable);
        btnAdd.setEnabled(isEnable);
        btnSave.setEnabled(isEnable);
    }

    //Stop media
    private void stopMedia() {
        MediaActivity.isMediaRunning = false;
        MediaActivity.mediaResponse = EMPTY;
        btnPlay.setText(R.string.play);
        btnPlay.setBackgroundColor(getResources().getColor(R.color.media_button_color));
        CloseImage();
        StopAudio();
        StopVideo();
        try {
            Iterator<String> iterator = imageList.keys();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        } catch (Exception ex) {
        }
        try {
            Iterator<String> iterator = audioList.keys();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        } catch (Exception ex) {
        }
        try {
            Iterator<String> iterator = videoList.keys();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        } catch (Exception ex) {
        }
        disableOtherButtons(true);
    }

    /**
     * Runs on the worker thread. It enables notifications on the RX characteristic, then keeps
     * reading responses through MediaActivity.ReadMediaEbot while playback runs, posting each one
     * to the UI thread for ProcessResponse. When the loop ends, or no characteristic or service is
     * present, stopMedia is posted so the UI returns to edit mode.
     */
    private void runMedia() {
        try {
            if (wcharacteristicRX != null && wBluetoothLeService != null) {
                //Get values when it available
                wBluetoothLeService.setCharacteristicNotification(wcharacteristicRX, true);
                while (isMediaRunning) {
                    // The response is a final local so each posted Runnable handles the value read
                    // in its own pass of the loop.
                    final String response = MediaActivity.ReadMediaEbot();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProcessResponse(response);
                        }
                    });
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopMedia();
                }
            });
        } catch (Exception ex) {
            //Processing exception
        }
    }

    /**
     * Runs on the UI thread. The newline-stripped response is used as a key into the files map,
     * and getJSONObject throws JSONException for an unknown command, so unmatched responses are
     * ignored by the catch at the end.
     */
    private void ProcessResponse(String cmd) {
        try {
            cmd = RemoveNewline(cmd);
            if (jFileObj != null && !cmd.isEmpty()) {
                JSONObject obj = jFileObj.getJSONObject(cmd);
                if (obj != null) {
                    final String path = obj.getString(PATH);
                    final String type = obj.getString(TYPE);
                    final boolean never = obj.getBoolean(NEVER);
                    final int time = obj.getInt(TIME);
                    // A fresh UUID per trigger lets the same command fire twice and hold two
                    // separate entries, each removed by its own timer.
                    final String key = UUID.randomUUID().toString();
                    // For example, the command A mapped to an audio path with time 10 adds one
                    // audio entry of path to 10, plays the path, and schedules removal 10000 ms
                    // later.
                    if (Util.Capitalize(AUDIO).equals(type)) {
                        audioList.put(key, new JSONObject().put(path, time));
                        PlayAudio(path, never);
                    } else if (Util.Capitalize(VIDEO).equals(type)) {
                        videoList.put(key, new JSONObject().put(path, time));
                        PlayVideo(path, never);
                    } else if (Util.Capitalize(IMAGE).equals(type)) {
                        imageList.put(key, new JSONObject().put(path, time));
                        ShowImage(path);
                    } else if (Util.Capitalize(BACKGROUND).equals(type)) {
                        ivOverlay.setImageURI(Uri.parse(path));
                        ivOverlay.setPadding(0,0,0,0);
                    }

                    //Remove timer
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MediaActivity.isMediaRunning) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Picks the remaining entry with the smallest time as the
                                        // next path; minVal starts at 99999, so only times below
                                        // that can win. For example, remaining entries p1 to 8 and
                                        // p2 to 3 give p2; on a tie the first entry found is kept.
                                        String newTopPath = EMPTY;
                                        int minVal = 99999;
                                        if (Util.Capitalize(AUDIO).equals(type)) {
                                            audioList.remove(key);
                                            Iterator<String> iterator = audioList.keys();
                                            while (iterator.hasNext()) {
                                                try {
                                                    JSONObject obj = audioList.getJSONObject(iterator.next());
                                                    Iterator<String> iterator2 = obj.keys();
                                                    while (iterator2.hasNext()) {
                                                        String theKey = iterator2.next();
                                                        try {
                                                            int value = obj.getInt(theKey);
                                                            if (value < minVal) {
                                                                minVal = value;
                                                                newTopPath = theKey;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The shown audio switches only when the expired
                                            // entry's path is the one playing and the next path
                                            // differs. The new path is loaded without looping
                                            // whatever its own flag. When no entries remain, audio
                                            // stops; otherwise playback is left as it is.
                                            if (AudDialog != null && audioList.length() > 0) {
                                                if (!prevAudio.equals(newTopPath) && path.equals(prevAudio)) {
                                                    prevAudio = newTopPath;
                                                    AudioUpdater(false);
                                                }
                                            } else if (audioList.length() == 0) {
                                                StopAudio();
                                            }
                                        } else if (Util.Capitalize(VIDEO).equals(type)) {
                                            System.out.print(time);
                                            videoList.remove(key);
                                            Iterator<String> iterator = videoList.keys();
                                            while (iterator.hasNext()) {
                                                try {
                                                    JSONObject obj = videoList.getJSONObject(iterator.next());
                                                    Iterator<String> iterator2 = obj.keys();
                                                    while (iterator2.hasNext()) {
                                                        String theKey = iterator2.next();
                                                        try {
                                                            int value = obj.getInt(theKey);
                                                            if (value < minVal) {
                                                                minVal = value;
                                                                newTopPath = theKey;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The same selection for video: switch to the path
                                            // with the smallest time if the expired entry was
                                            // showing, or stop when nothing remains.
                                            if (VidDialog != null && videoList.length() > 0) {
                                                if (!prevVideo.equals(newTopPath) && path.equals(prevVideo)) {
                                                    prevVideo = newTopPath;
                                                    VideoUpdater();
                                                }
                                            } else if (videoList.length() == 0) {
                                                StopVideo();
                                            }
                                        } else if (Util.Capitalize(IMAGE).equals(type)) {
                                            imageList.remove(key);
                                            Iterator<String> iterator = imageList.keys();
                                            while (iterator.hasNext()) {
                                                try {
                                                    JSONObject obj = imageList.getJSONObject(iterator.next());
                                                    Iterator<String> iterator2 = obj.keys();
                                                    while (iterator2.hasNext()) {
                                                        String theKey = iterator2.next();
                                                        try {
                                                            int value = obj.getInt(theKey);
                                                            if (value < minVal) {
                                                                minVal = value;
                                                                newTopPath = theKey;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The same selection for images: show the path with
                                            // the smallest time if the expired entry was showing,
                                            // or close the image when nothing remains.
                                            if (ImgDialog != null && imageList.length() > 0) {
                                                if (!prevImage.equals(newTopPath) && path.equals(prevImage)) {
                                                    prevImage = newTopPath;
                                                    ImageUpdater();
                                                }
                                            } else if (imageList.length() == 0) {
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
     * Asks for the project name and icon before writing objFiles. A stored icon is Base64-decoded
     * to a bitmap and loaded through Glide with fit-center and 15 px rounded corners; without one
     * the default media drawable is used. Tapping the icon opens the image picker, and
     * onActivityResult loads the pick into pDialogIcon.
     */
    private void projectNameDialog(final JSONObject objFiles) {
        final Dialog pNameDialog = new Dialog(context);
        pNameDialog.setContentView(R.layout.dialog_prompt_adv);
        pNameDialog.setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView pHead = pNameDialog.findViewById(R.id.dpa_tv_head);
        final EditText pName = pNameDialog.findViewById(R.id.dpa_txt_value);
        Button cancelButton = pNameDialog.findViewById(R.id.dpa_btn_cancel);
        Button okButton = pNameDialog.findViewById(R.id.dpa_btn_ok);
        pDialogIcon = pNameDialog.findViewById(R.id.dpa_iv_icon);

        // Decode failures are ignored, leaving the ImageView as it was.
        if (!ProjectIcon.isEmpty()) {
            try {
                byte[] decodedString = Base64.decode(ProjectIcon, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.media)
                        .error(R.drawable.media)
                        .transforms(new FitCenter(), new RoundedCorners(15));
                Glide.with(context).load(bitmap).apply(options).thumbnail(0.1f).into(pDialogIcon);
            } catch (Exception ex) {
            }
        } else {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.media)
                    .error(R.drawable.media)
                    .transforms(new FitCenter(), new RoundedCorners(15));
            Glide
                    .with(context)
                    .load(R.drawable.media)
                    .apply(options)
                    .thumbnail(0.1f)
                    .into(pDialogIcon);
        }

        //Dialog heading
        pHead.setText(R.string.type_your_project_name);

        //Text string
        pName.setText(ProjectName);

        pDialogIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open image browser
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, iconIdentifier);
            }
        });

        //Button click
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // \W removes every character outside letters, digits and underscore, so My Show-1!
                // becomes MyShow1; the cleaned text is written back so the user sees what will be
                // stored.
                String dText = pName.getText().toString().replaceAll("\\W", EMPTY); //Remove non alphanumeric
                pName.setText(dText);
                if (!dText.isEmpty()) {
                    // Keeping the current name skips the existence check so a project can be saved
                    // over itself; a new name must not match any name in MediaActivity.mJsonList.
                    if (ProjectName.equals(dText)) {
                        try {
                            // The icon is read back from the ImageView's drawable and stored as
                            // Base64. If the drawable is not a BitmapDrawable the cast throws, the
                            // exception is caught, and ProjectIcon keeps its previous value.
                            BitmapDrawable bDr = (BitmapDrawable) pDialogIcon.getDrawable();
                            Bitmap b = bDr.getBitmap();
                            ProjectIcon = Base64.encodeToString(Util.getByteArrayFromBitmap(b), Base64.DEFAULT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        writeToFile(objFiles);
                        pNameDialog.dismiss();
                    } else if (!checkExistence(dText)) {
                        // Only ProjectName changes; an existing ProjectFileName is kept, so a
                        // renamed project is written to the same file.
                        ProjectName = dText;

                        try {
                            BitmapDrawable bDr = (BitmapDrawable) pDialogIcon.getDrawable();
                            Bitmap b = bDr.getBitmap();
                            ProjectIcon = Base64.encodeToString(Util.getByteArrayFromBitmap(b), Base64.DEFAULT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        writeToFile(objFiles);
                        pNameDialog.dismiss();
                    } else pName.setError(getString(R.string.already_exist));
                } else
                    pName.setError(getString(R.string.this_field_can_not_be_blank));

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pNameDialog.dismiss();
            }
        });

        pNameDialog.show();
    }

    /**
     * Exact, case-sensitive comparison against every known project's name; entries without a name
     * are skipped.
     */
    private boolean checkExistence(String pName) {
        for (JSONObject temp : MediaActivity.mJsonList) {
            try {
                if (temp.getString(NAME).equals(pName))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    //Save file data into a project json
    private void saveFilesData() {
        try {
            final JSONObject objFiles = new JSONObject();
            final ArrayList<String> dupList = new ArrayList<>();
            boolean isDuplicate = false, isEmpty = false;

            for (int i = 0; i < dataArrayList.size(); ++i) {
                JSONObject object = new JSONObject();
                String valCmd = dataArrayList.get(i).getCmd();
                String valFile = dataArrayList.get(i).getFile();
                String valType = dataArrayList.get(i).getType();
                boolean valNever = dataArrayList.get(i).getNever();
                int valTime = dataArrayList.get(i).getTime();
                Uri valUri = Uri.parse(valFile);
                // The content resolver reports the MIME type of content URIs and null otherwise; a
                // null type skips the media check, so a plain path is accepted as it is.
                String theType = contentResolver.getType(valUri);
                // Background rows are checked as images. The MIME type must contain the lowercased
                // type, so a video row whose file reports an image MIME type fails here.
                String mediaType = valType.toLowerCase();
                if(mediaType.equals(BACKGROUND))
                    mediaType = IMAGE;

                // Duplicates are matched on the untrimmed command, while the blank test trims; the
                // focus listener already stores commands trimmed.
                if (!dupList.contains(valCmd)) {
                    if (!valCmd.trim().isEmpty()) {
                        if (theType != null) {
                            if (!theType.contains(mediaType)) {
                                showMessage(getString(R.string.media_type_and_selected_file_content_wrong_in_row) + SPACE + (i + 1));
                                isEmpty = true;
                                break;
                            }
                        }
                        dupList.add(valCmd);
                        object.put(PATH, valFile);
                        object.put(TYPE, valType);
                        object.put(NEVER, valNever);
                        object.put(TIME, valTime);
                        objFiles.put(valCmd, object);
                    } else {
                        showMessage(getString(R.string.empty_cmd_found_in_row) + SPACE + (i + 1));
                        isEmpty = true;
                        break;
                    }
                } else {
                    showMessage(getString(R.string.duplicate_cmd_found));
                    isDuplicate = true;
                    break;
                }
            }

            if (!isDuplicate && !isEmpty)
                projectNameDialog(objFiles);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //Save objects to a file
    private void writeToFile(JSONObject jFileObj) {
        try {
            File mainDir = Environment.getExternalStorageDirectory();
            if (mainDir.canRead()) {
                File mediaLoc = new File(mainDir.getAbsolutePath() +
                        File.separator +
                        EBOT_FOLDER +
                        File.separator +
                        MEDIA_PROJECT_FOLDER);

                if (!mediaLoc.exists()) {
                    mediaLoc.mkdirs();
                }

                // The name is fixed at the first save, so later renames keep writing the same
                // file.
                if (ProjectFileName.isEmpty())
                    ProjectFileName = UUID.randomUUID().toString() + ProjectName + EBOT_MEDIA_EXTENSION;

                if (jObj == null)
                    jObj = new JSONObject();

                // The field now refers to the map just saved, so play looks commands up in the
                // saved version rather than the loaded one.
                this.jFileObj = jFileObj;
                jObj.put(NAME, ProjectName);
                jObj.put(FILE_NAME, ProjectFileName);
                jObj.put(ICON, ProjectIcon);
                jObj.put(FILES, this.jFileObj);

                String fileToWrite = mediaLoc + File.separator + ProjectFileName;
                // Every occurrence of the extension is removed and one is appended at the end, so
                // the file ends in the extension exactly once.
                fileToWrite = fileToWrite.replace(EBOT_MEDIA_EXTENSION, EMPTY) + EBOT_MEDIA_EXTENSION;

                File projectFileEbotMedia = new File(fileToWrite);
                FileOutputStream fos = new FileOutputStream(projectFileEbotMedia);
                // The whole project JSON is written in one pass as bytes in the platform default
                // charset, replacing any earlier content.
                fos.write(jObj.toString().getBytes());
                fos.close();

                //Add to list
                if (!MediaActivity.mJsonList.contains(jObj))
                    MediaActivity.mJsonList.add(jObj);
                showMessage(getString(R.string.project_saved));

                // Clearing the change state lets the next play press start playback instead of
                // saving again.
                isChanged = false;
                changesCount = 0;
                btnPlay.setEnabled(true);
            } else {
                showMessage(getString(R.string.storage_access_denied));
            }
        } catch (IOException ex) {
            showMessage(getString(R.string.file_write_failed) + SPACE + ex.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show print image from ebot
     *
     * @param imagePath Image path
     */
    public void ShowImage(final String imagePath) {
        if (isMediaRunning) {
            if (!prevImage.equals(imagePath)) {
                prevImage = imagePath;
                if (!imagePath.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Remove others dialog
                                closeAllDialogues(IMAGE);

                                //Load dialog
                                if (ImgDialog == null) {
                                    ImgDialog = new Dialog(context, R.style.FullscreenTheme);
                                    ImgDialog.setContentView(R.layout.dialog_image_show);
                                    ImgDialog.setCancelable(false);
                                    profileImage = ImgDialog.findViewById(R.id.imageView2);
                                    photoAttacher = new PhotoViewAttacher(profileImage);
                                    final Button btnClose = ImgDialog.findViewById(R.id.btnClose);
                                    final TableRow tableRowTop = ImgDialog.findViewById(R.id.trTop);
                                    final TableRow tableRowBottom = ImgDialog.findViewById(R.id.trBottom);
                                    tableRowTop.setVisibility(View.INVISIBLE);
                                    tableRowBottom.setVisibility(View.INVISIBLE);
                                    // A tap on the photo toggles the top and bottom rows; showing
                                    // them starts a 3000 ms timer that hides them again.
                                    photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                                        @Override
                                        public void onPhotoTap(View view, float x, float y) {
                                            if (tableRowTop.getVisibility() == View.VISIBLE) {
                                                tableRowTop.setVisibility(View.GONE);
                                                tableRowBottom.setVisibility(View.GONE);
                                            } else {
                                                tableRowTop.setVisibility(View.VISIBLE);
                                                tableRowBottom.setVisibility(View.VISIBLE);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tableRowTop.setVisibility(View.GONE);
                                                        tableRowBottom.setVisibility(View.GONE);
                                                    }
                                                }, 3000);
                                            }
                                        }

                                        public void onOutsidePhotoTap() {
                                        }
                                    });
                                    // A short press closes only the image and reminds the user
                                    // that a long press stops playback entirely.
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showMessage(getString(R.string.long_press_close_button_to_stop));
                                            CloseImage();
                                        }
                                    });
                                    btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            stopMedia();
                                            return false;
                                        }
                                    });
                                }
                                ImageUpdater();
                                ImgDialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                CloseImage();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Close image
     */
    public void CloseImage() {
        try {
            prevImage = EMPTY;
            if (ImgDialog != null) {
                ImgDialog.dismiss();
                ImgDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start audio
     *
     * @param path     Audio path
     * @param isRepeat Is repeat mode on or not
     */
    public void PlayAudio(final String path, final boolean isRepeat) {
        if (isMediaRunning) {
            if (!prevAudio.equals(path)) {
                prevAudio = path;
                if (!path.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Remove others dialog
                                closeAllDialogues(AUDIO);

                                //Load dialog
                                if (AudDialog == null) {
                                    // One-element array so the listeners can update the resume
                                    // position in ms; it starts at 1 and returns to 1 after
                                    // completion.
                                    final int[] vPosition = {1};

                                    AudDialog = new Dialog(context, R.style.FullscreenTheme);
                                    AudDialog.setContentView(R.layout.dialog_audio_player);
                                    AudDialog.setCancelable(false);
                                    // One player serves this dialog for its whole life. StopAudio
                                    // resets it, and AudioUpdater loads each new path into it. The
                                    // previous dialog's player is released.
                                    if (audioMediaPlayer != null) audioMediaPlayer.release();
                                    audioMediaPlayer = new MediaPlayer();
                                    final Button btnClose = AudDialog.findViewById(R.id.dap_btn_close);
                                    final ImageView ivPlay = AudDialog.findViewById(R.id.dap_iv_play);
                                    audioSeekBarProgress = AudDialog.findViewById(R.id.dap_sb_audio);
                                    final TextView tvLive = AudDialog.findViewById(R.id.dap_tv_live);
                                    final TextView tvEnd = AudDialog.findViewById(R.id.dap_tv_end);

                                    //Close button
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showMessage(getString(R.string.long_press_close_button_to_stop));
                                            StopAudio();
                                        }
                                    });
                                    btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            stopMedia();
                                            return false;
                                        }
                                    });

                                    //Sound loaded
                                    audioMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            final int duration = audioMediaPlayer.getDuration();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            audioSeekBarProgress.setProgress(0);
                                            audioSeekBarProgress.setMax(duration / 1000); //Second
                                            audioSeekBarProgress.postDelayed(onAudioEverySecond, 1000);
                                            DurationSetter(duration, tvLive, tvEnd, false);
                                        }
                                    });

                                    //Completed
                                    audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            vPosition[0] = 1;
                                            final int duration = audioMediaPlayer.getDuration();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                            audioSeekBarProgress.setProgress(0);
                                            audioMediaPlayer.seekTo(1);
                                            DurationSetter(duration, tvLive, tvEnd, false);
                                            if (isRepeat)
                                                ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                        }
                                    });

                                    //Play button
                                    ivPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View action) {
                                            // Pausing stores the position; resuming seeks there,
                                            // starts, and restarts the per-second updater, whose
                                            // chain ends while paused.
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

                                    //Seekbar change event
                                    audioSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            // Progress is in seconds, so a user drag to 42 seeks
                                            // to 42000 ms; each progress change also refreshes the
                                            // elapsed-time label.
                                            if (fromUser)
                                                audioMediaPlayer.seekTo(progress * 1000);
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
                                // Runs for a new or reused dialog alike, loading the new prevAudio
                                // path into the one shared player.
                                AudioUpdater(isRepeat);
                                AudDialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                StopAudio();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stop audio
     */
    public void StopAudio() {
        try {
            prevAudio = EMPTY;
            if (audioMediaPlayer != null) {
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

    /**
     * The video counterpart of PlayAudio: only while running, skips the current path, closes image
     * and audio, builds the dialog once, then loads prevVideo through VideoUpdater. A failure
     * shows a media-type warning and stops video.
     */
    public void PlayVideo(final String path, final boolean isRepeat) {
        if (isMediaRunning) {
            if (!prevVideo.equals(path)) {
                prevVideo = path;
                if (!path.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //Remove others dialog
                                closeAllDialogues(VIDEO);

                                //Load dialog
                                if (VidDialog == null) {
                                    // Resume position in ms shared by the touch, play and
                                    // completion handlers; it starts at 1 and returns to 1 after
                                    // completion.
                                    final int[] vPosition = {1};

                                    VidDialog = new Dialog(context, R.style.FullscreenTheme);
                                    VidDialog.setContentView(R.layout.dialog_video_player);
                                    VidDialog.setCancelable(false);
                                    videoView = VidDialog.findViewById(R.id.videoView1);
                                    final Button btnClose = VidDialog.findViewById(R.id.btnClose);
                                    final ImageView ivPlay = VidDialog.findViewById(R.id.dvp_iv_play);
                                    videoSeekBarProgress = VidDialog.findViewById(R.id.dvp_sb_video);
                                    final TextView tvLive = VidDialog.findViewById(R.id.dvp_tv_live);
                                    final TextView tvEnd = VidDialog.findViewById(R.id.dvp_tv_end);
                                    final LinearLayout topLinearLayout = VidDialog.findViewById(R.id.llTop);
                                    final LinearLayout bottomLinearLayout = VidDialog.findViewById(R.id.llBottom);
                                    topLinearLayout.setVisibility(View.GONE);
                                    bottomLinearLayout.setVisibility(View.GONE);

                                    //Close button
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showMessage(getString(R.string.long_press_close_button_to_stop));
                                            StopVideo();
                                        }
                                    });
                                    btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            stopMedia();
                                            return false;
                                        }
                                    });

                                    // Puts the video surface above the dialog window so the
                                    // picture is not hidden behind it.
                                    videoView.setZOrderOnTop(true);
                                    videoView.setZOrderMediaOverlay(true);

                                    //Double tap toggles playback, any tap toggles the controls
                                    final boolean[] doubletap = {false};
                                    videoView.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            // The first touch sets the flag and a 500 ms timer
                                            // that clears it; a second touch within that window
                                            // toggles playback.
                                            if (doubletap[0]) { //Double tap
                                                if (videoView.isPlaying()) {
                                                    videoView.pause();
                                                    vPosition[0] = videoView.getCurrentPosition();
                                                    ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                                } else {
                                                    videoView.seekTo(vPosition[0]);
                                                    videoView.start();
                                                    ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                                }
                                            } else {
                                                doubletap[0] = true;
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        doubletap[0] = false;
                                                    }
                                                }, 500);
                                            }
                                            // Every touch also toggles the top and bottom
                                            // controls, which hide again after 3000 ms.
                                            if (topLinearLayout.getVisibility() == View.VISIBLE) {
                                                topLinearLayout.setVisibility(View.GONE);
                                                bottomLinearLayout.setVisibility(View.GONE);
                                            } else {
                                                topLinearLayout.setVisibility(View.VISIBLE);
                                                bottomLinearLayout.setVisibility(View.VISIBLE);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        topLinearLayout.setVisibility(View.GONE);
                                                        bottomLinearLayout.setVisibility(View.GONE);
                                                    }
                                                }, 3000);
                                            }
                                            return false;
                                        }
                                    });

                                    //Completed
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            vPosition[0] = 1;
                                            final int duration = videoView.getDuration();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_play);
                                            videoSeekBarProgress.setProgress(0);
                                            videoView.seekTo(1);
                                            DurationSetter(duration, tvLive, tvEnd, false);
                                            // Repeat restarts from the start only while playback
                                            // is still running, so a stopped session does not
                                            // replay.
                                            if (isMediaRunning && isRepeat) {
                                                videoView.start();
                                                ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            }
                                        }
                                    });

                                    //Video loaded
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            final int duration = videoView.getDuration();
                                            ivPlay.setImageResource(R.drawable.ic_action_playback_pause);
                                            videoSeekBarProgress.setProgress(0);
                                            // The seek bar works in whole seconds: a 95000 ms
                                            // video gives a maximum of 95.
                                            videoSeekBarProgress.setMax(duration / 1000); //Second
                                            videoSeekBarProgress.postDelayed(onVideoEverySecond, 1000);
                                            DurationSetter(duration, tvLive, tvEnd, false);
                                        }
                                    });

                                    //Play button
                                    ivPlay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View action) {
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

                                    //Seekbar change event
                                    videoSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                            if (fromUser)
                                                videoView.seekTo(progress * 1000);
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
                                VideoUpdater();
                                VidDialog.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                showMessage(getString(R.string.your_selected_media_type_and_file_content_may_be_wrong));
                                StopVideo();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Nulling videoView ends the per-second updater, which checks for null, and clearing prevVideo
     * lets the same path play again.
     */
    public void StopVideo() {
        try {
            prevVideo = EMPTY;
            if (videoView != null) {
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

    //Update progress and set time
    private void DurationSetter(int duration, TextView tvLive, TextView tvEnd, boolean isLive) {
        String times;
        int seconds = duration / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (!isLive)
            tvLive.setText(R.string.time_00_00);
        times = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        if (hours > 0) {
            if (!isLive)
                tvLive.setText(R.string.time_00_00_00);
            times = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        if (isLive)
            tvLive.setText(times);
        else
            tvEnd.setText(times);
    }

    //Execute once per second
    private Runnable onAudioEverySecond = new Runnable() {
        @Override
        public void run() {
            if (audioSeekBarProgress != null && audioMediaPlayer != null) {
                int second = audioMediaPlayer.getCurrentPosition() / 1000;
                audioSeekBarProgress.setProgress(second);
                if (audioMediaPlayer.isPlaying())
                    audioSeekBarProgress.postDelayed(onAudioEverySecond, 1000);
            }
        }
    };

    /**
     * The video counterpart: it stops rescheduling once videoView is null or not playing.
     */
    private Runnable onVideoEverySecond = new Runnable() {
        @Override
        public void run() {
            if (videoSeekBarProgress != null && videoView != null) {
                int second = videoView.getCurrentPosition() / 1000;
                videoSeekBarProgress.setProgress(second);
                if (videoView.isPlaying())
                    videoSeekBarProgress.postDelayed(onVideoEverySecond, 1000);
            }
        }
    };

    //Dialog management
    private void closeAllDialogues(String type) {
        if (type.equals(VIDEO) || type.equals(AUDIO))
            CloseImage();
        if (type.equals(VIDEO) || type.equals(IMAGE))
            StopAudio();
        if (type.equals(IMAGE) || type.equals(AUDIO))
            StopVideo();
    }

    //Update Image into imageview
    private void ImageUpdater() {
        if (profileImage != null && photoAttacher != null) {
            Uri myUri = Uri.parse(prevImage);
            String screenRes = getScreenResolution(context);
            String splitRes[] = screenRes.split(",");
            int scrWidth = Integer.parseInt(splitRes[0]);
            int scrHeight = Integer.parseInt(splitRes[1]);
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(getPathFromContentUri(context, myUri, IMAGE), scrWidth, scrHeight);
            profileImage.setImageBitmap(bitmap);
            photoAttacher.update();
        }
    }

    /**
     * reset returns the shared player to idle so a new source can be set. The path is resolved
     * through getPathFromContentUri, then prepared synchronously and started.
     */
    private void AudioUpdater(boolean isRepeat) {
        if (audioMediaPlayer != null) {
            audioMediaPlayer.reset();
            audioMediaPlayer.setLooping(isRepeat);
            try {
                audioMediaPlayer.setDataSource(Util.getPathFromContentUri(context,
                        Uri.parse(prevAudio),
                        Util.AUDIO));
                audioMediaPlayer.prepare();
                audioMediaPlayer.start();
            } catch (Exception e) {
                // An unreadable file, or none (the item was removed), leaves the player idle.
                e.printStackTrace();
            }
        }
    }

    //Update video
    private void VideoUpdater() {
        if (videoView != null) {
            videoView.setVideoURI(Uri.parse(prevVideo));
            videoView.requestFocus();
            videoView.start();
        }
    }

    //List item data
    private class DataAdapterClass {
        private String Cmd;
        private String Type;
        private String File;
        private boolean Never;
        private int Time;

        DataAdapterClass(String cmd, String type, String file, boolean never, int time) {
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

    //List adapter
    private class DataListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<DataAdapterClass> mDataList;
        private LayoutInflater mInflator;

        private DataListAdapter(Context context, ArrayList<DataAdapterClass> dataList) {
            mContext = context;
            mDataList = dataList;
            mInflator = LayoutInflater.from(mContext);
        }

        /**
         * Emptying the list counts as one change, so leaving or playing afterwards prompts a save.
         */
        public void clear() {
            mDataList.clear();
            isChanged = true;
            changesCount += 1;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are positions, so they shift when a row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item_media_edit, null);
                viewHolder = new ViewHolder();

                //Define views
                viewHolder.Cmd = view.findViewById(R.id.lime_txt_cmd);
                viewHolder.Type = view.findViewById(R.id.lime_spin_type);
                viewHolder.File = view.findViewById(R.id.lime_tv_file);
                viewHolder.Icon = view.findViewById(R.id.lime_iv_file);
                viewHolder.IconOver = view.findViewById(R.id.lime_iv_file_play);
                viewHolder.Never = view.findViewById(R.id.lime_chk_never);
                viewHolder.Time = view.findViewById(R.id.lime_txt_time);
                viewHolder.Delete = view.findViewById(R.id.lime_iv_delete);

                viewHolder.File.setMovementMethod(new ScrollingMovementMethod());

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final ViewHolder holder = viewHolder;
            final DataAdapterClass data = (DataAdapterClass) getItem(position);

            holder.Cmd.setText(data.getCmd());
            // Per-bind counter so the spinner's first selection callback, which fires when the
            // view is laid out, is not counted as a user change.
            final int[] ind = {0};
            int index = 0;
            // Type to spinner position: audio 0, video 1, image 2, background 3; an unrecognised
            // type shows as audio.
            if (Util.Capitalize(AUDIO).equals(data.getType()))
                index = 0;
            else if (Util.Capitalize(VIDEO).equals(data.getType()))
                index = 1;
            else if (Util.Capitalize(IMAGE).equals(data.getType()))
                index = 2;
            else if (Util.Capitalize(BACKGROUND).equals(data.getType()))
                index = 3;
            holder.Type.setSelection(index);
            holder.File.setText(data.getFile());
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.media)
                    .error(R.drawable.media)
                    .transforms(new CenterCrop(), new RoundedCorners(15));
            // Audio rows, and files whose string contains the audio constant, show the music
            // drawable; other rows load a thumbnail from the file string.
            if (data.getType().equals(Util.Capitalize(AUDIO)) ||
                    data.getFile().contains(AUDIO))
                Glide.with(context).load(R.drawable.music).apply(options).thumbnail(0.1f).into(holder.Icon);
            else
                Glide.with(context).load(data.getFile()).apply(options).thumbnail(0.1f).into(holder.Icon);
            holder.Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(data.getFile());
                    // Tapping the thumbnail lets the user pick an app to view the file.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.choose_browser)));
                }
            });
            // The play mark appears only on video rows whose file string contains the video
            // constant.
            holder.IconOver.setVisibility((data.getType().equals(Util.Capitalize(VIDEO)) &&
                    data.getFile().contains(VIDEO)) ? View.VISIBLE : View.GONE);
            holder.Never.setChecked(data.getNever());
            holder.Time.setText(String.valueOf(data.getTime()));

            //Disable some option
            holder.Never.setEnabled(index != 3);
            holder.Time.setEnabled(index != 3);

            //Focus change
            holder.Cmd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Counts a change on every focus loss, even when the text is unchanged.
                    if (!hasFocus) {
                        data.setCmd(holder.Cmd.getText().toString().trim());
                        isChanged = true;
                        changesCount += 1;
                    }
                }
            });

            //Spinner change
            holder.Type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    String type = Util.Capitalize(AUDIO);
                    switch (i) {
                        case 0:
                            type = Util.Capitalize(AUDIO);
                            break;
                        case 1:
                            type = Util.Capitalize(VIDEO);
                            break;
                        case 2:
                            type = Util.Capitalize(IMAGE);
                            break;
                        case 3:
                            type = Util.Capitalize(BACKGROUND);
                            break;
                    }
                    // The new type is stored even on the first callback; only the counted change
                    // is skipped then.
                    data.setType(type);
                    if (ind[0] > 0) {
                        isChanged = true;
                        changesCount += 1;
                    }
                    ind[0] = 1;
                    holder.Never.setEnabled(i != 3);
                    holder.Time.setEnabled(i != 3);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //On click action
            holder.File.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is found again by its data object, since positions in the list can
                    // shift after deletes.
                    dataArrayIndex = dataArrayList.indexOf(data);
                    int i = 0;
                    String type = data.getType();
                    if (Util.Capitalize(AUDIO).equals(type))
                        i = 0;
                    else if (Util.Capitalize(VIDEO).equals(type))
                        i = 1;
                    else if (Util.Capitalize(IMAGE).equals(type))
                        i = 2;
                    else if (Util.Capitalize(BACKGROUND).equals(type))
                        i = 3;
                    openMediaBrowser(i); //Audio, Video, Image, Background
                }
            });

            //Never click
            holder.Never.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data.setNever(holder.Never.isChecked());
                    isChanged = true;
                    changesCount += 1;
                }
            });

            //Time change
            holder.Time.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Text that is not a number stores 0, so abc becomes 0 and 12 becomes 12.
                    if (!hasFocus) {
                        int temp = 0;
                        try {
                            temp = Integer.parseInt(holder.Time.getText().toString().trim());
                        } catch (NumberFormatException ex) {

                        }
                        data.setTime(temp);
                        isChanged = true;
                        changesCount += 1;
                    }
                }
            });

            //Delete row
            holder.Delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks the row up by its data object at click time, so a deleted neighbour
                    // does not shift the target.
                    deleteListItem(dataArrayList.indexOf(data));
                }
            });
            return view;
        }

        private class ViewHolder {
            EditText Cmd;
            Spinner Type;
            ImageView Icon;
            ImageView IconOver;
            TextView File;
            CheckBox Never;
            EditText Time;
            ImageView Delete;
        }
    }

    //List item deleting
    public void deleteListItem(int ind) {
        try {
            if (dataArrayList.size() > 1) {
                dataArrayList.remove(ind);
                adapter.notifyDataSetChanged();
                isChanged = true;
                changesCount += 1;
            } else showMessage(getString(R.string.one_item_should_be_there));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Open media browser
     *
     * @param opt Media type [AUDIO,VIDEO,IMAGE,BACKGROUND]
     */
    public void openMediaBrowser(int opt) {
        switch (opt) {
            case 0:
                //Audio
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), audioIdentifier);
                break;
            case 1:
                //Video
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), videoIdentifier);
                break;
            case 2:
            case 3:
                //Image
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), imageIdentifier);
                break;
        }
    }

    /**
     * Rebuilds the rows from the project's files map, one row per command key, and stores that map
     * in jFileObj for playback. An entry without a required field stops the rebuild, keeping the
     * rows read before it.
     */
    private void createMediaList() {
        try {
            dataArrayList.clear();
            jFileObj = jObj.getJSONObject(FILES);
            Iterator<String> iterator = jFileObj.keys();
            while (iterator.hasNext()) {
                String theKey = iterator.next();
                JSONObject object = jFileObj.getJSONObject(theKey);
                String theType = object.getString(TYPE);
                String thePath = object.getString(PATH);
                boolean theNever = object.getBoolean(NEVER);
                int theTime = object.getInt(TIME);
                dataArrayList.add(new DataAdapterClass(theKey, theType, thePath, theNever, theTime));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
