/*
 * Callback contract for camera events: opening, session configuration and closing, image arrival
 * and saving, the chosen preview and picture sizes, and separate error paths for capture, session
 * and camera failures.
 */
package app.camera;

import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.util.Size;

public interface CameraCallback {

  void onCameraOpened(CameraDevice cameraDevice,
                      String cameraId);

  void onImageAvailable(Image image);

  void onCaptureError(Exception e);

  void onSessionConfigured();

  void onSessionClosed();

  void onSessionError(Exception e);

  void onPreviewSizeSelected(Size size);

  void onPictureSizeSelected(Size size);

  void onCameraError(Exception e);

  void onImageSaved(Image image, int channel);
}
