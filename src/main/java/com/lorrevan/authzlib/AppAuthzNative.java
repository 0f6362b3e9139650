/*
 * Loads the native AppAuthz library when the class initializes.
 */
package com.lorrevan.authzlib;

public class AppAuthzNative extends AuthzManager {
    static {
        System.loadLibrary("AppAuthz");
    }
}
