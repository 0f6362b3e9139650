/*
 * Starts licence authorisation by gathering the device serial, an IMEI and the app version, and
 * passing them to AuthzManager. The manager is kept in a static field so that OcrPredictor.release
 * can uninitialise it. getImei tries several telephony calls in turn and returns the first value
 * that AuthUtils accepts, or an empty string.
 */
package app.ocr.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrevan.authzlib.AuthzManager;
import com.lorrevan.authzlib.core.AuthzCore;

import java.lang.reflect.Method;
import java.util.List;

public class AuthHelper {
    public static AuthzManager authManager=null;
    /**
     * Returns 0 on success and -1 when initialize fails. Each call replaces authManager with a new
     * instance.
     */
    public static int startAuth(Context context,String packageName){
        int result=0;
        // This call is outside any try block, so an exception from getSerial reaches the caller.
        String sn = Build.getSerial().trim();
        String imei=getImei(context);
        String versionName = AuthUtils.getPackageInfo(context).versionName;
        int versionCode = AuthUtils.getPackageInfo(context).versionCode;

        authManager = new AuthzManager();
        Log.d("Auth", "startSnAuth: sn="+sn+";imei="+imei+";packageName="+packageName+";versionName="+versionName+";versionCode:="+versionCode);
        boolean ok =authManager.initialize(sn, imei, packageName, versionName, versionCode, new AuthzCore(context));
        if(!ok)result=-1;
        return result;
    }


    /**
     * Tries getDeviceId, then getImei, then the slot-indexed getImei through reflection for each
     * active subscription's SIM slot, returning the first valid value.
     */
    @SuppressLint("MissingPermission")
    private static String getImei(Context context) {
        String imei = "";
        try {
            //实例化TelaphonyManager对象
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // 获取IMEI号
                imei = telephonyManager.getDeviceId();
                if (AuthUtils.isValidDeviceId(imei)) {
                    return imei;
                } else {
                    // 获取IMEI号
                    imei = telephonyManager.getImei();
                    if (AuthUtils.isValidDeviceId(imei)) {
                        return imei;
                    }
                    // 获取IMEI号
                    int phoneCount = telephonyManager.getPhoneCount();
                    List<SubscriptionInfo> activeSubscriptionInfoList = SubscriptionManager
                            .from(context).getActiveSubscriptionInfoList();
                    // A null list leaves no slot to try, so the search ends with an empty string.
                    if (activeSubscriptionInfoList==null)
                    {
                        return "";
                    }
                    for (SubscriptionInfo subInfo: activeSubscriptionInfoList
                    ) {
                        Class clazz = telephonyManager.getClass();
                        Method getImei = clazz.getMethod("getImei", int.class);
                        getImei.setAccessible(true);
                        imei = (String) getImei.invoke(telephonyManager,
                                subInfo.getSimSlotIndex());

                        if (AuthUtils.isValidDeviceId(imei)) {
                            return imei;
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any exception, including a denied permission, is logged and swallowed, so startAuth
            // still proceeds with an empty IMEI.
            Log.e("c", "GetImei: ", e);
        }
        return "";
    }
}
