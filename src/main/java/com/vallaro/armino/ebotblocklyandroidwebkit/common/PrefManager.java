/*
 * Reads and writes the app's settings in one private SharedPreferences file: auto-connect flag,
 * language code, WebSocket address and ping address. Each setter commits at once, and each getter
 * supplies a default when its key was never written.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "Ebot_Preference";
    private static final String IS_AUTOCONNECT = "IsAutoConnect";
    private static final String LANG = "lang";
    private static final String WS_IP = "ws_ip";
    private static final String PING_IP = "ping_ip";

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /**
     * One editor is shared by every setter.
     */
    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void setIsAutoConnect(boolean isAutoConnect) {
        editor.putBoolean(IS_AUTOCONNECT, isAutoConnect);
        // commit writes synchronously, so the value is on disk when the setter returns.
        editor.commit();
    }

    public boolean isAutoConnect() {
        // Defaults to true, so auto-connect stays on until turned off.
        return pref.getBoolean(IS_AUTOCONNECT, true);
    }

    public void setLang(String lang) {
        editor.putString(LANG, lang);
        editor.commit();
    }

    public String getLang() {
        // Defaults to "en", the same code as Util.EN.
        return pref.getString(LANG, "en");
    }

    public void setWsIp(String wsIp) {
        editor.putString(WS_IP, wsIp);
        editor.commit();
    }

    public String getWsIp() {
        return pref.getString(WS_IP, "192.168.4.1");
    }

    public void setPingIp(String pingIp) {
        editor.putString(PING_IP, pingIp);
        editor.commit();
    }

    /**
     * The address NetworkCheck pings to tell whether the phone is online.
     */
    public String getPingIp() {
        return pref.getString(PING_IP, "8.8.8.8");
    }
}
