/*
 * Hosts a block-programming page in a WebView and runs the programs it generates on a robot board,
 * reached over Bluetooth LE or, for one board type, through a Wi-Fi REPL page. The page calls into
 * the activity through a JavaScript bridge to run, stop, share, save and open projects, and Java
 * answers by loading javascript: URLs. A run hands the generated script to Rhino on a new thread
 * and exposes this activity to it, so the script can call its public methods for delays, sensor
 * reads, commands and media. Those command methods share the stateChanged monitor and static reply
 * fields, and stopAll ends a run by clearing isRunning, which their retry loops check.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.BitmapUtils;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.FileOperation;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.FileSelector;
import com.vallaro.armino.ebotblocklyandroidwebkit.saveopen.OnHandleFileListener;
import com.vallaro.armino.ebotblocklyandroidwebkit.wifi.WebReplActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MainActivity extends AppCompatActivity {
    /**
     * Board chosen in the selection dialog or reported by the page. The floating button treats
     * Util.EBOTX as the Wi-Fi board and every other value as a Bluetooth board. It is static, so
     * it outlives this activity instance.
     */
    public static String EbotBoard = "EBOT8";
    /**
     * Reply buffer polled by ReadEbotBridgeData. That method empties it before its first send and
     * then checks it after each wait on stateChanged.
     */
    public static String EbotBridgeData = Util.EMPTY;
    public static boolean isWriting = false;
    /**
     * Monitor shared by ReadEbot, ReadEbotBridgeData and WriteEbot. Each holds it while it sends
     * and waits, so their exchanges never overlap. Object.wait releases it during the sleep, and a
     * notify on it ends a wait early.
     */
    public static final Object stateChanged = new Object();
    /**
     * True while a script runs. runScript sets it and stopAll clears it. The retry loops, the
     * sensor listener and the media methods all check it.
     */
    public static boolean isRunning = false;
    /**
     * Reply buffers: response is read by ReadEbot and responseW holds WriteEbot acknowledgements.
     * stopAll empties both.
     */
    public static String response = Util.EMPTY, responseW = Util.EMPTY;
    /**
     * Set false when runScript starts and set true by stopAll.
     */
    public static boolean isEnded = false;
    /**
     * Last suffix digit handed out by getExtraIdentifier. It cycles through 1 to 9.
     */
    private static int sendingExtraIdentifier = 1;
    /**
     * Script calls that need a ready Bluetooth link. When the code contains either one and the
     * link is not ready, RunEbot opens the device scan instead of running.
     */
    String[] excludes = {"Ebot.WriteEbot", "Ebot.ReadEbot"};
    PhotoViewAttacher photoAttacher;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ImageView mBtnFa;
    private LinearLayout mLinearLoading;
    /**
     * Workspace text as it was last loaded or saved. saveChanges compares the page's current text
     * with it to decide whether to ask about saving before Open, Example or New.
     */
    private String prevXmlData;
    /**
     * The single pending page prompt for a media or file picker. onActivityResult confirms it with
     * the chosen URI or cancels it, and that lets the page's prompt call return. A second picker
     * request made before the first returns replaces it.
     */
    private JsPromptResult result1;
    /**
     * SSID recorded when the page reports the Wi-Fi board's IP. checkConnectedToDesiredWifi tries
     * to rejoin it when the phone ends up on another network.
     */
    private String EbotXSsid = Util.EMPTY;
    /**
     * Code held while the system asks to switch Bluetooth on. onActivityResult shares it once the
     * user agrees.
     */
    private String shareCode = Util.EMPTY;
    private PrefManager prefManager;
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each one
     * must stay distinct.
     */
    private final int REQUEST_ENABLE_BT = 1, remoteIdentifier = 235, connectIdentifier = 812, imageIdentifier = 222, audioIdentifier = 333, videoIdentifier = 444, datalabIdentifier = 356, videoActivityIdentifier = 555, fileIdentifier = 777;
    /**
     * Path of the project file the workspace came from or was last saved to. An empty value means
     * Save must ask for a location.
     */
    private String ebotFile = Util.EMPTY;
    /**
     * Workspace text from the latest save or open request, normalised through JSONObject when it
     * parses. writeToFile writes it and then empties it.
     */
    private String xmlData;
    /**
     * Records which action to resume after a Save dialog started by New, Open or Example.
     * mSaveFileListener reads and clears them, and saveChanges resets all three first.
     */
    private boolean isSaving = false, isOpening = false, isExampleOpening = false;
    private Context mapp = this;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Armed by the first Back press. A second press within 3 s finishes the activity.
     */
    private boolean exit = false;
    Dialog ImgDialog = null, TryAgainDialog = null;
    ImageView profileImage = null;
    private WifiManager wifiManager;
    private SensorManager sensorManager;
    private Sensor accelerometer, gyroscope;
    /**
     * Last media paths passed to ShowImage, PlayAudio and PlayVideo. A script loop that calls the
     * same block again with the same path does nothing. Clearing a value lets that media start
     * again.
     */
    String prevImage = Util.EMPTY, prevAudio = Util.EMPTY, prevVideo = Util.EMPTY;
    MediaPlayer mp = null;
    /**
     * Latest accelerometer (axis) and gyroscope (angle) readings. sensorEventListener writes them
     * on the UI thread, and AccelerometerReadEbot and GyroReadEbot read them from the script
     * thread.
     */
    private double axisX, axisY, axisZ, angleX, angleY, angleZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Keep screen always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefManager = new PrefManager(mapp);

        //Find ID for progressbar and FA
        mProgressBar = findViewById(R.id.pb_Loading);
        mLinearLoading = findViewById(R.id.llLoading);
        mBtnFa = findViewById(R.id.btn_fa);

        //Set onClick listener to FA
        mBtnFa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the Wi-Fi board the button asks the page to open its REPL view with the
                // stored IP, leaves fullscreen, and starts watching Wi-Fi state so
                // checkConnectedToDesiredWifi can rejoin the board's network. CloseEbotX and
                // onPause unregister that receiver.
                if (EbotBoard.equals(Util.EBOTX)) {
                    try {
                        mWebView.loadUrl("javascript:Code.openWebRep('" + prefManager.getWsIp() + "');");
                        exitFullscreen();
                        registerReceiver(wifiBroadcastReceiver, wifiIntentFilter());
                    } catch (RuntimeException e) {
                        showMessage(e.getMessage());
                    }
                } else { //Only Ebot board
                    PlayPauseConnect_Click();
                }
            }
        });

        mBtnFa.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PlayPauseConnect_LongClick();
                // Consumed, so the click handler does not also play or stop when the finger lifts.
                return true;
            }
        });
        //Change FA visibility
        mBtnFa.setVisibility(View.INVISIBLE);

        //Initialize WebView
        initWebView();

        //Initialize Bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);//Initializes a Bluetooth adapter
        // With no Bluetooth service the adapter stays null, and ShareEbot then does nothing.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        //Initialize sensor
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //Get sensors
        if (sensorManager != null) {
            // A missing sensor leaves its field null. RunEbot checks for that and shows a message
            // instead of registering a listener.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
        }

        //Initialize wifi manager
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    } /****** END OF OnCREATE METHOD ******/

    @Override
    public void onBackPressed() {
        // Two Back presses within 3 s are needed to leave. The delayed task disarms the first
        // press.
        if (exit) {
            finish();
        } else {
            showMessage(getString(R.string.press_again_to_go_back));
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case connectIdentifier:
                // 56 is the result code this case accepts from DeviceScanActivity; any other
                // result leaves the connection state alone. The address and RSSI go into
                // WelcomeActivity's static fields, which onResume and the retry button also use to
                // reconnect.
                if (resultCode == 56) {
                    try {
                        //Get device address and rssi
                        WelcomeActivity.wDeviceAddress = data.getStringExtra(Util.EXTRA_DEVICE_ADDRESS);
                        WelcomeActivity.wDeviceRssi = data.getStringExtra(Util.EXTRA_DEVICE_RSSI);
                        // If any of the three values is null, the stored address and RSSI are
                        // blanked so that onResume does not try to reconnect. Non-null but empty
                        // values change nothing.
                        if (WelcomeActivity.wDeviceAddress != null && WelcomeActivity.wDeviceRssi != null && WelcomeActivity.wBluetoothLeService != null) {
                            if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty()) {
                                // The progress dialog is dismissed by displayGattServices once the
                                // serial characteristic is found.
                                ShowConnectionProgress();
                                WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
                            }
                        } else {
                            WelcomeActivity.wDeviceAddress = Util.EMPTY;
                            WelcomeActivity.wDeviceRssi = Util.EMPTY;
                        }
                    } catch (Exception e) {
                        showMessage(e.getMessage());
                    }
                }
                break;
            case imageIdentifier:
                // Confirming hands the URI text back to the page as the prompt result. Cancelling
                // makes the prompt return as cancelled.
                if (resultCode == RESULT_OK) {
                    Uri ImageFileUri = data.getData();
                    result1.confirm(String.valueOf(ImageFileUri));
                } else {
                    result1.cancel();
                }
                break;
            case audioIdentifier:
                if (resultCode == RESULT_OK) {
                    Uri selectedUri = data.getData();
                    // A null URI becomes Uri.EMPTY, so the page gets an empty string rather than
                    // the text "null" that String.valueOf would produce.
                    if (selectedUri == null) {
                        selectedUri = Uri.EMPTY;
                    }
                    result1.confirm(String.valueOf(selectedUri));
                } else {
                    result1.cancel();
                }
                break;
            case videoIdentifier:
                if (resultCode == RESULT_OK) {
                    Uri VideoFileUri = data.getData();
                    result1.confirm(String.valueOf(VideoFileUri));
                } else {
                    result1.cancel();
                }
                break;
            case videoActivityIdentifier:
                // 50 and 51 are result codes from VideoPlayActivity. 50 stops the whole program.
                // 51 clears prevVideo so that PlayVideo with the same path starts the player
                // again.
                if (resultCode == 50) {
                    stopAll();
                } else if (resultCode == 51) {
                    prevVideo = Util.EMPTY;
                }
                break;
            case fileIdentifier:
                if (resultCode == RESULT_OK) {
                    Uri selectedfile = data.getData(); //The uri with the location of the file
                    result1.confirm(String.valueOf(selectedfile));
                } else {
                    result1.cancel();
                }
                break;
            case REQUEST_ENABLE_BT:
                // An OK result sends only a share that is pending; with nothing pending it does
                // nothing. A cancel drops the pending code, and any other result keeps it.
                if ((resultCode == RESULT_OK) && !shareCode.isEmpty()) {
                    FileShare(shareCode);
                    shareCode = Util.EMPTY;
                } else if (resultCode == RESULT_CANCELED) {
                    shareCode = Util.EMPTY;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so GATT broadcasts are handled only while
        // this screen is in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Reconnects to the last chosen device each time the activity comes back to the front.
        if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty() && WelcomeActivity.wBluetoothLeService != null) {
            WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Wi-Fi receiver is registered only after the Wi-Fi board's button is pressed, so
        // unregistering it can throw IllegalArgumentException, which the catch absorbs.
        try {
            unregisterReceiver(mGattUpdateReceiver);
            unregisterReceiver(wifiBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the editor ends a running program: its script thread, sensors and media.
        stopAll();
        if (mp != null) mp.release();
    }

    private void initWebView() {
        mWebView = findViewById(R.id.activity_main_webview);
        //Enable javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        //Resize scale
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // A scale of 0 leaves the initial zoom to the WebView. With the two settings above, that
        // fits the page to the screen width.
        mWebView.setInitialScale(0);

        //Load page to webview
        mWebView.loadUrl(Util.EBOT_LOCAL_URL);

        //Show page to user while loading
        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Addresses without a host, such as a local file page, load inside the WebView.
                // Any address with a host is handed to another app through ACTION_VIEW, and the
                // WebView does not load it.
                Uri uri = Uri.parse(url);
                //Check host
                if (uri.getHost() == null || uri.getHost().length() == 0) {
                    return false;
                }
                //Start web browser to open external url
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's language is set from WelcomeActivity.wLang after every finished load.
                // The loading overlay is then swapped for the page and the button.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWebView.loadUrl("javascript:Code.changeLanguage('" + WelcomeActivity.wLang + "');");
                        } catch (RuntimeException e) {
                            showMessage(e.getMessage());
                        }
                    }
                });
                mLinearLoading.setVisibility(View.INVISIBLE);
                mBtnFa.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);

                //Change PlayPause state
                if (WelcomeActivity.wBluetoothLeService != null && WelcomeActivity.wConnected && !WelcomeActivity.wDeviceAddress.isEmpty() && WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
                    changePlayPauseConnectState(2);
                }
                //Show board selection dialog
                ShowBoardSelectionDialog();
            }
        });

        /**Java script activities**/
        //Load alert box
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView that the app shows its own dialog. The page's
                // alert stays blocked until result is confirmed, so the dialog cannot be cancelled
                // and OK must be pressed.
                new AlertDialog.Builder(mapp)
                        .setTitle("Ebot")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mapp)
                        .setTitle(Util.EBOT_FOLDER)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // Four fixed messages from the page are picker requests rather than questions.
                // Each stores result in result1 and opens a picker whose request code
                // onActivityResult maps back. Any other message gets a text-input dialog.
                if (message.equals("imgbrowse")) {
                    result1 = result;
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, imageIdentifier);
                } else if (message.equals("audbrowse")) {
                    result1 = result;
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, audioIdentifier);
                } else if (message.equals("videobrowse")) {
                    result1 = result;
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, videoIdentifier);
                } else if (message.equals("filebrowse")) {
                    result1 = result;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, fileIdentifier);
                } else {
                    //Get custom view
                    final View v = LayoutInflater.from(mapp).inflate(R.layout.dialog_prompt, null);
                    //Get message
                    TextView mMsg = v.findViewById(R.id.prompt_message_text);
                    mMsg.setText(message);
                    //Get default value
                    if (defaultValue.toLowerCase().trim().equals("Type your custom code here".toLowerCase().trim())) {
                        EditText mDefEdit = v.findViewById(R.id.prompt_input_field);
                        mDefEdit.setHint(defaultValue);
                    } else {
                        EditText mDefEdit = v.findViewById(R.id.prompt_input_field);
                        mDefEdit.setText(defaultValue);
                    }
                    //Build the dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(mapp)
                            .setTitle(Util.EBOT_FOLDER)
                            .setView(v)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            EditText result_value = v.findViewById(R.id.prompt_input_field);
                                            String value = result_value.getText().toString();
                                            result.confirm(value);
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            });
                    builder.show();
                }
                return true;
            }
        });

        //Calling java script interface
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void RunEbotX(final String code) {
                // The Wi-Fi board's code runs in WebReplActivity, which receives it as the "code"
                // extra. None of the Bluetooth checks below apply to it.
                Intent i = new Intent(mapp, WebReplActivity.class);
                i.putExtra("code", code);
                startActivity(i);
            }

            @JavascriptInterface
            public void RunEbot(final String EbotCode) {
                // A run already in progress is stopped first. The 100 ms pause gives the old
                // script thread a chance to see isRunning false before the new thread sets it true
                // again.
                if (isRunning) {
                    stopAll();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        showMessage(e.getMessage());
                    }
                }
                // Empty code, or code that is only the bare eRunning wait loop, counts as having
                // no logic.
                if (!EbotCode.isEmpty() && !EbotCode.equals("while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\n\n}\n")) {
                    // A case-insensitive search finds any multimedia block with an empty path, and
                    // such a program is refused before anything starts. Next, code that uses
                    // WriteEbot or ReadEbot without a ready link opens the device scan instead of
                    // running.
                    if (EbotCode.toLowerCase().contains("ebot.showimage('')") || EbotCode.toLowerCase().contains("ebot.playaudio('')") || EbotCode.toLowerCase().contains("ebot.playvideo('')") || EbotCode.toLowerCase().contains("ebot.openfile('')")) {
                        showMessage(getString(R.string.no_media_selected_for_multimedia_block));
                    } else if ((EbotCode.contains(excludes[0]) || EbotCode.contains(excludes[1])) && (!WelcomeActivity.wConnected || WelcomeActivity.wBluetoothLeService == null || WelcomeActivity.wcharacteristicRX == null || WelcomeActivity.wcharacteristicTX == null)) {
                        //Open connect activity
                        openConnectActivity();
                    } else {
                        // The remote, accelerometer and gyroscope checks only prepare inputs; the
                        // program starts in every case here. Listeners are registered before the
                        // script thread starts, but sensorEventListener stores readings only after
                        // runScript has set isRunning.
                        if (EbotCode.toLowerCase().contains("ebot.remotereadebot()")) {
                            Intent i = new Intent(MainActivity.this, RemoteActivity.class);
                            startActivityForResult(i, remoteIdentifier);
                        }
                        if (EbotCode.toLowerCase().contains("ebot.accelerometerreadebot")) {
                            if (accelerometer != null) {
                                sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                            } else {
                                showMessage(getString(R.string.accelerometer_not_detected_in_your_device));
                            }
                        }
                        if (EbotCode.toLowerCase().contains("ebot.gyroreadebot")) {
                            if (gyroscope != null) {
                                sensorManager.registerListener(sensorEventListener, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
                            } else {
                                showMessage(getString(R.string.gyroscope_not_detected_in_your_device));
                            }
                        }
                        //Run codes
                        Runnable rn = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    runScript(EbotCode);
                                } catch (Exception ignored) {
                                }
                            }
                        };
                        new Thread(rn).start();

                        //Change play icon to pause
                        showMessage(getString(R.string.started));
                        // The pause icon is set here, before the new thread has set isRunning.
                        changePlayPauseConnectState(1);
                    }
                } else {
                    showMessage(getString(R.string.make_some_logic));
                }
            }

            @JavascriptInterface
            public void StopEbot() {
                //Stop the running program and send the stop command
                stopAll();
                // XX is sent straight to the module as the stop command, with no wait for an
                // acknowledgement. SendString drops it if the link is not ready.
                SendString("XX\n");
                showMessage(getString(R.string.stopped));
            }

            @JavascriptInterface
            public void ShareEbot(String code) {
                // With Bluetooth off, the code waits in shareCode while the system asks to enable
                // Bluetooth, and onActivityResult shares it on OK. With no adapter at all, nothing
                // happens.
                if (code.isEmpty()) {
                    showMessage(getString(R.string.nothing_to_share));
                } else {
                    if (mBluetoothAdapter != null) {
                        if (!mBluetoothAdapter.isEnabled()) {
                            shareCode = code;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            // Sharing directly discards any code still waiting from an earlier
                            // enable request.
                            if (!shareCode.equals(Util.EMPTY))
                                shareCode = Util.EMPTY;
                            FileShare(code);
                        }
                    }
                }
            }

            @JavascriptInterface
            public void SaveAsEbot(String myXmlData) {
                // Each of these five methods forwards the page's workspace text with a fixed tag.
                // saveChanges decides which dialog or file action follows.
                saveChanges(myXmlData, "SAVEAS");
            }

            @JavascriptInterface
            public void SaveEbot(String myXmlData) {
                saveChanges(myXmlData, "SAVE");
            }

            @JavascriptInterface
            public void OpenEbot(String myXmlData) {
                saveChanges(myXmlData, "OPEN");
            }

            @JavascriptInterface
            public void NewEbot(String myXmlData) {
                saveChanges(myXmlData, "NEW");
            }

            @JavascriptInterface
            public void ExampleEbot(String myXmlData) {
                saveChanges(myXmlData, "EXAMPLEOPEN");
            }

            @JavascriptInterface
            public void OpenRemote() {
                Intent i = new Intent(MainActivity.this, RemoteActivity.class);
                startActivityForResult(i, remoteIdentifier);
            }

            @JavascriptInterface
            public void OpenDatalab() {
                // Datalab needs a live link; without one the device scan opens instead. A running
                // program is stopped first and given 50 ms to wind down.
                if (WelcomeActivity.wConnected) {
                    //Stop if any activity running states
                    if (isRunning) {
                        stopAll();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            showMessage(e.getMessage());
                        }
                    }
                    //Open data lab activity
                    openDatalabActivity();
                } else {
                    //Open connect activity
                    openConnectActivity();
                }
            }

            @JavascriptInterface
            public String sendImagename() {
                return "Hello";
            }

            @JavascriptInterface
            public void ConnectionGuide(final boolean show) {
                // Hidden means GONE rather than INVISIBLE, so the button then takes no layout
                // space.
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (show) {
                                mBtnFa.setVisibility(View.VISIBLE);
                            } else {
                                mBtnFa.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            @JavascriptInterface
            public void BoardChange(String board) {
                // Board reported by the page. Unlike the selection dialog, this does not call back
                // into the page.
                EbotBoard = board;
            }

            @JavascriptInterface
            public void LangChange(String lang) {
                // The language is kept in the static field that onPageFinished sends back to the
                // page, and also in PrefManager.
                WelcomeActivity.wLang = lang;
                prefManager.setLang(lang);
            }

            @JavascriptInterface
            public void PrevIp(String ip) {
                // Records the current Wi-Fi SSID along with the board IP, so
                // checkConnectedToDesiredWifi knows which network to return to.
                getConnectedWiFiInfo();
                prefManager.setWsIp(ip);
            }

            @JavascriptInterface
            public void CloseEbotX() {
                enterFullscreen();
                // onPause may have unregistered it already.
                try {
                    unregisterReceiver(wifiBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @JavascriptInterface
            public void OpenEditor() {
                exitFullscreen();
            }

            @JavascriptInterface
            public void CloseEditor() {
                enterFullscreen();
            }

            @JavascriptInterface
            public void BackClick() {
            }

        }, Util.EBOT_ANDROID_MAP);
    }

    /**PlayPause & connect functionalities **/
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings are kept only during a run; between runs the fields hold the last values
            // seen while running. values[0] to values[2] are the x, y and z components.
            if (isRunning) {
                //If main activity sensor
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    axisX = event.values[0];
                    axisY = event.values[1];
                    axisZ = event.values[2];
                } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    angleX = event.values[0];
                    angleY = event.values[1];
                    angleZ = event.values[2];
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void PlayPauseConnect_LongClick() {
        // This acts only while connected; a long press while disconnected does nothing. Yes stops
        // the program, sends XX so the module stops too, and then disconnects.
        if (WelcomeActivity.wConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mapp);
            builder.setTitle(R.string.disconnect)
                    .setMessage(Html.fromHtml(getString(R.string.do_you_want_to_disconnect_from) + " <b><font color='#00acee'>" + WelcomeActivity.wDeviceName + "</font></b>?"))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopAll();
                            SendString("XX\n");
                            // Without a service object there is nothing to disconnect, so
                            // WelcomeActivity.ResetAllStaticValues is called instead.
                            if (WelcomeActivity.wBluetoothLeService != null) {
                                WelcomeActivity.wBluetoothLeService.disconnect();
                            } else {
                                WelcomeActivity.ResetAllStaticValues();
                            }
                            WelcomeActivity.wConnected = false;
                            changePlayPauseConnectState(-2);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    private void PlayPauseConnect_Click() {
        // There are three outcomes. A running program is stopped. A connected idle board gets a
        // firmware check before running. With no link, the device scan opens.
        if (isRunning) {
            stopAll();
            // The XX exchange with num 100 can take about 20 s: the first send plus 101 resends,
            // each followed by a 200 ms wait. That is why it runs on its own thread. Its reply is
            // only printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //Motors stop and reset pi
                    String COMMAND = "XX";
                    String response = ReadEbotBridgeData(COMMAND, 100);
                    System.out.print(response);
                }
            }).start();
            showMessage(getString(R.string.stopped));
        } else {
            if (WelcomeActivity.wConnected) {
                // VEF asks for the firmware version and VEH is sent as the bridge reset. With num
                // 50, each can wait about 10 s, so both run off the UI thread, and the outcome is
                // posted back to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Firmware version
                        String COMMAND = "VEF";
                        String fwVersion = ReadEbotBridgeData(COMMAND, 50);
                        //Reset pi bridge
                        String COMMAND1 = "VEH";
                        String response = ReadEbotBridgeData(COMMAND1, 50);
                        // -999 is kept when the reply does not parse as a whole number. A reply
                        // "V105" is stripped to "105", which is above 100, so the program runs. A
                        // reply "1.05" fails parseInt and stays -999, which shows the no-firmware
                        // dialog.
                        int version = -999;
                        try {
                            version = Integer.parseInt(fwVersion);
                        } catch (NumberFormatException e) {
                        }
                        final int finalVersion = version;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalVersion > 100) {
                                    playButtonConnect();
                                } else {
                                    new AlertDialog.Builder(mapp).setTitle(Util.EBOT_FOLDER).setMessage(R.string.no_firmware_available).setCancelable(true).setPositiveButton(R.string.close, null).show();
                                }
                            }
                        });
                    }
                }).start();
            } else {
                //IF NO DEVICE WAS IN CONNECTED STATE
                openConnectActivity();
            }
        }
    }

    //Run code
    private void playButtonConnect() {
        try {
            // Asks the page to generate code and pass it straight back through the RunEbot bridge
            // method, so a run started from the button goes through the same checks as one started
            // from the page.
            mWebView.loadUrl("javascript:EbotAndroid.RunEbot(Code.generateCpp());");
        } catch (RuntimeException e) {
            showMessage(e.getMessage());
        }
    }

    //Change play/pause/connect button icon
    private void changePlayPauseConnectState(final int value) {
        // Icon codes: 1 is pause (running), 2 is play (connected and idle), -1 is play (stopped),
        // and -2 is grey play (disconnected). Any other value leaves the icon unchanged. The
        // change is posted to the UI thread because callers include the script and bridge threads.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (value) {
                        case 1:
                            mBtnFa.setImageDrawable(ContextCompat.getDrawable(mapp, R.drawable.pause));
                            break;
                        case 2:
                            mBtnFa.setImageDrawable(ContextCompat.getDrawable(mapp, R.drawable.play));
                            break;
                        case -1:
                            mBtnFa.setImageDrawable(ContextCompat.getDrawable(mapp, R.drawable.play));
                            break;
                        case -2:
                            mBtnFa.setImageDrawable(ContextCompat.getDrawable(mapp, R.drawable.play_gray));
                            break;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    //Stops the running program, media and sensors
    public void stopAll() {
        //Make stop
        isRunning = false;
        // isRunning is cleared before the media calls below, so CloseImage, StopAudio and
        // StopVideo skip their 1 s delays here. The retry loops in ReadEbot and WriteEbot exit at
        // their next wake-up, and eRunning returns false to the script.
        isEnded = true;
        response = Util.EMPTY;
        responseW = Util.EMPTY;
        changePlayPauseConnectState(-1);
        //Media close
        CloseImage();
        StopAudio();
        StopVideo();
        //Sensor stop
        if (sensorManager != null) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    //Show connection dialog list
    private void openConnectActivity() {
        // The chosen device comes back through onActivityResult under connectIdentifier.
        Intent i = new Intent(this, DeviceScanActivity.class);
        startActivityForResult(i, connectIdentifier);
    }

    //Show datalab
    private void openDatalabActivity() {
        Intent i = new Intent(this, DatalabActivity.class);
        startActivityForResult(i, datalabIdentifier);
    }

    //Show board selection dialog
    private void ShowBoardSelectionDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog mDialog = new Dialog(mapp);
                    mDialog.setContentView(R.layout.dialog_board_selection);
                    mDialog.setCancelable(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    CardView ebot8 = mDialog.findViewById(R.id.dbs_cv_ebot8);
                    CardView ebot8pro = mDialog.findViewById(R.id.dbs_cv_ebot8_pro);
                    CardView ebot4 = mDialog.findViewById(R.id.dbs_cv_ebot4);
                    CardView ebotx = mDialog.findViewById(R.id.dbs_cv_ebotx);
                    ebotx.setEnabled(true);
                    // getResourceName gives "package:id/entry". After upper-casing, removing this
                    // prefix leaves the board name, so the entry dbs_cv_ebot8_pro gives EBOT8_PRO.
                    // That name is stored in EbotBoard and passed to the page's selectBoard.
                    final String idNamePrefix = mapp.getPackageName().toUpperCase() + ":ID/DBS_CV_";
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String idResourceName = v.getResources().getResourceName(v.getId());
                            String value = idResourceName.toUpperCase().replace(idNamePrefix, Util.EMPTY);
                            EbotBoard = value;
                            mWebView.loadUrl("javascript:Code.selectBoard('" + value + "')");
                            mDialog.dismiss();
                        }
                    };
                    ebot8.setOnClickListener(listener);
                    ebot8pro.setOnClickListener(listener);
                    ebot4.setOnClickListener(listener);
                    ebotx.setOnClickListener(listener);
                    mDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }

    //Show toast message
    public void showMessage(final String message) {
        // Callers include the page's bridge and the program threads; a toast needs the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mapp, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Change to fullscreen
    public void enterFullscreen() {
        // Adds FLAG_FULLSCREEN and clears the force-not-fullscreen flag. exitFullscreen does the
        // reverse, and the page switches between the two through CloseEditor/OpenEditor and
        // CloseEbotX.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            });
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }

    //Exit fullscreen
    public void exitFullscreen() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            });
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }
    }


    /**Clear workspace and load workspace **/

    //New project
    private void newProject() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing ebotFile means the next Save asks for a location. Clearing
                    // prevXmlData means the previous file's text is no longer treated as the saved
                    // state.
                    mWebView.loadUrl("javascript:Code.workSpaceClear()");
                    ebotFile = Util.EMPTY;
                    prevXmlData = Util.EMPTY;
                } catch (RuntimeException e) {
                    showMessage(e.getMessage());
                }
            }
        });
    }

    //Save project
    private void saveProject() {
        // The chosen path arrives in mSaveFileListener, which writes the file and then resumes any
        // pending action.
        new FileSelector(this, FileOperation.SAVE, mSaveFileListener, Util.EBOT_EXTENSION).show();
    }

    //Open sd card directory to choose project .ebot## file
    private void openProject() {
        // The project extension is passed to the selector, and the chosen path arrives in
        // mLoadFileListener.
        new FileSelector(this, FileOperation.LOAD, mLoadFileListener, Util.EBOT_EXTENSION).show();
    }

    private void saveChanges(final String xml, final String message) {
        // The page's calls arrive on a WebView thread; the dialogs and toasts below need the UI thread.
        if (Thread.currentThread() != getMainLooper().getThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveChanges(xml, message);
                }
            });
            return;
        }
        // Text that parses as JSON is stored in JSONObject.toString form, the same form that
        // loadProject and the example loader keep in prevXmlData, so an unchanged workspace
        // compares equal. Other text is kept as sent.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(xml.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            xmlData = jsonObject.toString();
        } else {
            xmlData = xml;
        }
        //Reset all save/open values
        isSaving = false;
        isOpening = false;
        isExampleOpening = false;
        int val;
        // The tag is mapped to a number first. An unknown tag gives -1, which matches no case and
        // does nothing.
        switch (message) {
            case "SAVE":
                val = 1;
                break;
            case "SAVEAS":
                val = 0;
                break;
            case "OPEN":
                val = 2;
                break;
            case "EXAMPLEOPEN":
                val = 3;
                break;
            case "NEW":
                val = 4;
                break;
            default:
                val = -1;
        }
        switch (val) {
            case 0: //SaveAs
                // Empty workspace text means there is nothing to save. Save As opens the selector
                // for any non-empty text, even when a file is already known.
                if (xmlData.isEmpty()) {
                    showMessage("Nothing to save");
                } else {
                    saveProject();
                }
                break;
            case 1: //Save
                if (xmlData.isEmpty()) {
                    showMessage("Nothing to save");
                } else if (ebotFile.isEmpty()) {
                    saveProject();
                } else {
                    writeToFile(ebotFile);
                }
                break;
            case 2: //Open
                // The prompt is skipped when the workspace is empty or unchanged since the last
                // load or save. Yes with a known file writes it and opens at once. With no file,
                // Yes sets isOpening so that mSaveFileListener opens after the user picks a save
                // location.
                if (xmlData.isEmpty() || xmlData.equals(prevXmlData)) {
                    openProject();
                } else {
                    new AlertDialog.Builder(mapp).setTitle("Save").setMessage("Do you want to save?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ebotFile.isEmpty()) {
                                writeToFile(ebotFile);
                                openProject();
                            } else {
                                isOpening = true;
                                saveProject();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openProject();
                        }
                    }).create().show();
                }
                break;
            case 3: //Example Open
                // Same pattern as Open, with isExampleOpening carrying the follow-up action.
                if (xmlData.isEmpty() || xmlData.equals(prevXmlData)) {
                    openExampleProject();
                } else {
                    new AlertDialog.Builder(mapp).setTitle("Save").setMessage("Do you want to save?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ebotFile.isEmpty()) {
                                writeToFile(ebotFile);
                                openExampleProject();
                            } else {
                                isExampleOpening = true;
                                saveProject();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openExampleProject();
                        }
                    }).create().show();
                }
                break;
            case 4: //New
                // Same pattern again; here isSaving means the workspace is cleared after the save.
                if (xmlData.isEmpty() || xmlData.equals(prevXmlData)) {
                    newProject();
                } else {
                    new AlertDialog.Builder(mapp).setTitle("Save").setMessage("Do you want to save?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ebotFile.isEmpty()) {
                                writeToFile(ebotFile);
                                newProject();
                            } else {
                                isSaving = true;
                                saveProject();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            newProject();
                        }
                    }).create().show();
                }
                break;
        }
    }

    //Load file from location
    private void loadProject(final String filePath) {
        // The file is read on the calling thread, and only the page update is posted to the UI
        // thread. A null result from readFromFile loads nothing and leaves ebotFile and
        // prevXmlData as they were.
        JSONObject jsonObject = null;
        try {
            jsonObject = readFromFile(filePath);
        } catch (Exception ignored) {
        }
        final JSONObject myData = jsonObject;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (myData != null) {
                        // JSONObject.toString yields a JavaScript object literal, so it is spliced
                        // into the call directly as the argument. The opened path becomes
                        // ebotFile, so a later Save overwrites that file.
                        mWebView.loadUrl("javascript:Code.replaceBlocksfromXml(" + String.valueOf(myData) + ")");
                        ebotFile = filePath;
                        prevXmlData = myData.toString();
                    }
                } catch (RuntimeException e) {
                    showMessage(e.getMessage());
                }
            }
        });
    }

    //Write changes to file
    private void writeToFile(String filePath) {
        try {
            // Every occurrence of the extension is removed and exactly one is appended, so a name
            // given with or without the extension ends up as the same file.
            final File file = new File(filePath.replace(Util.EBOT_EXTENSION, Util.EMPTY) + Util.EBOT_EXTENSION);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(xmlData.getBytes());
            fos.close();
            showMessage(getString(R.string.blocks_saved_at) + file.getPath());
            ebotFile = filePath;
            prevXmlData = xmlData.trim();
        } catch (IOException e) {
            showMessage(getString(R.string.file_write_failed) + e.getMessage());
        }
        // prevXmlData is updated only when the write succeeds, so a failed save still counts as
        // unsaved. xmlData is cleared whatever the outcome.
        xmlData = Util.EMPTY;
    }

    //Read from file
    private JSONObject readFromFile(String filePath) {
        // Lines are rejoined with \n, so the file's own line endings become \n. Trimming before
        // parsing ignores leading and trailing blank lines.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            File file = new File(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(inputStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine = Util.EMPTY;
            while ((strLine = br.readLine()) != null) {
                stringBuilder.append(strLine);
                stringBuilder.append("\n");
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage(e.getMessage());
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(stringBuilder.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Content that is not JSON is wrapped as {"xml": text}. A missing or unreadable file
        // returns null above, and nothing is loaded.
        if (jsonObject == null) {
            //If not JSON format
            try {
                jsonObject = new JSONObject();
                jsonObject.put("xml", stringBuilder.toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Writes the code to one fixed file in the app's shared folder on external storage, so each
     * share overwrites the previous one, then offers that file through a chooser. Empty code, or a
     * folder that cannot be made, shares nothing. Write errors are only logged.
     */
    public void FileShare(String filedata) {
        if (!filedata.isEmpty()) {
            if (createAppFolder()) {
                try {
                    FileWriter fw;
                    String store_text = Environment.getExternalStorageDirectory().getPath() + File.separator + Util.EBOT_FOLDER + File.separator + Util.SHARED_FOLDER + File.separator + Util.SHARED_FILE + Util.EBOT_EXTENSION;
                    fw = new FileWriter(store_text);
                    BufferedWriter out = new BufferedWriter(fw);
                    out.write(filedata);
                    out.close();
                    File filePath = new File(store_text);
                    // The content URI comes from the FileProvider registered under the package
                    // name plus ".provider". The read-grant flag lets the receiving app open it.
                    Uri contentUri = FileProvider.getUriForFile(mapp, mapp.getApplicationContext().getPackageName() + ".provider", filePath);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true when the shared folder already exists or mkdirs creates it. Returns false, with
     * a message, when external storage is not readable.
     */
    private boolean createAppFolder() {
        File folder = Environment.getExternalStorageDirectory();
        boolean success = true;
        if (folder.canRead()) {
            folder = new File(folder.getAbsolutePath() + File.separator + Util.EBOT_FOLDER + File.separator + Util.SHARED_FOLDER);
            if (!folder.exists()) {
                success = folder.mkdirs();
            }
        } else {
            success = false;
            showMessage(getString(R.string.storage_access_denied));
        }
        return success;
    }

    //List all example files from the assets examples folder
    private void openExampleProject() {
        // Examples are the files under the examples folder in assets. A listing error leaves files
        // null and shows nothing, while an empty folder shows a message.
        String[] files = null;
        try {
            AssetManager assetManager = getAssets();
            files = assetManager.list("examples");
        } catch (Exception ignored) {
        }
        if (files != null) {
            if (files.length > 0) {
                final Dialog mDialog = new Dialog(mapp, R.style.Theme_AppCompat_Dialog);
                mDialog.setContentView(R.layout.dialog_example_open);
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mDialog.dismiss();
                    }
                });
                final ListView exampleList = mDialog.findViewById(R.id.exampleList);
                ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, files);
                exampleList.setAdapter(arrayAdapter);
                exampleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped example is read from assets and parsed the same way
                        // readFromFile does, with non-JSON text wrapped as {"xml": text}. A read
                        // error leaves the text empty, which is then wrapped as an empty xml
                        // value.
                        String item = (String) exampleList.getItemAtPosition(position);
                        //open file from assets
                        StringBuilder stringBuilder = new StringBuilder();
                        BufferedReader in = null;
                        try {
                            in = new BufferedReader(new InputStreamReader(getAssets().open("examples/" + item)));
                            String line;
                            while ((line = in.readLine()) != null)
                                stringBuilder.append(line).append("\n");
                        } catch (IOException e) {
                            Log.d("jr", e.getMessage());
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    Log.d("jr", e.getMessage());
                                }
                            }
                        }

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(stringBuilder.toString().trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsonObject == null) {
                            //If not json fromat
                            try {
                                jsonObject = new JSONObject();
                                jsonObject.put("xml", stringBuilder.toString().trim());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        final JSONObject myData = jsonObject;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mWebView.loadUrl("javascript:Code.replaceBlocksfromXml(" + String.valueOf(myData) + ")");
                                    // ebotFile is cleared so Save asks for a location instead of
                                    // writing anywhere. prevXmlData marks the example as
                                    // unchanged.
                                    ebotFile = Util.EMPTY;
                                    prevXmlData = myData.toString();
                                } catch (RuntimeException e) {
                                    showMessage(e.getMessage());
                                }
                            }
                        });
                        mDialog.dismiss();
                    }
                });
                mDialog.show();
            } else {
                showMessage(getString(R.string.no_examples_found));
            }
        }
    }

    OnHandleFileListener mLoadFileListener = new OnHandleFileListener() {
        @Override
        public void handleFile(final String filePath) {
            // Picking the file that is already open asks before reloading it over the current
            // workspace.
            if (ebotFile.equals(filePath)) {
                new AlertDialog.Builder(mapp).setTitle(R.string.file_already_opened).setMessage(R.string.do_you_realy_want_to_reopen).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadProject(filePath);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                loadProject(filePath);
            }
        }
    };

    OnHandleFileListener mSaveFileListener = new OnHandleFileListener() {
        @Override
        public void handleFile(final String filePath) {
            //Once user select the file, this will be called
            writeToFile(filePath);
            //Open new project if saving to new project
            if (isSaving) {
                // The flags are checked in this order, and only the first one that is set runs,
                // after the write. writeToFile clears xmlData whether or not it succeeded, and the
                // follow-up action runs either way.
                newProject();
                isSaving = false;
            } else if (isOpening) {
                openProject();
                isOpening = false;
            } else if (isExampleOpening) {
                openExampleProject();
                isExampleOpening = false;
            }
        }
    };


    /**Wifi, Bluetooth receivers & connections **/
    private final BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the supplicant reaching COMPLETED, a finished association, triggers the check.
            // Other states are ignored.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (SupplicantState.isValidState(state)) {
                    if (state == SupplicantState.COMPLETED) {
                        checkConnectedToDesiredWifi();
                    }
                }
            }
        }
    };

    private static IntentFilter wifiIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Checks if connected to target wifi
     */
    private void checkConnectedToDesiredWifi() {
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String ssid = info.getSSID();
                if (ssid != null) {
                    // Acts only when an SSID was recorded and the current one differs. Configured
                    // networks are matched ignoring case, and the first match is enabled by its
                    // network id, which asks the system to connect to it. No match leaves Wi-Fi as
                    // it is.
                    if (!EbotXSsid.equals(ssid) && !EbotXSsid.equals(Util.EMPTY)) {
                        List<WifiConfiguration> configNetwork = wifiManager.getConfiguredNetworks();
                        WifiConfiguration targetConfig = null;
                        for (final WifiConfiguration config : configNetwork) {
                            if (config.SSID.toLowerCase().equals(EbotXSsid.toLowerCase())) {
                                targetConfig = config;
                                break;
                            }
                        }
                        if (targetConfig != null) {
                            wifiManager.enableNetwork(targetConfig.networkId, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null SSID records an empty string, which turns the rejoin check off. A null WifiInfo
     * leaves the previous value, and any exception is swallowed.
     */
    private void getConnectedWiFiInfo() {
        try {
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    String ssid = info.getSSID();
                    if (ssid != null) {
                        EbotXSsid = ssid;
                    } else {
                        EbotXSsid = Util.EMPTY;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Non-cancellable dialog shown while connecting. After 10 s the delayed task shows the retry
     * button and the cannot-connect text. Retry calls connect again with the stored address and
     * restores the connecting text. displayGattServices dismisses the dialog on success.
     */
    public void ShowConnectionProgress() {
        TryAgainDialog = new Dialog(mapp); //show progress / dialog here.

        TryAgainDialog.setContentView(R.layout.dialog_tryagain);
        TryAgainDialog.setCancelable(false);
        TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ProgressBar pb = TryAgainDialog.findViewById(R.id.dia_try_prog);
        final TextView txt = TryAgainDialog.findViewById(R.id.dia_try_txt);
        final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
        btnTry.setVisibility(View.GONE);
        txt.setText(R.string.connecting);
        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty() && WelcomeActivity.wBluetoothLeService != null) {
                    WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
                    btnTry.setVisibility(View.GONE);
                    txt.setText(R.string.connecting);
                }
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TryAgainDialog != null && btnTry != null) {
                    btnTry.setVisibility(View.VISIBLE);
                    txt.setText(R.string.cant_connect);
                }
            }
        }, 1000 * 10);
        TryAgainDialog.show();
    }

    //Picks the serial characteristic from the discovered GATT services
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            WelcomeActivity.wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            WelcomeActivity.wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (WelcomeActivity.wcharacteristicTX != null) break;
        }
        // When both characteristics are found, the link is marked connected, the progress dialog
        // closes and the icon switches to play. If no service holds the characteristic, nothing
        // changes and the progress dialog stays up.
        if (WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
            WelcomeActivity.wConnected = true;
            if (TryAgainDialog != null) {
                TryAgainDialog.dismiss();
            }
            showMessage(getString(R.string.connected));
            changePlayPauseConnectState(2);
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These action strings are also listed in makeGattUpdateIntentFilter. A receiver gets
            // only the actions in its filter, so the two lists have to be changed together. A
            // disconnect clears wConnected and greys the icon.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                WelcomeActivity.wConnected = false;
                showMessage(getString(R.string.disonnected));
                changePlayPauseConnectState(-2);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Read the supported services and characteristics
                if (WelcomeActivity.wBluetoothLeService != null) {
                    // Service discovery is the point where the serial characteristic can be looked
                    // up, so connection is confirmed here rather than on the connect call.
                    displayGattServices(WelcomeActivity.wBluetoothLeService.getSupportedGattServices());
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * This is the send string function for sending commands
     **/
    public static void SendString(final String mySplData) {
        // Encodes the string with the platform default charset and writes it as one characteristic
        // value. It then turns on notifications for the RX characteristic so replies can arrive.
        // Nothing is sent when the string is empty or any link piece is missing.
        if (!mySplData.isEmpty()) {
            if (WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null && WelcomeActivity.wBluetoothLeService != null) {
                byte[] tx = mySplData.getBytes();
                WelcomeActivity.wcharacteristicTX.setValue(tx);
                WelcomeActivity.wBluetoothLeService.writeCharacteristic(WelcomeActivity.wcharacteristicTX);
                WelcomeActivity.wBluetoothLeService.setCharacteristicNotification(WelcomeActivity.wcharacteristicRX, true);
            }
        }
    }


    /**Advance programming codes **/

    //Runs the generated block code with Rhino
    public void runScript(String EbotBlocks) {
        // Rhino binds a Context to the calling thread, so enter here and exit in finally both
        // happen on the script thread.
        org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
        try {
            isRunning = true;
            isEnded = false;
            // Level -1 runs the script in Rhino's interpreter instead of compiling it to JVM
            // bytecode, which Android cannot load at run time.
            rhinoContext.setOptimizationLevel(-1);
            ScriptableObject scope = rhinoContext.initStandardObjects();
            // The activity itself is exposed in the scope under the name held in Util.EBOT_FOLDER.
            // Generated code reaches its public methods, such as WriteEbot, DelayEbot and
            // eRunning, through that name.
            Object jsOut = org.mozilla.javascript.Context.javaToJS(this, scope);
            ScriptableObject.putProperty(scope, Util.EBOT_FOLDER, jsOut);
            // An empty script never starts, and stopAll resets the state set a moment earlier.
            if (!EbotBlocks.isEmpty()) {
                rhinoContext.evaluateString(scope, EbotBlocks, "<cmd>", 1, null);
            } else {
                stopAll();
            }
        } catch (JavaScriptException e) {
            // Script errors and Java exceptions thrown from called methods both end in stopAll, so
            // a failing program resets the button, the media and the sensors.
            stopAll();
            e.printStackTrace();
            Log.d("CodeError:", e.getMessage());
        } catch (Exception e) {
            stopAll();
            Log.d("CodeError:", e.getMessage());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**Direct functions **/

    //Delay
    public void DelayEbot(long ms) {
        // Blocks the calling thread, which for a script is the script thread. An interrupt ends
        // the sleep early without an error. stopAll does not interrupt it, so a long delay runs to
        // its end after a stop.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    //Map function
    public long Map(long x, long in_min, long in_max, long out_min, long out_max) {
        // Linear rescale in long arithmetic, with division truncating toward zero. Map(512, 0,
        // 1023, 0, 255) = 512*255/1023 = 130560/1023 = 127. Values outside the input range map
        // outside the output range. in_min equal to in_max throws ArithmeticException.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    //Constrain
    public long Constrain(long amount, long low, long high) {
        // Clamps into the range from low to high: Constrain(300, 0, 255) is 255 and Constrain(-5,
        // 0, 255) is 0.
        return (amount < low) ? low : ((amount > high) ? high : amount);
    }

    //Check programming running
    public boolean eRunning() {
        // Scripts can loop on this, as the bare while(Ebot.eRunning()) program does, until stopAll
        // clears isRunning.
        return isRunning;
    }

    //Ebot Extra number generator to avoid same command response
    private static String getExtraIdentifier() {
        // Advances from 1 to 9 and wraps. From the start value 1, successive calls give " 2", "
        // 3", ..., " 9", then " 1". WriteEbot appends it to each command and waits for an
        // acknowledgement with the same digit, so the previous command's acknowledgement, which
        // carries a different digit, does not satisfy this one.
        if (sendingExtraIdentifier >= 9) {
            sendingExtraIdentifier = 1;
        } else {
            sendingExtraIdentifier++;
        }
        return Util.SPACE + String.valueOf(sendingExtraIdentifier);
    }

    /**Sensor functions **/

    //Ebot MCU read function
    public static double ReadEbot(String COMMAND) {
        // Returns -1 without sending when no program runs or there is no link. Otherwise it sends
        // the command and resends every 200 ms until response becomes non-empty, with no retry
        // limit. Only a stop or a lost link ends the loop early, and that returns -1.
        double mResponse = -1;
        if (isRunning && WelcomeActivity.wConnected) {
            response = Util.EMPTY;
            synchronized (stateChanged) {
                try {
                    isWriting = true;
                    SendString(COMMAND + "\n");
                    stateChanged.wait(200);
                    while (response.isEmpty()) {
                        if (isRunning && WelcomeActivity.wConnected) {
                            SendString(COMMAND + "\n");
                            stateChanged.wait(200);
                        } else {
                            return -1;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
            // Everything except digits, '.' and '-' is dropped before parsing, so "T:-12.5C"
            // becomes -12.5. Text that still does not parse, such as "1.2.3", or that leaves
            // nothing, returns -1.
            String value = response.replaceAll("[^\\-\\d.]", Util.EMPTY);
            if (value != null) {
                try {
                    if (!value.isEmpty()) {
                        mResponse = Double.parseDouble(value);
                    }
                } catch (NumberFormatException ex) {
                }
            }
        }
        return mResponse;
    }

    //This piece of code used to firmware check & reset ebot
    public static String ReadEbotBridgeData(String COMMAND, int num) {
        // Returns "NO_EBOT" when there is no link or the exchange times out, but "-999" for VEF so
        // the caller's number parse gives a low version. Unlike ReadEbot, it does not need a
        // running program, and it gives up after num+1 resends.
        String Finalresult = "NO_EBOT";
        if (COMMAND.equals("VEF"))
            Finalresult = "-999";
        if (WelcomeActivity.wConnected) {
            EbotBridgeData = Util.EMPTY;
            synchronized (stateChanged) {
                try {
                    isWriting = true;
                    SendString(COMMAND + "\n");
                    stateChanged.wait(200);
                    int i = 0;
                    // An empty buffer, or a reply that is exactly ES followed by one digit from 1
                    // to 9, counts as no answer yet. With num 50, the first send plus 51 resends,
                    // each followed by a 200 ms wait, allow about 10.4 s before giving up.
                    while (EbotBridgeData.isEmpty() || EbotBridgeData.matches("ES[1-9]")) {
                        if (WelcomeActivity.wConnected) {
                            if (i > num) {
                                return Finalresult;
                            } else {
                                i++;
                                SendString(COMMAND + "\n");
                                stateChanged.wait(200);
                            }
                        } else {
                            return Finalresult;
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
            // Only digits and dots are kept, so a minus sign is lost and "FW105" gives "105". If
            // nothing is left, the default result is returned.
            String result = EbotBridgeData.replaceAll("[^\\d.]", Util.EMPTY);
            if (result != null) {
                if (!result.isEmpty()) {
                    Finalresult = result;
                }
            }
        }
        return Finalresult;
    }

    //Log a value from the script
    public void SrReadEbot(String value) {
        Log.d("myScript", value);
    }

    //Sends a command and resends it until the module acknowledges it
    public void WriteEbot(String COMMAND) {
        // Picks a wait time t for the command, sends it with a rotating suffix, and resends every
        // t ms until responseW contains "$ES#" followed by the suffix digit. There is no retry
        // limit; the loop ends on acknowledgement, a stop or a lost link. Nothing is sent unless a
        // program runs and the link is up.
        if (isRunning && WelcomeActivity.wConnected) {
            responseW = Util.EMPTY;
            int t = 300; //min delay time
            // The first matching substring decides t, checked in this order from a base of 300 ms.
            // For "tn" the last word is added, so "Rtn 500" gives 800 ms. A command containing "m"
            // anywhere gets 600, so the later "sg" case applies only to commands without an "m".
            if (COMMAND.contains("tn")) {
                try {
                    String[] wSet = COMMAND.split(" "); //To get time value
                    t = t + Integer.parseInt(wSet[wSet.length - 1]);
                } catch (NumberFormatException ignored) {
                }
            } else if (COMMAND.contains("CL")) {
                // For "CL" the fourth word picks the time. 1 gives 310 ms, 2 gives 320, 3 gives
                // 550, and any other non-zero value keeps 300. 0 adds ten times the last word, so
                // "CL a b 0 20" gives 500 ms.
                try {
                    String[] wSet = COMMAND.split(" ");
                    int r;
                    r = Integer.parseInt(wSet[3]);

                    if (r != 0) {
                        switch (r) {
                            case 1:
                                r = Integer.parseInt(wSet[3]);
                                t = t + (10 * r);
                                break;
                            case 2:
                                t = 320;
                                break;
                            case 3:
                                t = 550;
                                break;
                        }
                    } else {
                        r = Integer.parseInt(wSet[wSet.length - 1]);
                        t = t + (10 * r);
                    }
                } catch (NumberFormatException ignored) {
                }
            } else if (COMMAND.contains("SE")) {
                // For "SE" the second word times the last word is added, so "SE 3 a 100" gives 300
                // + 3*100 = 600 ms.
                try {
                    String[] wSet = COMMAND.split(" "); //To get time value
                    t = t + (Integer.parseInt(wSet[1]) * Integer.parseInt(wSet[wSet.length - 1]));
                } catch (NumberFormatException ignored) {
                }
            } else if (COMMAND.contains("m")) {
                t = 600;
            } else if (COMMAND.contains("sg")) {
                t = 4000;
            }

            if (isRunning && WelcomeActivity.wConnected) {
                // The suffix is a space and a digit. A command "X 1" with suffix " 4" is sent as
                // "X 1 4\n" and is acknowledged by a reply containing "$ES#4".
                String extraTag = getExtraIdentifier();
                String oneTimeValue = COMMAND + extraTag + "\n";
                //Advance motor changes
                if (COMMAND.contains("ss")) {
                    COMMAND = COMMAND + extraTag.replaceAll(Util.SPACE, Util.EMPTY) + "||";
                    oneTimeValue = COMMAND;

                    t = t + 400;
                }
                //Sending command to the module
                synchronized (stateChanged) {
                    try {
                        // Holding stateChanged keeps ReadEbot and ReadEbotBridgeData from sending
                        // during this exchange. Each wait releases the monitor while it sleeps,
                        // and a notify ends that wait before t has passed.
                        isWriting = true;
                        SendString(oneTimeValue);
                        stateChanged.wait(t);
                        while (responseW.isEmpty() || !(responseW.contains("$ES#" + extraTag.replaceAll(Util.SPACE, Util.EMPTY)))) {
                            if (isRunning && WelcomeActivity.wConnected) {
                                SendString(oneTimeValue);
                                stateChanged.wait(t);
                            } else {
                                break;
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

    }

    //Reading remote sensor
    public String RemoteReadEbot() {
        // Returns the value last stored in RemoteActivity.remotekey_pressed. It stays there until
        // RemoteReset clears it or something else overwrites it.
        return RemoteActivity.remotekey_pressed;
    }

    //Sensor functions
    //Reading accelerometer sensor data
    public double AccelerometerReadEbot(String axis) {
        // Axis names are case-sensitive: "X", "Y" and "Z". Anything else, including "x", returns
        // 0. Values are the latest reading stored by sensorEventListener, in m/s² as Android
        // reports them, and are 0 until the first reading.
        int i;
        switch (axis) {
            case "X":
                i = 0;
                break;
            case "Y":
                i = 1;
                break;
            case "Z":
                i = 2;
                break;
            default:
                i = -1;
        }
        switch (i) {
            case 0:
                return axisX;
            case 1:
                return axisY;
            case 2:
                return axisZ;
            default:
                return 0.00;
        }
    }

    //Reading gyroscope sensor data
    public double GyroReadEbot(String axis) {
        // Same lookup for the gyroscope, whose values Android reports in rad/s.
        int i;
        switch (axis) {
            case "X":
                i = 0;
                break;
            case "Y":
                i = 1;
                break;
            case "Z":
                i = 2;
                break;
            default:
                i = -1;
        }
        switch (i) {
            case 0:
                return angleX;
            case 1:
                return angleY;
            case 2:
                return angleZ;
            default:
                return 0.00;
        }
    }

    //Reading system time data
    public int TimeReadEbot(String mode) {
        // Calendar.MONTH counts from 0, hence the +1, so March gives 3. Calendar.HOUR is the
        // 12-hour clock hour from 0 to 11, so 15:00 gives 3. Unknown modes return 0.
        Calendar calendar = Calendar.getInstance();
        int i;
        switch (mode) {
            case "year":
                i = 0;
                break;
            case "month":
                i = 1;
                break;
            case "day":
                i = 2;
                break;
            case "hour":
                i = 3;
                break;
            case "minute":
                i = 4;
                break;
            case "second":
                i = 5;
                break;
            default:
                i = -1;
        }
        switch (i) {
            case 0:
                return calendar.get(Calendar.YEAR);
            case 1:
                return calendar.get(Calendar.MONTH) + 1;
            case 2:
                return calendar.get(Calendar.DAY_OF_MONTH);
            case 3:
                return calendar.get(Calendar.HOUR);
            case 4:
                return calendar.get(Calendar.MINUTE);
            case 5:
                return calendar.get(Calendar.SECOND);
            default:
                return 0;
        }
    }

    //Reset the pressed remote key
    public void RemoteReset() {
        RemoteActivity.remotekey_pressed = Util.EMPTY;
    }

    //Media function
    public void ShowImage(final String urlLine) {
        // Acts only during a run. A repeat of the last shown path does nothing, so a script loop
        // can call this on every pass. The path is passed through Util.RemoveUnwantedPathString
        // before use.
        if (isRunning) {
            if (!prevImage.equals(urlLine)) {
                String wUrl = Util.RemoveUnwantedPathString(urlLine);
                prevImage = wUrl;
                if (!prevImage.isEmpty()) {
                    final Uri imageUri = Uri.parse(wUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dialog is built once and reused until CloseImage discards
                                // it. Later calls only swap the bitmap.
                                if (ImgDialog == null) {
                                    ImgDialog = new Dialog(mapp, R.style.FullscreenTheme);
                                    ImgDialog.setContentView(R.layout.dialog_image_show);
                                    ImgDialog.setCancelable(true);
                                    try {
                                        //noinspection ConstantConditions
                                        ImgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    } catch (Exception ignored) {
                                    }
                                    ImgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            prevImage = Util.EMPTY;
                                            ImgDialog.cancel();

                                        }
                                    });
                                    //Close button
                                    final TableRow tableRowTop = ImgDialog.findViewById(R.id.trTop);
                                    final TableRow tableRowBottom = ImgDialog.findViewById(R.id.trBottom);
                                    tableRowTop.setVisibility(View.INVISIBLE);
                                    tableRowBottom.setVisibility(View.INVISIBLE);
                                    //noinspection ConstantConditions
                                    profileImage = ImgDialog.findViewById(R.id.imageView2);

                                    //Attach zoom
                                    photoAttacher = new PhotoViewAttacher(profileImage);
                                    photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                        @Override
                                        public void onPhotoTap(View view, float x, float y) {
                                            // A tap shows the top and bottom rows for 3 s, or
                                            // hides them at once if both are already showing.
                                            if (tableRowTop.getVisibility() != View.VISIBLE && tableRowBottom.getVisibility() != View.VISIBLE) {
                                                tableRowTop.setVisibility(View.VISIBLE);
                                                tableRowBottom.setVisibility(View.VISIBLE);
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tableRowTop.setVisibility(View.GONE);
                                                        tableRowBottom.setVisibility(View.GONE);
                                                    }
                                                }, 1000 * 3);
                                            } else {
                                                tableRowTop.setVisibility(View.GONE);
                                                tableRowBottom.setVisibility(View.GONE);
                                            }
                                        }

                                        public void onOutsidePhotoTap() {
                                        }
                                    });

                                    final Button btnClose = ImgDialog.findViewById(R.id.btnClose);
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A short press closes only the image while the
                                            // program keeps running. A long press stops the
                                            // program.
                                            showMessage(getString(R.string.long_press_close_button_to_stop));
                                            CloseImage();
                                        }
                                    });

                                    btnClose.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            stopAll();
                                            return false;
                                        }
                                    });
                                }
                                // The result of Util.getScreenResolution is split as
                                // "width,height". A value without a comma, or with non-numbers,
                                // throws and lands in the catch, so the image is not shown.
                                String[] screenResolution = Util.getScreenResolution(mapp).split(",");
                                int screenWidth = Integer.parseInt(screenResolution[0]);
                                int screenHeight = Integer.parseInt(screenResolution[1]);
                                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResource(Util.getPathFromContentUri(mapp, imageUri, Util.IMAGE), screenWidth, screenHeight);
                                profileImage.setImageBitmap(bitmap);
                                // PhotoViewAttacher has to be told after the drawable changes, so
                                // zoom and pan follow the new bitmap.
                                photoAttacher.update();
                                ImgDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * During a run the image stays up for 1 s before closing, blocking the calling thread. stopAll
     * clears isRunning first, so a stop closes the image at once. Clearing prevImage lets the same
     * image be shown again.
     */
    public void CloseImage() {
        try {
            prevImage = Util.EMPTY;
            if (isRunning) {
                DelayEbot(1000);
            }
            if (ImgDialog != null) {
                ImgDialog.dismiss();
                ImgDialog = null;
            }
        } catch (Exception ignored) {
        }
    }


    public void PlayAudio(final String urlLine) {
        if (isRunning) {
            if (!prevAudio.equals(urlLine)) {
                prevAudio = urlLine;
                if (!prevAudio.isEmpty()) {
                    final Uri audioUri = Uri.parse(urlLine);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A single MediaPlayer is reused. reset returns it to the idle
                                // state so a new source can be set, and looping repeats the track
                                // until StopAudio. prepare runs synchronously on the UI thread.
                                // Any failure stops the whole program.
                                if (mp == null) {
                                    mp = new MediaPlayer();
                                }
                                mp.reset();
                                mp.setLooping(true);
                                String audioPath = Util.getPathFromContentUri(mapp, audioUri, Util.AUDIO);
                                mp.setDataSource(audioPath);
                                mp.prepare();
                                mp.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                stopAll();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * stop followed by reset leaves the player ready for the next setDataSource. The player itself
     * is released only in onDestroy.
     */
    public void StopAudio() {
        try {
            prevAudio = Util.EMPTY;
            if (isRunning) {
                DelayEbot(1000);
            }
            if (mp != null) {
                mp.stop();
                mp.reset();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A new path finishes any VideoPlayActivity started under videoActivityIdentifier and starts a
     * fresh one with the path as the VIDEO_URI extra. Its result codes are handled in
     * onActivityResult.
     */
    public void PlayVideo(final String urlLine) {
        if (isRunning) {
            if (!prevVideo.equals(urlLine)) {
                String wUrl = Util.RemoveUnwantedPathString(urlLine);
                prevVideo = wUrl;
                if (!prevVideo.isEmpty()) {
                    final String finalVideopath = prevVideo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!prevVideo.isEmpty()) {
                                    StopVideoActivity();
                                }
                                Intent intent = new Intent(MainActivity.this, VideoPlayActivity.class);
                                intent.putExtra("VIDEO_URI", finalVideopath);
                                startActivityForResult(intent, videoActivityIdentifier);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    public void StopVideoActivity() {
        try {
            // finishActivity closes the activity that was started with this request code, if there
            // is one.
            finishActivity(videoActivityIdentifier);
        } catch (Exception ignored) {
        }
    }

    public void StopVideo() {
        try {
            // Like CloseImage, this waits 1 s first when a program is running. Clearing prevVideo
            // lets the same path start again.
            prevVideo = Util.EMPTY;
            if (isRunning) {
                DelayEbot(1000);
            }
            finishActivity(videoActivityIdentifier);
        } catch (Exception ignored) {
        }
    }
}
