/*
 * Requests at run time the permissions the app's manifest declares, on API 23 and later where such
 * requests exist. askPermissions reads the declared list from the package manager, checks each
 * against current grants, and only when one is missing asks for the whole list under
 * PERMISSION_ALL.
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtil {
    /**
     * Request code handed back to the activity's permission-result callback for this request.
     */
    public static final int PERMISSION_ALL = 1;

    public static boolean doesAppNeedPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static String[] getPermissions(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_PERMISSIONS;
        PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
        // Can be null when the manifest declares no permissions; checkPermissions then returns
        // true and nothing is requested.
        return packageInfo.requestedPermissions;
    }

    public static void askPermissions(Activity activity) {
        if (doesAppNeedPermissions()) {
            try {
                String[] permissions = getPermissions(activity);
                if (!checkPermissions(activity, permissions))
                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_ALL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false at the first permission not granted; below API 23, or with a null context or
     * list, it returns true.
     */
    private static boolean checkPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
