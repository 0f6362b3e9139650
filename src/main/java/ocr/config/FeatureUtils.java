/*
 * Configuration helpers that map feature bit flags to string resources, load an activation
 * properties file whose path is stored in preferences, and push preview-zone settings into the
 * camera settings object from CameraFactory. s_arrFeatures and s_arrFeatureNames are parallel
 * arrays, so index i of one belongs to index i of the other, and both must keep the same length
 * and order.
 */
package ocr.config;

import android.text.TextUtils;

import com.lorrevan.ocr_plate_demo.R;

import app.camera.CameraSettings;
import app.ocr.plate.camera.CameraFactory;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * 功能标识、激活文件与预览区域等配置工具。
 */
public class FeatureUtils {

    /**
     * Single-bit values in ascending order. Lookups scan in this order, so the lowest set bit
     * wins. For example, flag 6 (2|4) resolves to 2.
     */
    public static final int[] s_arrFeatures = {1, 2, 4, 8, 16, 32, 64};
    public static final int[] s_arrFeatureNames = {
            R.string.feature_common,
            R.string.feature_number_plate,
            R.string.feature_vin,
            R.string.feature_id_card,
            R.string.feature_bank_card,
            R.string.feature_date,
            R.string.feature_passport
    };

    /**
     * Returns null only when no path is stored or prefs is null. If the file cannot be read, the
     * error is printed and an empty or partly filled Properties is returned instead.
     */
    public static Properties loadActiveCodeProperties() {
        String path = FeatureFlagStore.prefs != null
                ? FeatureFlagStore.prefs.getString("key_active_code_file", "")
                : "";
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Properties data = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            data.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Width is always 0.96 of the preview. Modes 0 to 4 pick a fixed height ratio, and mode 5
     * reads a stored custom ratio. Any other mode, or mode 5 with prefs unset, sets height 0.0.
     */
    public static void applyZoneMode(int modeId) {
        CameraSettings camera = CameraFactory.getCameraSettings();
        float width = 0.96f;
        float height = 0.0f;
        switch (modeId) {
            case 0:
                height = 0.15f;
                break;
            case 1:
                height = 0.2f;
                break;
            case 2:
                height = 0.3f;
                break;
            case 3:
                height = 0.4f;
                break;
            case 4:
                height = 0.45f;
                break;
            case 5:
                if (FeatureFlagStore.prefs != null) {
                    height = FeatureFlagStore.prefs.getFloat("key_square_height_ratio", 0.0f);
                }
                break;
        }
        camera.setPreviewSaveZoneWidth(width);
        camera.setPreviewSaveZoneHeight(height);
    }

    public static int getCurrentFeatureNameRes() {
        int featureFlag = FeatureFlagStore.getFeatureFlag();
        return getFeatureNameRes(featureFlag);
    }

    public static String formatTimestamp(long timeMillis) {
        // A new formatter is built on each call and uses the default time zone, giving 14 digits
        // from year down to seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date(timeMillis));
    }

    /**
     * Returns 0 when no listed bit is set, for example for flag 0 or 128.
     */
    public static int firstMatchingFeatureBit(int featureFlag) {
        for (int i : s_arrFeatures) {
            if ((i & featureFlag) > 0)
                return i;
        }
        return 0;
    }

    public static int getFeatureNameRes(int featureFlag) {
        for (int i = 0; i < s_arrFeatures.length; i++) {
            if ((s_arrFeatures[i] & featureFlag) > 0)
                return s_arrFeatureNames[i];
        }
        // Falls back to the common feature name when no listed bit is set.
        return R.string.feature_common;
    }

    public static void applyPreviewZone(int zoneRule) {
        CameraSettings camera = CameraFactory.getCameraSettings();
        // Rule 0 maps to camera mode 3, rule 1 to mode 1 and rule 2 to mode 0. Any other value
        // leaves the camera setting unchanged.
        switch (zoneRule) {
            case 0:
                camera.setPreviewZoneMode(3);
                break;
            case 1:
                camera.setPreviewZoneMode(1);
                break;
            case 2:
                camera.setPreviewZoneMode(0);
                break;
        }
    }
}
