package app.ocr.plate.camera;

import app.camera.CameraSettings;

/**
 * Camera settings objects. All of them read and write the same stored values.
 */
public class CameraFactory {

    /**
     * Created on the first getCameraSettings call; assigning it directly replaces the shared
     * object.
     */
    public static CameraSettings cameraSettings = null;

    /** A new settings object for one function screen. */
    public static CameraSettings create() {
        // Always a fresh object, separate from the shared one.
        return new CameraSettings();
    }

    /** The settings object shared by the settings screen and the feature helpers. */
    public static synchronized CameraSettings getCameraSettings() {
        if (cameraSettings == null) {
            cameraSettings = new CameraSettings();
        }
        return cameraSettings;
    }
}
