/*
 * Reports internet access in two stages: the connectivity service must report an active network,
 * and only then is one ping sent to the address stored in PrefManager. The short-circuit in
 * isConnected skips the ping when there is no network, and the ping blocks the calling thread
 * until the process exits.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

public class NetworkCheck {
    private Context context;

    public NetworkCheck(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return isNetworkAvailable() && isOnline();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (conn != null ? conn.getActiveNetworkInfo() : null);
        return info != null && info.isConnectedOrConnecting();
    }

    private boolean isOnline() {
        Runtime runTime = Runtime.getRuntime();
        try {
            // Sends a single echo request; exit status 0 means a reply came back, and an IO
            // failure or interrupt yields false.
            Process procCheckConn = runTime.exec("/system/bin/ping -c 1 " + new PrefManager(context).getPingIp());
            int exitValue = procCheckConn.waitFor();
            return (exitValue == 0);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }
}
