/*
 * Shows the page at Util.MQTT_URL in a WebView, with a loading panel until the page finishes and a
 * network panel when a load fails while offline. Page JavaScript alert, confirm and prompt calls
 * open native dialogs whose buttons complete the waiting JsResult. A JavaScript bridge registered
 * as Util.MQTT lets the page call Exit and Back. Back, from the system or the page, steps through
 * WebView history when possible and otherwise asks before closing. Swipe-to-refresh and Retry both
 * go through reload, which checks connectivity first.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vallaro.armino.ebotblocklyandroidwebkit.common.NetworkCheck;
import com.vallaro.armino.ebotblocklyandroidwebkit.common.Util;

public class MqttActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, used as the context for dialogs, toasts and NetworkCheck.
     */
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout linearLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout networkLayer;
    private Button btnRetry;
    private NetworkCheck networkCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_mqtt);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressBar = findViewById(R.id.am_pb_loading);
        // This is the loading panel: onPageFinished hides it and reload shows it again.
        linearLayout = findViewById(R.id.am_ll_loading);
        swipeRefreshLayout = findViewById(R.id.am_refresh);
        linearLayout = findViewById(R.id.am_ll_loading);
        networkLayer = findViewById(R.id.am_ll_network);
        btnRetry = findViewById(R.id.am_btn_retry);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        networkCheck = new NetworkCheck(context);

        // The network panel is hidden only when online at start; otherwise it keeps its layout
        // visibility.
        if (networkCheck.isConnected()) {
            networkLayer.setVisibility(View.GONE);
        }

        initWebView();
    }

    @Override
    public void onBackPressed() {
        backPress();
    }

    private void initWebView() {
        webView = findViewById(R.id.am_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        // A scale of 0 uses the WebView default, which with overview mode and a wide viewport fits
        // the page to the screen width.
        webView.setInitialScale(0);
        boolean isKitKat = WelcomeActivity.isKitKat;

        webView.loadUrl(Util.MQTT_URL);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The network panel appears only when a load error coincides with no connectivity;
                // other errors leave the view as it is.
                if (!networkCheck.isConnected()) {
                    networkLayer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Swap the loader for the page and stop the swipe spinner, which matters after a
                // refresh.
                linearLayout.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
                try {
                    // Runs page script that removes the hidden class from elements with class
                    // webview; it relies on the page defining jQuery's $.
                    webView.loadUrl("javascript:$('.webview').removeClass('hidden');");
                } catch (RuntimeException r) {

                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView open every link itself instead of handing it to
                // another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100, matching the bar's default maximum.
                progressBar.setProgress(progress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(context)
                        .setTitle(Util.MQTT)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                // Returning true tells the WebView the app shows the dialog; the page's alert
                // waits until confirm is called, and since the dialog cannot be cancelled, OK is
                // the only way out.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK maps to true and Cancel to false; the cancel listener also completes the
                // result when the dialog is dismissed by Back or an outside tap, so the page is
                // not left waiting.
                new AlertDialog.Builder(context)
                        .setTitle(Util.MQTT)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsPrompt(final WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                // The prompt layout shows the page message and pre-fills the input with the page's
                // default value; OK returns whatever text is then in the field.
                LayoutInflater factory = LayoutInflater.from(context);
                final View v = factory.inflate(R.layout.dialog_prompt, null);
                ((TextView) v.findViewById(R.id.prompt_message_text)).setText(message);
                ((EditText) v.findViewById(R.id.prompt_input_field)).setText(defaultValue);
                new AlertDialog.Builder(context)
                        .setTitle(Util.MQTT)
                        .setView(v)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String value = ((EditText) v.findViewById(R.id.prompt_input_field)).getText().toString();
                                result.confirm(value);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }
        });

        // Exposed to page scripts under the name Util.MQTT. Calls arrive on a WebView background
        // thread, which is why both post their work to the UI thread.
        webView.addJavascriptInterface(new Object() {

            // Called from page script; the confirmation dialog must be built on the UI thread.
            @JavascriptInterface
            @SuppressWarnings("unused")
            public void Exit() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exit();
                    }
                });
            }

            @JavascriptInterface
            @SuppressWarnings("unused")
            public void Back() {
                // backPress posts its own work to the UI thread, so no wrapper is needed here.
                backPress();
            }
        }, Util.MQTT);
    }

    /**
     * Online: hide the network panel and show the loader in place of the page until onPageFinished
     * swaps them back. Offline: stop the swipe spinner and show the network panel with a toast.
     */
    public void reload() {
        if (networkCheck.isConnected()) {
            networkLayer.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            if (webView != null) {
                webView.reload();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            networkLayer.setVisibility(View.VISIBLE);
            showMessage("Please connect to Internet");
        }
    }

    /**
     * Also reached from the JavaScript bridge thread, which is why the check runs inside
     * runOnUiThread.
     */
    public void backPress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goes back only with history, a connection and a page other than the start URL;
                // for example on the start page, Back asks to exit instead of returning to an
                // earlier page.
                if (webView.canGoBack() && networkCheck.isConnected() && !webView.getUrl().equals(Util.MQTT_URL)) {
                    webView.goBack();
                } else {
                    exit();
                }
            }
        });
    }

    /**
     * The activity closes only on Yes; No just dismisses the dialog.
     */
    public void exit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(R.string.exit);
        ad.setMessage(R.string.do_you_want_to_exit_mqtt);
        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        ad.setNegativeButton(R.string.no, null);
        ad.show();
    }

    /**
     * Short toast tied to the activity context.
     */
    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
