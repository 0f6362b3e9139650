package app;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 公共工具：应用上下文、日志、屏幕尺寸、存储目录与相机信息。
 */
public class LogUtils {

    /** Set by MainApplication before any other use. */
    public static Context appContext = null;

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** Screen size in pixels of the current display metrics. */
    public static Point getScreenSize() {
        // Needs appContext set first; before MainApplication assigns it, this throws
        // NullPointerException.
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** External storage when mounted, otherwise the app's private files folder. */
    public static File getStorageDir() {
        File dir = getExternalStorageDir();
        return dir != null ? dir : appContext.getFilesDir();
    }

    /** Null when no external storage is mounted. */
    public static File getExternalStorageDir() {
        // Only MEDIA_MOUNTED passes, so storage mounted read-only also gives null and
        // getStorageDir falls back to the private files folder.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /** The first back-facing camera, else the first camera, else "0". */
    public static String getDefaultCameraId() {
        try {
            CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING can be absent; the null check keeps the unboxing comparison from
                // throwing.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
            if (ids.length > 0) {
                return ids[0];
            }
        } catch (Exception e) {
            w("LogUtils", "getDefaultCameraId: " + e);
        }
        // Also reached when the id list is empty or a camera query throws, so "0" may not name an
        // existing camera.
        return "0";
    }

    /** The camera's output sizes for the format; empty when they cannot be read. */
    public static List<Size> getOutputSizes(String cameraId, int format) {
        try {
            CameraManager manager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            // A missing configuration map throws NullPointerException below, which is caught and
            // gives the empty list.
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(format);
            if (sizes != null) {
                // Copied into an ArrayList because Arrays.asList is fixed-size and callers may add
                // or remove.
                return new ArrayList<>(Arrays.asList(sizes));
            }
        } catch (Exception e) {
            w("LogUtils", "getOutputSizes: " + e);
        }
        return new ArrayList<>();
    }
}
