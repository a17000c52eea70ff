/*
 * Runs a remote-control screen whose only output is a short key code kept in the public static
 * remotekey_pressed, for code outside this class to read. The landscape view has a joystick and
 * six numbered buttons, and the switch button opens a fullscreen portrait dialog with a twelve-key
 * pad and five direction keys. A single touch listener serves every button: pressing a button sets
 * its code, and releasing or cancelling the touch clears the code to "". Joystick moves set
 * direction codes. AdjustLayout, run from onCreate, stores the screen size in pixels, and
 * ShowVRemoteDialog later sizes the dialog from that stored width; cancelling the dialog asks for
 * landscape again.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.ui.JoystickView;

public class RemoteActivity extends AppCompatActivity {

    /**
     * Context used as the owner when the portrait dialog is built; it is this activity itself.
     */
    private Context bmapp = this;


    private JoystickView joystick;

    private Button btnSwitch;
    private Button btnF1;
    private Button btnF2;
    private Button btnF3;
    private Button btnF4;
    private Button btnF5;
    private Button btnF6;

    private TextView txtConnect;

    /**
     * Current key code, shared by every instance because it is static. "" means no button is held;
     * "S" comes from joystick directions outside 1 to 8 and from the ok key.
     */
    public static String remotekey_pressed = "";

    /**
     * Null until the switch button is first pressed, and each press replaces it with a fresh
     * dialog. AdjustVLayout reads its views, so it must be set before that runs.
     */
    private Dialog mDialog;

    /**
     * Display size in pixels, captured once by AdjustLayout during onCreate; AdjustVLayout reuses
     * the width without measuring again.
     */
    private double screenHeight;
    private double screenWidth;

    /**
     * Keys of the portrait dialog; they stay null until ShowVRemoteDialog looks them up in the
     * current dialog's layout.
     */
    private Button rv1;
    private Button rv2;
    private Button rv3;
    private Button rv4;
    private Button rv5;
    private Button rv6;
    private Button rv7;
    private Button rv8;
    private Button rv9;
    private Button rvStar;
    private Button rv0;
    private Button rvHash;
    private Button rvl;
    private Button rvu;
    private Button rvok;
    private Button rvr;
    private Button rvd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        // Keeps the display awake while this window is shown, so the screen does not time out
        // while the remote is in use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        txtConnect = findViewById(R.id.txtConnect);
        // Hidden at start, and nothing in this class makes it visible again.
        txtConnect.setVisibility(View.INVISIBLE);

        joystick = findViewById(R.id.joystickView);

        btnSwitch = findViewById(R.id.remoteSwitch);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowVRemoteDialog();
            }
        });

        btnF1 = findViewById(R.id.btnF1);
        btnF2 = findViewById(R.id.btnF2);
        btnF3 = findViewById(R.id.btnF3);
        btnF4 = findViewById(R.id.btnF4);
        btnF5 = findViewById(R.id.btnF5);
        btnF6 = findViewById(R.id.btnF6);

        // All six share the one btnClick listener, which tells them apart by view id. Field
        // initialisers run before onCreate, so btnClick is not null here.
        btnF1.setOnTouchListener(btnClick);
        btnF2.setOnTouchListener(btnClick);
        btnF3.setOnTouchListener(btnClick);
        btnF4.setOnTouchListener(btnClick);
        btnF5.setOnTouchListener(btnClick);
        btnF6.setOnTouchListener(btnClick);

        // Must follow the lookups above, because it sets layout parameters on the joystick and on
        // btnF1 to btnF6 through those fields.
        AdjustLayout();

        //register joystick move event
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                // Preset to stop, so the value is "S" for any direction outside 1 to 8 even before
                // the default branch.
                remotekey_pressed = "S";  //stop
                // Direction values run counter-clockwise from 1 for right: 3 is up, 5 left and 7
                // down, with the even numbers between them as diagonals. For example, direction 4
                // sets "LU".
                switch (direction) {
                    case 3:
                        remotekey_pressed = "U";  //Up
                        break;

                    case 4:
                        remotekey_pressed = "LU";  //left-up
                        break;

                    case 5:
                        remotekey_pressed = "L";  //left
                        break;

                    case 6:
                        remotekey_pressed = "DL";  //down-left
                        break;

                    case 7:
                        remotekey_pressed = "D";  //down
                        break;

                    case 8:
                        remotekey_pressed = "RD";  //right-down
                        break;

                    case 1:
                        remotekey_pressed = "R";  //right
                        break;

                    case 2:
                        remotekey_pressed = "UR";  //right-up
                        break;
                    default:
                        remotekey_pressed = "S";  //stop
                }
            }

        }, 100);


    }


    /**
     * Only passes the change to the superclass; nothing is resized here, so the sizes set by
     * AdjustLayout in onCreate stay as they were.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the landscape layout as fractions of the display size and stores that size for
     * AdjustVLayout. On a 2000 × 1000 pixel display, the main container is 1600 × 600, each side
     * column is 640 wide and the middle column 320. The joystick is 640 square, the logo button
     * and btnF1 to btnF4 are 192 square, btnF5 and btnF6 are 128 × 80, and the logo image is 192
     * square.
     */
    public void AdjustLayout()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics with the default display's size in pixels, so the values follow
        // whatever orientation is current when this runs.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        LinearLayout mainContainer = findViewById(R.id.mainContainer);
        LinearLayout leftContainer = findViewById(R.id.leftContainer);
        LinearLayout midContainer = findViewById(R.id.midContainer);
        LinearLayout rightContainer = findViewById(R.id.rightContainer);
        ImageView  imgLogo =  findViewById(R.id.imgLogo);
        Button buttonM =  findViewById(R.id.button);

        // main and sub containers
        int  w = (int) (screenWidth*0.8);
        int  h = (int) (screenHeight*0.6);

        int keywidth = (int) (w * 0.4);
        int midwidth = (int) (w * 0.2);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(w,h);
        // Each side margin is a tenth of the container width (160 pixels in the 2000-wide
        // example), and the bottom margin is 5 per cent of its height (30).
        frameParams.setMargins((int)(w*0.1),0,(int)(w*0.1),(int)(h*0.05));
        frameParams.gravity =Gravity.CENTER;
        mainContainer.setLayoutParams(frameParams);

        // The left column is 90 per cent of the container height (540 of 600); the middle and
        // right columns use the full height.
        LinearLayout.LayoutParams paraSubContainer = new LinearLayout.LayoutParams(keywidth,(int)(h*0.9));
        paraSubContainer.gravity =Gravity.CENTER;
        leftContainer.setLayoutParams(paraSubContainer);

        paraSubContainer = new LinearLayout.LayoutParams(midwidth,h);
        paraSubContainer.gravity =Gravity.CENTER;
        midContainer.setLayoutParams(paraSubContainer);

        paraSubContainer = new LinearLayout.LayoutParams(keywidth,h);
        paraSubContainer.gravity =Gravity.CENTER;
        rightContainer.setLayoutParams(paraSubContainer);

        // logo and joystick
        paraSubContainer = new LinearLayout.LayoutParams(keywidth,keywidth);

        paraSubContainer.gravity =Gravity.CENTER;
        joystick.setLayoutParams(paraSubContainer);

        // keywidth is reused from here as 30 per cent of the side-column width, so 640 becomes
        // 192.
        keywidth = (int) (keywidth * 0.3);
        paraSubContainer = new LinearLayout.LayoutParams(keywidth,keywidth);
        paraSubContainer.gravity =Gravity.CENTER;
        buttonM.setLayoutParams(paraSubContainer);

        // These five views share one params object, so a later change to it would resize all of
        // them.
        btnF1.setLayoutParams(paraSubContainer);
        btnF2.setLayoutParams(paraSubContainer);
        btnF3.setLayoutParams(paraSubContainer);
        btnF4.setLayoutParams(paraSubContainer);

        // The two middle buttons are sized from the middle column, at 40 per cent of its width
        // across and 25 per cent of its width tall: 320 gives 128 × 80.
        keywidth = (int) (midwidth*0.4);
        int keyheight = (int) (midwidth*0.25);
        paraSubContainer = new LinearLayout.LayoutParams(keywidth,keyheight);
        paraSubContainer.gravity =Gravity.CENTER;
        btnF5.setLayoutParams(paraSubContainer);
        btnF6.setLayoutParams(paraSubContainer);

        // midwidth is reused for the logo, at 60 per cent of the middle column.
        midwidth = (int) (midwidth*0.6);
        paraSubContainer = new LinearLayout.LayoutParams(midwidth,midwidth);
        paraSubContainer.gravity =Gravity.CENTER;
        imgLogo.setLayoutParams(paraSubContainer);

    }


    /**
     * Sizes the portrait dialog from screenWidth as stored by AdjustLayout, not from a fresh
     * measurement after the switch to portrait. mDialog and every rv field must already be set, as
     * ShowVRemoteDialog does before calling this. With a stored width of 1920, w is 1747, keywidth
     * 733, keywidth1 623, keyheight1 174, keyheight2 925 and keyheight3 646.
     */
    public void AdjustVLayout()
    {
        LinearLayout mainVContainer = mDialog.findViewById(R.id.mainVContainer);
        LinearLayout topVContainer = mDialog.findViewById(R.id.topVContainer);
        LinearLayout midVContainer = mDialog.findViewById(R.id.midVContainer);
        LinearLayout bottomVContainer = mDialog.findViewById(R.id.bottomVContainer);
        ImageView  imgVLogo =  mDialog.findViewById(R.id.imgVLogo);

        // Every size below is a fraction of w, which is 91 per cent of the stored width.
        int  w = (int) (screenWidth*0.91);

        int keywidth = (int) (w * 0.42);
        int keywidth1 = (int) (keywidth * 0.85);
        int keyheight1 = (int) (w * 0.10);
        int keyheight2 = (int) (w * 0.53);
        int keyheight3 = (int) (w * 0.37);

        // The main container is keywidth wide and w tall (733 × 1747 in the example).
        // RelativeLayout.TRUE turns CENTER_IN_PARENT on.
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(keywidth,w);
        frameParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainVContainer.setLayoutParams(frameParams);

        LinearLayout.LayoutParams  paraSubContainer = new LinearLayout.LayoutParams(keywidth1,keyheight1);
        paraSubContainer.gravity =Gravity.CENTER;
        // The top row is keywidth1 by keyheight1, 623 × 174 in the example.
        topVContainer.setLayoutParams(paraSubContainer);

        paraSubContainer = new LinearLayout.LayoutParams(keywidth1,keyheight2);
        paraSubContainer.gravity = Gravity.CENTER;
        // The middle block is 623 × 925 in the example, and it holds the twelve keypad keys.
        midVContainer.setLayoutParams(paraSubContainer);

        // The bottom container is a square with side keyheight3, 646 in the example.
        paraSubContainer = new LinearLayout.LayoutParams(keyheight3,keyheight3);
        paraSubContainer.gravity = Gravity.CENTER;
        bottomVContainer.setLayoutParams(paraSubContainer);

        // margin is taken from the full middle height, before the key size is derived
        keywidth = (int) (keyheight2 * 0.015);
        // Keypad keys are a fifth of the middle height: 925 gives 185-pixel squares with 13-pixel
        // margins on every side.
        keyheight2 = (int) (keyheight2 * 0.20);
        paraSubContainer = new LinearLayout.LayoutParams(keyheight2,keyheight2);
        paraSubContainer.setMargins(keywidth,keywidth,keywidth,keywidth);

        paraSubContainer.gravity =Gravity.CENTER;
        // All twelve keypad keys share this params object.
        rv1.setLayoutParams(paraSubContainer);
        rv2.setLayoutParams(paraSubContainer);
        rv3.setLayoutParams(paraSubContainer);
        rv4.setLayoutParams(paraSubContainer);
        rv5.setLayoutParams(paraSubContainer);
        rv6.setLayoutParams(paraSubContainer);
        rv7.setLayoutParams(paraSubContainer);
        rv8.setLayoutParams(paraSubContainer);
        rv9.setLayoutParams(paraSubContainer);
        rvStar.setLayoutParams(paraSubContainer);
        rv0.setLayoutParams(paraSubContainer);
        rvHash.setLayoutParams(paraSubContainer);

        // The four direction keys and ok are 28 per cent of the bottom square, so 646 gives
        // 180-pixel squares.
        keyheight3 = (int) (keyheight3 * 0.28);
        paraSubContainer = new LinearLayout.LayoutParams(keyheight3,keyheight3);
        paraSubContainer.gravity =Gravity.CENTER;
        rvl.setLayoutParams(paraSubContainer);
        rvu.setLayoutParams(paraSubContainer);
        rvr.setLayoutParams(paraSubContainer);
        rvd.setLayoutParams(paraSubContainer);
        rvok.setLayoutParams(paraSubContainer);

        // The logo is 90 per cent of the top-row height, so 174 gives 156.
        keyheight1 = (int) (keyheight1 * 0.90);
        paraSubContainer = new LinearLayout.LayoutParams(keyheight1,keyheight1);
        paraSubContainer.gravity =Gravity.CENTER;
        imgVLogo.setLayoutParams(paraSubContainer);

    }


    /**
     * Shared by the six F buttons and the seventeen dialog keys. Digits repeat across screens:
     * btnF1 and rv1 both give "1", so the code alone does not show which screen the press came
     * from.
     */
    private View.OnTouchListener btnClick = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Any id not listed below sets the code to "" instead of keeping the previous
                    // value.
                    switch (v.getId()) {
                        case R.id.btnF1:
                            remotekey_pressed = "1";
                            break;
                        case R.id.btnF2:
                            remotekey_pressed = "2";
                            break;
                        case R.id.btnF3:
                            remotekey_pressed = "3";
                            break;
                        case R.id.btnF4:
                            remotekey_pressed = "4";
                            break;
                        case R.id.btnF5:
                            remotekey_pressed = "5";
                            break;
                        case R.id.btnF6:
                            remotekey_pressed = "6";
                            break;
                        case R.id.rv1:
                            remotekey_pressed = "1";
                            break;
                        case R.id.rv2:
                            remotekey_pressed = "2";
                            break;
                        case R.id.rv3:
                            remotekey_pressed = "3";
                            break;
                        case R.id.rv4:
                            remotekey_pressed = "4";
                            break;
                        case R.id.rv5:
                            remotekey_pressed = "5";
                            break;
                        case R.id.rv6:
                            remotekey_pressed = "6";
                            break;
                        case R.id.rv7:
                            remotekey_pressed = "7";
                            break;
                        case R.id.rv8:
                            remotekey_pressed = "8";
                            break;
                        case R.id.rv9:
                            remotekey_pressed = "9";
                            break;
                        case R.id.rvStar:
                            remotekey_pressed = "*";
                            break;
                        case R.id.rv0:
                            remotekey_pressed = "0";
                            break;
                        case R.id.rvHash:
                            remotekey_pressed = "#";
                            break;
                        case R.id.rvl:
                            remotekey_pressed = "L";
                            break;
                        case R.id.rvu:
                            remotekey_pressed = "U";
                            break;
                        // The ok key sends "S", the same code the joystick uses for stop.
                        case R.id.rvok:
                            remotekey_pressed = "S";
                            break;
                        case R.id.rvr:
                            remotekey_pressed = "R";
                            break;
                        case R.id.rvd:
                            remotekey_pressed = "D";
                            break;
                        default:
                            remotekey_pressed = "";
                            break;
                    }
                    break;
                // Releasing any button, or its touch being cancelled, clears the key code. Other
                // actions, such as ACTION_MOVE, leave it unchanged.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    switch (v.getId()) {
                        default:
                            remotekey_pressed = "";
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the button still handles the touch
            // itself, for example by showing its pressed state.
            return false;
        }
    };

    /**
     * Builds a new fullscreen dialog on every call, requests sensor portrait, wires every dialog
     * key to btnClick, sizes the views and shows the dialog. Any exception thrown here is caught
     * and dropped without a message, so a failure leaves no dialog and no report.
     */
    private void ShowVRemoteDialog() {
        try {
            mDialog = new Dialog(bmapp, R.style.FullscreenTheme);
            mDialog.setContentView(R.layout.dialog_vremote);
            // Cancelable, so the back key cancels the dialog and runs the listener set below.
            mDialog.setCancelable(true);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            rv1 = mDialog.findViewById(R.id.rv1);
            rv1.setOnTouchListener(btnClick);
            rv2 = mDialog.findViewById(R.id.rv2);
            rv2.setOnTouchListener(btnClick);
            rv3 = mDialog.findViewById(R.id.rv3);
            rv3.setOnTouchListener(btnClick);
            rv4 = mDialog.findViewById(R.id.rv4);
            rv4.setOnTouchListener(btnClick);
            rv5 = mDialog.findViewById(R.id.rv5);
            rv5.setOnTouchListener(btnClick);
            rv6 = mDialog.findViewById(R.id.rv6);
            rv6.setOnTouchListener(btnClick);
            rv7 = mDialog.findViewById(R.id.rv7);
            rv7.setOnTouchListener(btnClick);
            rv8 = mDialog.findViewById(R.id.rv8);
            rv8.setOnTouchListener(btnClick);
            rv9 = mDialog.findViewById(R.id.rv9);
            rv9.setOnTouchListener(btnClick);
            rvStar = mDialog.findViewById(R.id.rvStar);
            rvStar.setOnTouchListener(btnClick);
            rv0 = mDialog.findViewById(R.id.rv0);
            rv0.setOnTouchListener(btnClick);
            rvHash = mDialog.findViewById(R.id.rvHash);
            rvHash.setOnTouchListener(btnClick);
            rvl = mDialog.findViewById(R.id.rvl);
            rvl.setOnTouchListener(btnClick);
            rvu = mDialog.findViewById(R.id.rvu);
            rvu.setOnTouchListener(btnClick);
            rvok = mDialog.findViewById(R.id.rvok);
            rvok.setOnTouchListener(btnClick);
            rvr = mDialog.findViewById(R.id.rvr);
            rvr.setOnTouchListener(btnClick);
            rvd = mDialog.findViewById(R.id.rvd);
            rvd.setOnTouchListener(btnClick);

            // Must come after the lookups above, since AdjustVLayout sets layout parameters
            // through the rv fields.
            AdjustVLayout();

            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismisses the dialog and requests sensor landscape again, the orientation of
                    // the joystick screen.
                    mDialog.dismiss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });

            mDialog.show();
        } catch (Exception ea) {

        }
    }

}
