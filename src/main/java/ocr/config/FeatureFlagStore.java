/*
 * Static access to flags kept in a SharedPreferences instance that callers must assign to prefs
 * first. While prefs is null, reads return defaults (feature flag 1, zone mode 2) and writes are
 * silently dropped.
 */
package ocr.config;

import android.content.SharedPreferences;

/**
 * 极简读写：仅负责持久化到 SharedPreferences。
 */
public class FeatureFlagStore {

    public static SharedPreferences prefs;

    public static int getFeatureFlag() {
        if (prefs != null) {
            return prefs.getInt("key_cur_sdk_feature_flag", 1);
        }
        return 1;
    }

    public static int getPreviewZoneMode(){
        return prefs!=null?prefs.getInt("key_preview_valid_zone_mode", 2):2;
    }

    public static void setFeatureFlag(int v) {
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("key_cur_sdk_feature_flag", v);
            // commit writes synchronously before returning.
            ed.commit();
        }
    }

    public static void setSdkIndex(int v) {
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("key_cur_sdk_idx", v);
            ed.commit();
        }
    }

}
