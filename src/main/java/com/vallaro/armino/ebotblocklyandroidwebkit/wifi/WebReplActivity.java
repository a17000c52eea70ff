package com.vallaro.armino.ebotblocklyandroidwebkit.wifi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.R;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.PrefManager;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Dialog-style screen that pushes files to a board over the MicroPython WebREPL protocol: either
 * the generated program, or Wi-Fi settings plus a mode file.
 */
public class WebReplActivity extends AppCompatActivity {
    private PrefManager prefManager;

    private Context context = this;
    private EditText txtIp;
    private Button btnDownload, btnConfigure;
    private TextView tvDownloadStatus, tvConfigureStatus;
    private Switch downloadSwitch;
    private Spinner spinMode;
    private EditText txtSsid, txtPassword;

    private WebSocket mWebSocket;
    private OkHttpClient mOkHttpClient;
    private boolean wsConnected = false;

    private String configFile_main_code = Util.EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide titlebar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout show as a floating dialog over the
        // previous screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        setContentView(R.layout.activity_web_repl);
        // Touching outside must not finish the screen, because only close() cancels the socket.
        setFinishOnTouchOutside(false);

        prefManager = new PrefManager(context);

        final Intent intent = getIntent();
        // Stays empty unless the caller passes the "code" extra, and the download button refuses
        // to run on an empty string.
        if (intent.getStringExtra("code") != null) configFile_main_code = intent.getStringExtra("code");

        final Button btnClose = findViewById(R.id.awr_btn_close);
        txtIp = findViewById(R.id.awr_txt_ip);
        final LinearLayout llDownload = findViewById(R.id.awr_ll_download);
        btnDownload = findViewById(R.id.awr_btn_download);
        tvDownloadStatus = findViewById(R.id.awr_tv_download_status);
        downloadSwitch = findViewById(R.id.awr_switch);
        final LinearLayout llConfigure = findViewById(R.id.awr_ll_configure);
        spinMode = findViewById(R.id.awr_spin_mode);
        txtSsid = findViewById(R.id.awr_txt_ssid);
        txtPassword = findViewById(R.id.awr_txt_pwd);
        btnConfigure = findViewById(R.id.awr_btn_configure);
        tvConfigureStatus = findViewById(R.id.awr_tv_config_status);

        txtIp.setText(prefManager.getWsIp());

        llConfigure.setVisibility(View.GONE);

        downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llDownload.setVisibility(View.GONE);
                    llConfigure.setVisibility(View.VISIBLE);
                } else {
                    llDownload.setVisibility(View.VISIBLE);
                    llConfigure.setVisibility(View.GONE);
                }
            }
        });

        // If a session is already open, the upload goes out at once. Otherwise it starts later,
        // from the listener, once the REPL prompt arrives.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ip = txtIp.getText().toString().trim();
                if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                    if (configFile_main_code.isEmpty()) {
                        showMessage(getString(R.string.make_some_logic));
                    } else {
                        if (wsConnected) {
                            pythonToByteArray(FileType.main);
                        } else {
                            createWebSocketClient("ws://" + ip + ":8266", false);
                        }
                    }
                } else {
                    showMessage(getString(R.string.not_a_valid_ip));
                }
            }
        });

        btnConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A positive configCount makes the next successful upload chain one config upload
                // before the reset is sent. The state file goes first, then the config file.
                configCount = 0;
                String ip = txtIp.getText().toString().trim();
                if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                    String ssid = txtSsid.getText().toString().trim();
                    String pwd = txtPassword.getText().toString().trim();
                    if (ssid.isEmpty()) {
                        txtSsid.setError(getString(R.string.required));
                    } else {
                        configCount++;

                        if (wsConnected) {
                            // As after a login: the state file first, the config file follows it.
                            pythonToByteArray(FileType.state);
                        } else {
                            createWebSocketClient("ws://" + ip + ":8266", true);
                        }

                    }
                } else {
                    showMessage(getString(R.string.not_a_valid_ip));
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is asked only while a session is open. Otherwise the screen closes
                // at once.
                if (wsConnected) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.disconnect)
                            .setMessage(Html.fromHtml(getString(R.string.do_you_want_to_disconnect_from) + " <b><font color='#00acee'> " + "EBotX " + "</font></b>?"))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    close(true);
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    close(true);
                }
            }
        });

        // The 10 s connect timeout is what usually produces the "timed out" failure mapped to
        // Status.timeout below.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Left empty so the back key never closes the screen. Only the close button exits, and it
     * cancels the socket first.
     */
    @Override
    public void onBackPressed() {
        // Do not close by back button for dialog
    }

    /**
     * cancel() drops any frames still queued, so callers must delay it until their last send has
     * gone out. With exit false the screen stays open for another attempt.
     */
    private void close(boolean exit) {
        if (mWebSocket != null) {
            mWebSocket.cancel();
            mWebSocket = null;
        }
        if (exit) {
            finish();
        }
    }

    private enum FileType {
        main, config, config_ap, state, cfg
    }

    private String pythonFile = Util.EMPTY;
    private byte[] pythonByteArray = null;

    /**
     * Builds the file name and payload for one upload, then starts the transfer. Payload length is
     * counted in bytes after getBytes(), so the size in the header matches what is sent, not the
     * character count.
     */
    private void pythonToByteArray(FileType fileType) {
        String mode = spinMode.getSelectedItem().toString().toLowerCase();
        // Any spinner choice other than "station" turns a config upload into the access-point
        // config file and sets the mode to "ap".
        if (!mode.equals("station") && fileType.equals(FileType.config)) {
            fileType = FileType.config_ap;
            mode = "ap";
        }
        // Backslashes and quotes are escaped, so the Python string literals below hold them as typed.
        String ssid = txtSsid.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'");
        String pwd = txtPassword.getText().toString().trim().replace("\\", "\\\\").replace("'", "\\'");
        switch (fileType) {
            case main:
                pythonFile = "ebotmain.py";
                pythonByteArray = configFile_main_code.getBytes();
                break;
            case config:
                pythonFile = "ebotx_config.py";
                pythonByteArray = ("SSID = '" + ssid + "'\nPWD = '" + pwd + "'").getBytes();
                break;
            case config_ap:
                pythonFile = "ebotx_config_ap.py";
                pythonByteArray = ("SSID = '" + ssid + "'\nPWD = '" + pwd + "'").getBytes();
                break;
            case state:
                pythonFile = "ebotx_state.py";
                // For the state upload, mode is the spinner text lowercased, written verbatim into
                // STATE.
                pythonByteArray = ("STATE = '" + mode + "'").getBytes();
                break;
            case cfg:
                pythonFile = "webrepl_cfg.py";
                pythonByteArray = "PASS = '%4'".getBytes();
                break;
        }

        sendInit();
    }

    private int binaryState = 0;
    private int configCount = 0;

    /**
     * Sends the 82-byte WebREPL put-file header. The bytes are 'W','A', request type 1, one zero
     * byte, eight zero bytes, a 4-byte little-endian size, a 2-byte little-endian name length, and
     * a 64-byte zero-padded name. The payload itself is sent only after the board accepts this
     * header.
     */
    private void sendInit() {
        int dataN = pythonByteArray.length;
        byte[] requestBuffer = new byte[82];  // WebREPL put-file request header
        requestBuffer[0] = 'W';
        requestBuffer[1] = 'A';
        requestBuffer[2] = 1;
        requestBuffer[3] = 0;

        requestBuffer[4] = 0;
        requestBuffer[5] = 0;
        requestBuffer[6] = 0;
        requestBuffer[7] = 0;

        requestBuffer[8] = 0;
        requestBuffer[9] = 0;
        requestBuffer[10] = 0;
        requestBuffer[11] = 0;

        // Example: 1500 bytes is 0x05DC, so bytes 12..15 become 0xDC, 0x05, 0x00, 0x00.
        requestBuffer[12] = (byte) (dataN & 0xFF);
        requestBuffer[13] = (byte) (dataN >> 8 & 0xFF);
        requestBuffer[14] = (byte) (dataN >> 16 & 0xFF);
        requestBuffer[15] = (byte) (dataN >> 24 & 0xFF);

        int fn_len = pythonFile.length();
        requestBuffer[16] = (byte) (fn_len & 0xFF);
        requestBuffer[17] = (byte) (fn_len >> 8 & 0xFF);

        for (int i = 0; i < 64; i++) {
            if (i < pythonFile.length()) {
                requestBuffer[18 + i] = (byte) pythonFile.charAt(i);
            } else {
                requestBuffer[18 + i] = 0;
            }
        }
        // 11 means the header is out and the board's first reply is awaited. processResponse uses
        // this value.
        binaryState = 11;
        sendData(requestBuffer);
    }

    private void sendData(byte[] requestBuffer) {
        if (mWebSocket != null) {
            mWebSocket.send(ByteString.of(requestBuffer));
        }
    }

    /**
     * A WebREPL reply starts with 'W','B' and carries a little-endian status in bytes 2..3, where
     * 0 means success. Any frame without that signature gives -1. The signature check reads two
     * bytes, and a match also reads two more.
     */
    private int decodeResponse(byte[] data) {
        if (data[0] == 'W' && data[1] == 'B') {
            return (data[3] << 8) | data[2];
        } else {
            return -1;
        }
    }

    /**
     * Small state machine driven by binary frames. In state 11 the header was accepted and the
     * payload is sent. In state 12 the payload was written, and the code then either chains the
     * config upload or resets the board. 0 is idle, and frames are then ignored.
     */
    private void processResponse(byte[] data, boolean isConfigure) {
        if (binaryState == 11) {
            int code = decodeResponse(data);
            if (code == 0) {
                // Payloads over 1000 bytes go out as 1000-byte frames. For example, 2500 bytes is
                // sent as 1000, 1000 and 500.
                if (pythonByteArray.length > 1000) {
                    for (int i = 0; i < pythonByteArray.length; ) {
                        int chunkSize = 1000;
                        if (i + chunkSize > pythonByteArray.length) {
                            chunkSize = pythonByteArray.length - i;
                        }
                        sendData(Arrays.copyOfRange(pythonByteArray, i, i + chunkSize));
                        i += chunkSize;
                    }
                } else {
                    sendData(pythonByteArray);
                }
                // A nonzero first reply leaves the state at 11, so nothing more is sent for this
                // upload.
                binaryState = 12;
            }
        } else if (binaryState == 12) {
            int code = decodeResponse(data);
            if (code == 0) {
                if (configCount > 0) {
                    configCount = 0;
                    pythonToByteArray(FileType.config);
                } else {
                    // The reset bytes are queued here, and the socket is cancelled only 3 s later.
                    // An immediate cancel() would discard them.
                    byte[] END = new byte[]{51};
                    byte[] buf2 = "\u0003\u0004\rimport machine\rmachine.reset()\r".getBytes();
                    byte[] combined = new byte[END.length + buf2.length];

                    System.arraycopy(END, 0, combined, 0, END.length);
                    System.arraycopy(buf2, 0, combined, END.length, buf2.length);

                    // Text frame: WebREPL takes binary frames as file transfers, text as REPL input.
                    mWebSocket.send(new String(combined));

                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    close(false);
                                }
                            }, 3000);

                    // Both the final download and the final configure end here. isConfigure picks
                    // which panel reports success.
                    changeStatus(Status.init, Status.downloaded, isConfigure);
                    binaryState = 0;
                }
            } else {
                close(false);
                changeStatus(Status.init, Status.failed, isConfigure);
                binaryState = 0;
            }
        }
    }

    private enum Status {
        init, connecting, connected, downloading, downloaded, error, failed, timeout, connect_error
    }

    /**
     * The first argument sets the inputs and button (only init, connecting and downloading change
     * them). The second sets the status line. isConfigure picks the configure panel or the
     * download panel. Posted to the UI thread because socket callbacks arrive on an OkHttp thread.
     */
    private void changeStatus(Status button, Status textView, boolean isConfigure) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (button) {
                    case init:
                        if (isConfigure) {
                            txtSsid.setEnabled(true);
                            txtPassword.setEnabled(true);
                            btnConfigure.setEnabled(true);
                            btnConfigure.setText(R.string.configure);
                        } else {
                            btnDownload.setEnabled(true);
                            btnDownload.setText(R.string.download);
                        }
                        txtIp.setEnabled(true);
                        downloadSwitch.setEnabled(true);
                        break;
                    case connecting:
                        if (isConfigure) {
                            txtSsid.setEnabled(false);
                            txtPassword.setEnabled(false);
                            btnConfigure.setEnabled(false);
                            btnConfigure.setText(R.string.connecting);
                        } else {
                            btnDownload.setEnabled(false);
                            btnDownload.setText(R.string.connecting);
                        }
                        txtIp.setEnabled(false);
                        downloadSwitch.setEnabled(false);
                        break;
                    case downloading:
                        if (isConfigure) {
                            txtSsid.setEnabled(false);
                            txtPassword.setEnabled(false);
                            btnConfigure.setEnabled(false);
                            btnConfigure.setText(R.string.configuring);
                        } else {
                            btnDownload.setEnabled(false);
                            btnDownload.setText(R.string.downloading);
                        }
                        txtIp.setEnabled(false);
                        downloadSwitch.setEnabled(false);
                        break;
                }
                switch (textView) {
                    case init:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.GONE);
                            tvConfigureStatus.setText(Util.EMPTY);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.remote_connect_color));
                        } else {
                            tvDownloadStatus.setVisibility(View.GONE);
                            tvDownloadStatus.setText(Util.EMPTY);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.remote_connect_color));
                        }
                        break;
                    case connected:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.connected);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.success));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.connected);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.success));
                        }
                        break;
                    case downloaded:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.successfully_configured);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.success));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.successfully_downloaded);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.success));
                        }
                        break;
                    case error:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.error_occurred);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.fail));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.error_occurred);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.fail));
                        }
                        break;
                    case failed:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.configuring_failed);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.fail));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.downloading_failed);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.fail));
                        }
                        break;
                    case timeout:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.connection_timeout);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.fail));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.connection_timeout);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.fail));
                        }
                        break;
                    case connect_error:
                        if (isConfigure) {
                            tvConfigureStatus.setVisibility(View.VISIBLE);
                            tvConfigureStatus.setText(R.string.connection_error);
                            tvConfigureStatus.setTextColor(getResources().getColor(R.color.fail));
                        } else {
                            tvDownloadStatus.setVisibility(View.VISIBLE);
                            tvDownloadStatus.setText(R.string.connection_error);
                            tvDownloadStatus.setTextColor(getResources().getColor(R.color.fail));
                        }
                        break;
                }
            }
        });

    }

    private void createWebSocketClient(String url, final boolean isConfigure) {
        try {
            // Inputs are locked before connecting, and they are unlocked again through Status.init
            // in onClosing or onFailure.
            changeStatus(Status.connecting, Status.init, isConfigure);
            Request request = new Request.Builder().url(url).build();
            WebSocketListener webSocketListener = new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Prompts are compared after lowercasing and removing spaces and line breaks.
                    // This way "Password: " and "WebREPL connected\r\n>>> " match no matter how
                    // they are padded.
                    text = text.trim().toLowerCase().replace(" ", "").replace("\n", "").replace("\r", "");
                    if (text.equals("password:")) {
                        // The board waits for the password, ended with a carriage return, before
                        // it shows the REPL prompt.
                        webSocket.send("ebotx" + "\r");
                    } else if (text.equals("webreplconnected>>>")) {
                        // The login can finish before newWebSocket() has returned the socket to
                        // the field that sendData() writes to.
                        mWebSocket = webSocket;
                        // The address is saved only after a login succeeds, so the field is
                        // prefilled with one that worked.
                        wsConnected = true;
                        prefManager.setWsIp(txtIp.getText().toString().trim());
                        if (isConfigure) {
                            // Configuring uploads the state file first. The config file follows it
                            // through configCount in processResponse.
                            pythonToByteArray(FileType.state);
                        } else {
                            pythonToByteArray(FileType.main);
                        }
                        changeStatus(Status.downloading, Status.connected, isConfigure);
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    processResponse(bytes.toByteArray(), isConfigure);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    showMessage(reason);
                    wsConnected = false;
                    changeStatus(Status.init, Status.init, isConfigure);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    wsConnected = false;
                    Status status = Status.error;
                    // Failure kinds are told apart only by the exception text. A null message
                    // falls through to the generic error.
                    String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
                    // "socket closed" or "canceled" is close() cancelling the socket: keep the status
                    // already shown.
                    if (message.contains("socket closed") || message.contains("canceled")) return;
                    if (message.contains("timed out")) {
                        status = Status.timeout;
                    } else if (message.contains("failed to connect")) {
                        status = Status.connect_error;
                    }
                    changeStatus(Status.init, status, isConfigure);
                }
            };
            // OkHttp connects in the background. Connection errors arrive in onFailure, not in the
            // catch below, which only sees errors from building the request, such as a bad URL.
            mWebSocket = mOkHttpClient.newWebSocket(request, webSocketListener);
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
    }

    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
