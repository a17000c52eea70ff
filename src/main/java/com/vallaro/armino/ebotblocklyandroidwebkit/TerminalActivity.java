/*
 * Runs a text terminal over a Bluetooth LE link whose state lives in static fields of
 * WelcomeActivity: the connected flag, device address and RSSI, the service, and the TX and RX
 * characteristics. The connect label opens DeviceScanActivity. A result carrying an address and
 * RSSI starts a connect behind a progress dialog, and onResume repeats the connect while an
 * address is stored. A broadcast receiver, registered from onResume to onPause, marks the link
 * down on disconnect, picks the characteristic once services are found, and logs received text.
 * Sent text goes out in chunks through TSendString and is logged in the same list, and a long
 * press on a line copies it to the clipboard.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.BluetoothLeService;
import com.vallaro.armino.ebotblocklyandroidwebkit.bluetooth.DeviceScanActivity;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

import java.util.ArrayList;
import java.util.List;

public class TerminalActivity extends AppCompatActivity {
    /**
     * Also the context for the disconnect alert and the connecting dialog.
     */
    private Context tmapp = this; // Context use in showing toast

    private EditText txtSend;  // Variable to store EditText txt_send
    private TextView txtConnect; // Variable to store TextView txt_connect
    private DataListAdapter adapter; // Variable to add data for ListView
    private CheckBox cbNewline; // Variable to store CheckBox cb_nl

    /**
     * Passed to startActivityForResult and matched in onActivityResult, so results from other
     * launches are ignored.
     */
    private final int tconnectIdentifier = 741; // Connect request code
    /**
     * Set by the first Back press and cleared by a timer 3000 ms later; a Back press while it is
     * true finishes the activity.
     */
    private boolean exit = false; // Variable for double press Back to exit

    /**
     * Holds the dialog from ShowConnectionProgress. It is replaced on each call and dismissed in
     * displayGattServices once the characteristics are found. Nothing here sets it back to null,
     * so its null checks only matter before the first connect.
     */
    Dialog TryAgainDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        Button btnSend = findViewById(R.id.btnSend);
        Button btnClear = findViewById(R.id.btnClear);

        // Text change listener on edittext txtSend
        final ImageView clearText = findViewById(R.id.clear_txt);
        // Hidden at start because the field starts empty; the watcher below shows it once there is
        // non-blank text.
        clearText.setVisibility(View.GONE);
        txtSend = findViewById(R.id.txtSend);
        txtSend.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so three spaces, for example, keep the
                // clear icon hidden.
                if (s.toString().trim().length() == 0) {
                    clearText.setVisibility(View.GONE);
                } else {
                    clearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Variables for all the views on screen
        txtConnect = findViewById(R.id.ta_tv_connect);
        ListView listView = findViewById(R.id.rv_Main);

        cbNewline = findViewById(R.id.cb_nl);

        // Copy/paste action
        final ClipData[] myClip = new ClipData[1];
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // Any exception while copying, such as a position outside the list, is dropped
                    // silently; returning true consumes the long press either way.
                    DataAdapterClass dac = adapter.getData(pos);
                    myClip[0] = ClipData.newPlainText("text", dac.getData());
                    clipboard.setPrimaryClip(myClip[0]);
                    showMessage(getString(R.string.copied));
                } catch (Exception e) {

                }
                return true;
            }
        });

        // Add data adapter to listview
        adapter = new DataListAdapter();
        // One adapter instance. The send, receive and clear paths all change it and then call
        // notifyDataSetChanged themselves, because addData and clear do not notify.
        listView.setAdapter(adapter);

        // Add listener(s)
        txtConnect.setOnClickListener(terminalClicks);
        btnSend.setOnClickListener(terminalClicks);
        btnClear.setOnClickListener(terminalClicks);
        clearText.setOnClickListener(terminalClicks);

        // Change connect state -  check if already connected
        if (WelcomeActivity.wBluetoothLeService != null && WelcomeActivity.wConnected &&
                !WelcomeActivity.wDeviceAddress.isEmpty() && WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
            // Only an already complete link counts here: a service, the connected flag, a
            // non-empty address and both characteristics; otherwise changeConnectionState is not
            // called at start.
            changeConnectionState(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Terminal onClick listener(s)
    private View.OnClickListener terminalClicks = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id, because the four views share this one listener.
            switch (v.getId()) {
                // Open scan activity
                case (R.id.ta_tv_connect): {
                    // The label serves as both connect and disconnect: when not connected it opens
                    // the scan, otherwise it asks before disconnecting.
                    if (!WelcomeActivity.wConnected) {
                        openConnectActivity();
                    } else {

                        AlertDialog.Builder alert = new AlertDialog.Builder(tmapp).setTitle(R.string.disconnect)
                                .setMessage(Html.fromHtml("Do you want to disconnect from <b><font color='#00acee'>" + WelcomeActivity.wDeviceName + "</font></b>?"))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without a service there is nothing to disconnect, so
                                        // only the shared static values are reset.
                                        if (WelcomeActivity.wBluetoothLeService != null) {
                                            WelcomeActivity.wBluetoothLeService.disconnect();
                                        } else {
                                            WelcomeActivity.ResetAllStaticValues();
                                        }
                                        // The label flips to disconnected at once, without waiting
                                        // for the disconnect broadcast, which calls
                                        // changeConnectionState(false) again.
                                        changeConnectionState(false);
                                    }
                                })
                                .setNegativeButton(R.string.no, null);
                        alert.show();
                    }
                    break;
                }
                // Push data in adapter
                case (R.id.btnSend):
                    // Sending while not connected opens the scan activity instead, and the typed
                    // text stays in the field.
                    if (!WelcomeActivity.wConnected) {
                        openConnectActivity();
                    } else {
                        String txt = txtSend.getText().toString();
                        // Empty text sends nothing, but text made only of spaces is sent as it is.
                        if (!txt.isEmpty()) {
                            // If check box checked add \n to string txt
                            if (cbNewline.isChecked()) {
                                txt = txt.concat("\n");
                            }
                            // Add string textbox to send list
                            String txtLast = txtSend.getText().toString();
                            adapter.addData(new DataAdapterClass(txtLast, true));
                            adapter.notifyDataSetChanged();
                            // Send data to bluetooth
                            TSendString(txt);
                        }
                    }
                    break;
                // Clear txt & adapters
                case (R.id.btnClear):
                    // Clears only the on-screen log; the link and the text field are untouched.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    break;
                // Clear text on EditText
                case (R.id.clear_txt):
                    txtSend.setText("");
                    break;
            }
        }
    };

    private void openConnectActivity() {
        startActivityForResult(new Intent(this, DeviceScanActivity.class), tconnectIdentifier);
    }

    // Change button state
    private void changeConnectionState(boolean state) {
        // The only place in this class that writes the shared flag, so the dialog, the receiver
        // and onCreate all update flag and label together. The label names the action a tap will
        // take: red Disconnect when connected, white Connect when not.
        WelcomeActivity.wConnected = state;
        if (state) {
            txtConnect.setText(R.string.disconnect);
            txtConnect.setTextColor(getResources().getColor(R.color.red));
        } else {
            txtConnect.setText(R.string.connect);
            txtConnect.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onBackPressed() {
        // Two Back presses within 3000 ms finish the activity; a single press only shows a hint
        // and arms the flag.
        if (exit) {
            finish();
        } else {
            showMessage(getString(R.string.press_again_to_go_back));
            exit = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    // For showing Message on Screen
    public void showMessage(String txt) {
        Toast.makeText(tmapp, txt, Toast.LENGTH_SHORT).show();
    }

    // Request code call back to check for if connected
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the scan request with result code 56 are handled; any other code leaves
        // the stored address unchanged.
        if (requestCode == tconnectIdentifier) {
            if (resultCode == 56) {
                try {
                    // A null data intent throws here and ends in the catch, which shows the
                    // exception message.
                    WelcomeActivity.wDeviceAddress = data.getStringExtra(Util.EXTRA_DEVICE_ADDRESS);
                    WelcomeActivity.wDeviceRssi = data.getStringExtra(Util.EXTRA_DEVICE_RSSI);
                    // A missing address, RSSI or service clears both stored values, so onResume
                    // will not reconnect with stale ones.
                    if (WelcomeActivity.wDeviceAddress != null && WelcomeActivity.wDeviceRssi != null && WelcomeActivity.wBluetoothLeService != null) {
                        // Empty strings skip the connect without clearing anything.
                        if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty()) {

                            // The dialog comes up before connect, so its 10000 ms timeout runs
                            // from the start of the attempt.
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

    // BLE OPERATIONS ON RESUME
    @Override
    protected void onResume() {

        super.onResume();
        // Registered before the reconnect below, so updates that follow the connect can reach this
        // receiver.
        registerReceiver(tGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Calls isEmpty on wDeviceAddress and wDeviceRssi, so both must be non-null here; each
        // return to the screen with a stored address connects again.
        if (!WelcomeActivity.wDeviceAddress.isEmpty() && !WelcomeActivity.wDeviceRssi.isEmpty() && WelcomeActivity.wBluetoothLeService != null) {
            WelcomeActivity.wBluetoothLeService.connect(WelcomeActivity.wDeviceAddress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so this screen gets no updates, received data
        // included, while it is paused.
        unregisterReceiver(tGattUpdateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Receiver for GATT updates (registered in resume, un-registered in pause)
    private final BroadcastReceiver tGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Each action string tested here must also be in makeGattUpdateIntentFilter, or the
            // broadcast never arrives.
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                changeConnectionState(false);
                showMessage(getString(R.string.disonnected));
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (WelcomeActivity.wBluetoothLeService != null) {
                    displayGattServices(WelcomeActivity.wBluetoothLeService.getSupportedGattServices());
                }
            }
            // Receive data from bluetooth and add in list (Received)
            else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                String msg = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Every received message empties the input field.
                txtSend.setText("");
                // Strip one trailing "\n" and then one trailing "\r"
                if (msg.endsWith("\n") || msg.endsWith("\r\n")) {
                    if (msg.charAt(msg.length() - 1) == '\n') {
                        msg = msg.substring(0, msg.length() - 1);
                    }
                    // For example, OK followed by CR LF loses the LF and then the CR, giving OK. A
                    // lone LF becomes empty, and the isEmpty test keeps charAt from reading index
                    // -1.
                    if (!msg.isEmpty() && msg.charAt(msg.length() - 1) == '\r') {
                        msg = msg.substring(0, msg.length() - 1);
                    }
                }
                // false marks the entry as received, so getView draws it blue and in normal type.
                adapter.addData(new DataAdapterClass(msg, false));
                adapter.notifyDataSetChanged();
            }
        }
    };

    // Get Supported gatt services to send & receive data
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        // A null list leaves the characteristics and the connection state as they were.
        if (gattServices == null) return;
        // TX and RX are looked up by the same characteristic UUID. Each service in the list
        // overwrites the previous result until one holds it.
        for (BluetoothGattService gattService : gattServices) {
            WelcomeActivity.wcharacteristicTX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            WelcomeActivity.wcharacteristicRX = gattService.getCharacteristic(BluetoothLeService.UUID_HM_RX_TX);
            // The first service that holds it wins; later services would set both back to null.
            if (WelcomeActivity.wcharacteristicTX != null) break;
        }
        // TX and RX come from the same lookup, so here they are both set or both null. On success
        // the connecting dialog closes and the link is marked connected.
        if (WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null) {
            if (TryAgainDialog != null) {
                TryAgainDialog.dismiss();
            }
            changeConnectionState(true);
        }

    }

    // Receiver Intent filter
    private IntentFilter makeGattUpdateIntentFilter() {
        // Lists exactly the three actions that the receiver tests for.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    // Send data (String)
    private void TSendString(String s) {
        // Empty strings are dropped, and nothing is written unless both characteristics and the
        // service are present.
        if (!s.isEmpty()) {
            if (WelcomeActivity.wcharacteristicTX != null && WelcomeActivity.wcharacteristicRX != null && WelcomeActivity.wBluetoothLeService != null) {
                // A text longer than one 19-byte chunk goes out in chunks, 20 ms apart.
                if (s.length() > 19) {
                    List<String> listStr = new ArrayList<String>();
                    // Chunks are cut by character count: a 45-character text gives pieces starting
                    // at 0, 19 and 38, of 19, 19 and 7 characters.
                    for (int index = 0; index < s.length(); index += 19) {
                        listStr.add(s.substring(index, Math.min(index + 19, s.length())));
                    }
                    for (String str : listStr) {
                        // Each chunk is encoded with the platform default charset through
                        // getBytes.
                        byte[] tx = str.getBytes();

                        WelcomeActivity.wcharacteristicTX.setValue(tx);
                        WelcomeActivity.wBluetoothLeService.writeCharacteristic(WelcomeActivity.wcharacteristicTX);
                        // Notification on the RX characteristic is switched on after every write,
                        // once per chunk.
                        WelcomeActivity.wBluetoothLeService.setCharacteristicNotification(WelcomeActivity.wcharacteristicRX, true);

                        try {
                            // The sleep runs on the calling thread between chunks, so a
                            // 45-character text holds it for about 60 ms.
                            Thread.sleep(20);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // Texts of 19 characters or fewer go out in one write, in the same order: set
                    // value, write, then notify.
                    byte[] tx = s.getBytes();

                    WelcomeActivity.wcharacteristicTX.setValue(tx);
                    WelcomeActivity.wBluetoothLeService.writeCharacteristic(WelcomeActivity.wcharacteristicTX);
                    WelcomeActivity.wBluetoothLeService.setCharacteristicNotification(WelcomeActivity.wcharacteristicRX, true);
                }
            }
        }
    }

    /**
     * One log line: its text, and whether it was sent (true) or received (false).
     */
    private class DataAdapterClass {
        private String Data;
        private boolean isSend;

        public DataAdapterClass() {
        }

        public DataAdapterClass(String data, boolean type) {
            this.Data = data;
            this.isSend = type;
        }

        public String getData() {
            return Data;
        }

        public void setData(String name) {
            this.Data = name;
        }

        public boolean getType() {
            return isSend;
        }

        public void setType(boolean type) {
            this.isSend = type;
        }
    }

    private class DataListAdapter extends BaseAdapter {
        /**
         * The backing list in arrival order; positions in it are the ListView positions that
         * getData and getItemId use.
         */
        private ArrayList<DataAdapterClass> mData;
        private LayoutInflater mInflator;

        public DataListAdapter() {
            super();
            mData = new ArrayList<DataAdapterClass>();
            // The inflater from the enclosing activity, reused for every new row.
            mInflator = getLayoutInflater();
        }

        private void addData(DataAdapterClass data) {
            mData.add(data);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list, and the long-press
         * handler catches it.
         */
        public DataAdapterClass getData(int pos) {
            return mData.get(pos);
        }

        public void clear() {
            mData.clear();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are reused after clear.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Rows are recycled: a new view stores a ViewHolder in its tag and a reused one reads
            // it back, which avoids a findViewById call per row.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_item_textview, null);
                viewHolder = new ViewHolder();
                viewHolder.Data = view.findViewById(R.id.dli_tv_data);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            DataAdapterClass dac = mData.get(i);
            // Colour and typeface are set on both branches, because a recycled row may still carry
            // the other style.
            if (dac.getType()) {
                viewHolder.Data.setTextColor(getResources().getColor(R.color.ter_orange));
                viewHolder.Data.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.Data.setTextColor(getResources().getColor(R.color.ter_blue));
                viewHolder.Data.setTypeface(null, Typeface.NORMAL);
            }
            viewHolder.Data.setText(dac.getData());
            return view;
        }
    }

    /**
     * Holds the row's text view and is stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView Data;
    }

    // SHOW/START CONNECTING PROGRESS DIALOG
    public void ShowConnectionProgress() {
        // A new dialog is built on each call and stored in the field, which displayGattServices
        // dismisses on success; the user cannot cancel it.
        TryAgainDialog = new Dialog(this.tmapp);
        TryAgainDialog.setContentView(R.layout.dialog_tryagain);
        TryAgainDialog.setCancelable(false);
        TryAgainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final ProgressBar pb = TryAgainDialog.findViewById(R.id.dia_try_prog);
        final TextView textView = TryAgainDialog.findViewById(R.id.dia_try_txt);
        final Button btnTry = TryAgainDialog.findViewById(R.id.dia_try_btn);
        // The retry button stays hidden for the first 10000 ms; the timer below then shows it
        // together with the can't-connect text.
        btnTry.setVisibility(View.GONE);
        textView.setText(R.string.connecting);
        btnTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry connects again only when an address, an RSSI and a service are all
                // present. It hides the button again and arms a fresh 10000 ms timer.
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
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TryAgainDialog != null && btnTry != null) {
                    btnTry.setVisibility(View.VISIBLE);
                    textView.setText(R.string.cant_connect);
                }
            }
        }, 10000);
        // Shown last, after the retry handler and the first timer are in place.
        TryAgainDialog.show();
    }
}
