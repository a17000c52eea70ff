/*
 * Plays one video full-window, taking its URI string and a repeat flag from the launching intent.
 * A touch toggles a top bar with a close button, and the bar hides itself after 3000 ms. Two
 * touches within 500 ms pause or resume playback. A short press on close returns result 51, while
 * a long press or a long Back press clears the running flags in MainActivity and MediaActivity and
 * returns 50. On completion the video rewinds, and it plays again only while
 * MediaActivity.isMediaRunning and the repeat flag are both set.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.vallaro.armino.ebotblocklyandroidwebkit.media.MediaActivity;

public class VideoPlayActivity extends AppCompatActivity {
    private LinearLayout linearLayout = null;
    private VideoView videoView = null;
    private MediaController mediaController = null;
    /**
     * Resume position in ms, saved when a double tap pauses; it starts at 1 and is reset to 1 on
     * completion.
     */
    private int vPosition = 1;
    /**
     * True for 500 ms after a first touch; a touch inside that window counts as the second tap.
     */
    private boolean doubletap = false;
    /**
     * Read from VIDEO_REPEAT, and false when that extra is absent.
     */
    private boolean repeat = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Uri uri = Uri.parse(getIntent().getStringExtra("VIDEO_URI"));
        repeat = getIntent().getBooleanExtra("VIDEO_REPEAT", false);

        linearLayout = findViewById(R.id.llTop);
        // The top bar starts hidden and appears only on touch.
        linearLayout.setVisibility(View.GONE);

        Button button = findViewById(R.id.btnClose);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.btnClose) {
                    showMessage(getString(R.string.long_press_close_or_back_button_to_stop));
                    Intent intent = new Intent();
                    // Unlike the long press, this leaves the running flags as they are.
                    setResult(51, intent);
                    finish();
                }
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MainActivity.isRunning = false;
                MainActivity.isEnded = true;
                MediaActivity.isMediaRunning = false;
                Intent intent = new Intent();
                setResult(50, intent);
                finish();
                return true;
            }
        });
        videoView = findViewById(R.id.videoView1);
        // Puts the video surface above the window, so it shows over the transparent background.
        videoView.setZOrderOnTop(true);
        videoView.setZOrderMediaOverlay(true);

        // Create media controller
        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This touch came within 500 ms of the previous one, so it toggles playback.
                if (doubletap) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        vPosition = videoView.getCurrentPosition();
                    } else {
                        // Paused or moved with the media controller instead: the view still holds
                        // the current position. It has none (0) only after losing its surface.
                        if (videoView.getCurrentPosition() > 0) vPosition = videoView.getCurrentPosition();
                        videoView.seekTo(vPosition);
                        videoView.start();
                    }
                } else {
                    // A first touch only arms the double-tap window.
                    doubletap = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubletap = false;
                        }
                    }, 500);
                }
                // The bar toggles on every touch, single or double, and each time it is shown a
                // 3000 ms hide timer starts.
                if (linearLayout.getVisibility() == View.VISIBLE) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            linearLayout.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                // Not consuming the touch lets the VideoView handle it as well, which shows or
                // hides its media controller.
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds to 1 ms so that a replay, or a later double tap, starts from the
                // beginning.
                vPosition = 1;
                videoView.seekTo(1);
                if (MediaActivity.isMediaRunning) {
                    if (repeat) {
                        videoView.start();
                    }
                }
            }
        });
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();

    }

    public void showMessage(String txt) {
        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back only closes on a long press (see onKeyLongPress)
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only a long Back press stops playback; it does the same as a long press on close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity.isRunning = false;
            MainActivity.isEnded = true;
            MediaActivity.isMediaRunning = false;
            Intent intent = new Intent();
            setResult(50, intent);
            finish();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
