package app.ocr.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

/**
 * 授权所需的应用与设备信息。
 */
public class AuthUtils {

    /** The app's own package info; an empty one when the package manager does not know it. */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Callers get an object with unset fields rather than null.
            return new PackageInfo();
        }
    }

    /** A device id is valid when it is not empty and not made of zeros only. */
    public static boolean isValidDeviceId(String id) {
        // The whole string must be zeros, so "000" is invalid and "0a0" valid; null counts as
        // empty.
        return !TextUtils.isEmpty(id) && !id.matches("0+");
    }
}
