/*
 * Persists camera options in a private SharedPreferences file, named after this class unless
 * another name is given. Getters fall back to fixed defaults when a key is absent. Each setter
 * writes one key and commits it synchronously, so the value is stored when the setter returns.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import app.LogUtils;

public class CameraSettings {

  /**
   * Public so callers such as the focus dialog can read and write keys that have no accessor here,
   * such as key_zoom writes and key_flag_func reads.
   */
  public SharedPreferences prefs;

  public CameraSettings() {
    this.prefs = LogUtils.appContext.getSharedPreferences(
        CameraSettings.class.getName(), Context.MODE_PRIVATE);
  }

  public CameraSettings(String name) {
    this.prefs = LogUtils.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public int getCameraWorkMode() {
    return this.prefs.getInt("key_camera_work_mode", 0);
  }

  public int getFlashMode() {
    // The flash mode defaults to 3 when nothing has been stored.
    return this.prefs.getInt("key_flash_mode", 3);
  }

  public float getZoom() {
    return this.prefs.getFloat("key_zoom", 0);
  }

  public String getOpenCameraId() {
    // Without a stored id, falls back to the id that LogUtils reports as the default camera.
    return this.prefs.getString("key_open_camera_id",
        LogUtils.getDefaultCameraId());
  }

  public float getPreviewSaveZoneHeight() {
    // Save-zone height and width both default to 1, the same value the focus dialog forces while
    // it is open.
    return this.prefs.getFloat("key_preview_valid_save_zone_height", 1);
  }

  public float getPreviewSaveZoneWidth() {
    return this.prefs.getFloat("key_preview_valid_save_zone_width", 1);
  }

  public String getSettingCameraId() {
    return this.prefs.getString("key_setting_camera_id",
        LogUtils.getDefaultCameraId());
  }

  public void setCameraWorkMode(int mode) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt("key_camera_work_mode", mode);
    // commit blocks until the write is done, unlike apply, so a reader right after this call sees
    // the new mode.
    editor.commit();
  }

  /**
   * No getter exists for this key; the focus dialog reads it from prefs directly, with a default
   * of 1.
   */
  public void setFlagFunc(int value) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt("key_flag_func", value);
    editor.commit();

  }

  public void setFlashMode(int mode) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt("key_flash_mode", mode);
    editor.commit();
  }

  public void setPreviewZoneMode(int mode) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putInt("key_preview_valid_zone_mode", mode);
    editor.commit();
  }

  public void setPreviewSaveZoneHeight(float height) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putFloat("key_preview_valid_save_zone_height", height);
    editor.commit();
  }

  public void setPreviewSaveZoneWidth(float width) {
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putFloat("key_preview_valid_save_zone_width", width);
    editor.commit();
  }

}
