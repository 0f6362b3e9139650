// Stand-in for the native licence library (libAppAuthz behind AuthzManager), which is not
// available here. It is a licence check that always refuses: isAuthz() never returns 0.
package com.lorrevan.authzlib;

import com.lorrevan.authzlib.core.AuthzCore;

public class AuthzManager {

    /** The code isAuthz() gives: not authorised. */
    public static final int NOT_AUTHORIZED = 1;

    /** Takes the device and app details; the licence is still never granted. */
    public boolean initialize(String sn, String imei, String packageName, String versionName,
                              int versionCode, AuthzCore core) {
        return true;
    }

    /** 0 would mean authorised; this stand-in never grants a licence. */
    public int isAuthz() {
        return NOT_AUTHORIZED;
    }

    public void uninitialize() {
    }
}
