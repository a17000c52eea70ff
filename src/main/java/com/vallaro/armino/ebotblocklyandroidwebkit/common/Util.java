/*
 * Shared constants and small stateless helpers for screen size, content URIs, bitmaps and strings.
 * Several constants serve as JSON and intent keys in MediaActivity, so changing a value changes
 * what those keys read and write, including in saved project files.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public class Util {

    public static String EN = "en";
    public static String AR = "ar";

    public static String EBOT4 = "EBOT4";
    public static String EBOT8 = "EBOT8";
    public static String EBOT8_PRO = "EBOT8_PRO";
    public static String EBOT_ANDROID_MAP = "EbotAndroid";
    public static String EBOTX = "EBOTX";
    public static String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static String EXTRA_DEVICE_RSSI = "DEVICE_RSSI";
    public  static  String EBOT_LOCAL_URL ="file:///android_asset/www/demos/code/index.html";
    public  static  String LOCAL_URL ="file:///android_asset/www/demos/code/web-page.html";
    public  static  String ADVERTISEMENT_URL ="http://www.vendor.example/app/fornt/notifications";
    public  static  String MQTT_URL ="http://mqtt.product.example/";
    public static String PROJECT_JSON = "projectJson";
    public static String PROJECT_INDEX = "projectIndex";
    public static String NEW_PROJECT = "New Project";
    public static String NAME ="name";
    public static String PATH ="path";
    public static String NEVER ="never";
    public static String ICON ="icon";
    public static String FILE_NAME ="filename";
    public static String FILES ="files";
    /**
     * Extension of saved media project files; MediaActivity lists and offers only files ending
     * with it.
     */
    public static String EBOT_MEDIA_EXTENSION = ".ebotm";
    public  static String EBOT_EXTENSION = ".ebotx";
    public  static String PLAYSTORE_PRE_URL = "market://details?id=";
    public  static String COLORING_PACKAGE_NAME = "com.example.coloring";
    public  static String MQTT = "MQTT";
    /**
     * Used as the blank value, e.g. when a device response is cleared before waiting.
     */
    public  static String EMPTY = "";
    public  static String EBOT_WEBSITE = "http://product.example/";
    public static String EBOT_FOLDER = "Ebot";
    /**
     * The leading dot hides this folder in listings that follow the dot-file convention; it sits
     * inside EBOT_FOLDER.
     */
    public static String MEDIA_PROJECT_FOLDER = ".MediaProjects";
    public static String SHARED_FOLDER = ".Shared";
    public static String SHARED_FILE = "_EbotShare";
    public static String SPACE = " ";
    public static String AUDIO = "audio";
    public static String IMAGE = "image";
    public static String VIDEO = "video";
    public static String BACKGROUND = "background";
    public static String TYPE = "type";
    public static String TIME = "time";



    /**
     * Returns pixel width and height as "width,height", e.g. "1080,1920"; without a window manager
     * the metrics stay unfilled and the result is "0,0".
     */
    public static String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = (wm != null ? wm.getDefaultDisplay() : null);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (display != null) {
            display.getMetrics(outMetrics);
        }

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        return width + "," + height;
    }

    /**
     * type must be "audio", "image" or "video", matching AUDIO, IMAGE and VIDEO. Only the data
     * column of the first row is read. Returns null when the query yields no cursor or no row.
     */
    public static String getPathFromContentUri(Context context, Uri uri, String type) {
        String path = null;
        String[] projection = new String[1];

        switch (type) {
            case "audio":
                projection[0] = MediaStore.Audio.Media.DATA;
                break;
            case "image":
                projection[0] = MediaStore.Images.Media.DATA;
                break;
            case "video":
                projection[0] = MediaStore.Video.Media.DATA;
                break;
        }

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                    path = cursor.getString(column_index);
                }
            } finally {
                // The finally block closes the cursor even when the column lookup throws.
                cursor.close();
            }
        }
        return path;
    }

    public static String RemoveUnwantedPathString(String strUri){

        String[] strs = strUri.split("content://");

        for (String s : strs)
        {
            if (s.contains("media/"))
            {
                // Split further from this pattern
                String[] strs2 = s.split("/ORIGINAL/");
                for (String s2 : strs2) {

                    if (s2.contains("media/"))
                    {
                        strUri = "content://"+s2;
                        return strUri;
                    }
                }
                // A piece whose "media/" is lost in the cut still ends the search, returning the
                // input as given.
                return strUri;
            }
        }
        return strUri;
    }

    public static String Capitalize(String name) {
        if (name == null || name.length() == 0)
        {
            return name;
        }
        char first = name.charAt(0);
        // Title-cases only the first character, e.g. "ebot" becomes "Ebot".
        return String.valueOf(Character.toTitleCase(first)) + name.substring(1);
    }

    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            // PNG is lossless, so the quality of 100 has no effect; a null bitmap yields an empty
            // array.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return stream.toByteArray();
    }

    /**
     * Strips one trailing line end: "abc\r\n" and "abc\n" become "abc", "abc\n\n" keeps one "\n",
     * and a trailing "\r" alone stays because the string must end in "\n" first. A null input
     * comes back as null since the exception is swallowed.
     */
    public static String RemoveNewline(String str){

        try {
            if (str.endsWith("\n") || str.endsWith("\r\n")) {
                if (str.charAt(str.length() - 1) == '\n') {
                    str = str.substring(0, str.length() - 1);
                }

                if (str.charAt(str.length() - 1) == '\r') {
                    str = str.substring(0, str.length() - 1);
                }
            }
        }
        catch(Exception ex){

        }
        return str;
    }
}
