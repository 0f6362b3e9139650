/*
 * Fragment that shows a Camera2 preview in a TextureView, with an optional MaskView overlay,
 * inside a FrameLayout root. Camera opening starts when the preview surface becomes available: it
 * either opens at once or waits for the permission result, and openCamera then creates a
 * Camera2Helper that reports back through the CameraCallback methods. When the helper picks a
 * picture size, the preview and mask are resized to it on the UI thread and centered if they
 * exceed the root. The mask is shown only when the opened camera matches the configured one and
 * the safe-zone ratios are not both 1. Lifecycle calls stop, release and reopen the same helper
 * reference, and captureYuvImage and startPreview issue requests through the helper's session
 * fields.
 */
package com.lorrevan.idatalib.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.LogUtils;
import app.camera.Camera2Helper;
import app.camera.CameraCallback;
import app.camera.CameraSettings;
import app.ui.settings.BaseFragment;

import com.lorrevan.idatalib.widget.MaskView;
import com.lorrevan.ocr_plate_demo.R;

public class Camera2Fragment extends BaseFragment implements TextureView.SurfaceTextureListener, CameraCallback {

    /** Camera 需要用到的权限 */
    public final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /** 预览控件 */
    public TextureView previewView = null;

    /** 遮罩视图 */
    public MaskView maskView = null;

    /** 相机助手组件 */
    public Camera2Helper cameraHelper = null;

    /**
     * Container whose size decides whether the resized preview must be centered; any view from
     * createContentView2 is added to it.
     */
    public FrameLayout cameraRoot = null;

    /**
     * Stays null until openCamera creates defaults or another caller assigns it. updateMaskView
     * does nothing while it is null.
     */
    public CameraSettings paramSetting = null;
    /**
     * 获取内容二
     */
    public View createContentView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null here means createContentView adds no extra view; an override can return a
        // view to be layered into cameraRoot.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public final View createContentView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // The title-bar zone is looked up in the parent container, not in this fragment's layout,
        // and is hidden only if it exists there.
        if (container != null)
        {
            View titleBarZone = container.findViewById(R.id.fb_titleBarZone);
            if (titleBarZone != null) {
                titleBarZone.setVisibility(View.GONE);
            }
        }

        View view = inflater.inflate(R.layout.fragment_camera2, container, false);

        previewView = view.findViewById(R.id.fc2_previewView);
        // Registering the listener is what eventually opens the camera, through
        // onSurfaceTextureAvailable.
        previewView.setSurfaceTextureListener(this);

        maskView = view.findViewById(R.id.fc2_maskView);
        cameraRoot = view.findViewById(R.id.fc2_cameraRoot);

        // Called after cameraRoot is found, because the returned view is added to it.
        View contentView2 = createContentView2(inflater, container, savedInstanceState);
        if (contentView2 != null) {
            cameraRoot.addView(contentView2);
        }

        return view;
    }

    @Override
    public void onStop()
    {
        // release() keeps the cameraHelper reference, so onResume still sees a helper and reopens
        // the camera.
        super.onStop();

        if (cameraHelper != null) {
            cameraHelper.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause stopped the helper and onStop released it, so a new one opens the camera again.
        if (cameraHelper != null) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stops the helper; releasing waits for onStop.
        if (cameraHelper != null) {
            cameraHelper.stop();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, boolean isAllGranted) {
        super.onPermissionResult(requestCode, isAllGranted);

        // If any permission is denied, the camera stays closed.
        if (isAllGranted) {
            openCamera();
        }
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId) {
        LogUtils.w("Camera2Fragment", "onCameraOpened cameraId = " + cameraId);

    }

    @Override
    public void onImageAvailable(Image image) {
        LogUtils.w("Camera2Fragment", "onCaptureYUV");
    }

    /** 预览帧(YUV)回调 */
    public void onYUVAvailable(Image image, int rotation) {
        LogUtils.w("Camera2Fragment", "onYUVAvailable");
    }

    @Override
    public void onCaptureError(Exception exception) {
        LogUtils.w("Camera2Fragment", "onCaptureYUVError");
        exception.printStackTrace();
    }

    @Override
    public void onSessionConfigured() {
        LogUtils.w("Camera2Fragment", "onCameraSessionReady");
    }

    @Override
    public void onSessionClosed() {
        LogUtils.w("Camera2Fragment", "onCameraClosed");
    }

    public void onCameraDisconnected() {
        LogUtils.w("Camera2Fragment", "onCameraDisconnected");
    }

    public void onCameraOpenedError(int error) {
        LogUtils.w("Camera2Fragment", "onCameraOpenedError error = " + error);
    }

    @Override
    public void onCameraError(Exception exception) {
        LogUtils.w("Camera2Fragment", "onCameraError");
        exception.printStackTrace();

        // Unlike onStop, this also clears the reference, so onResume will not reopen; a later
        // surface or permission callback must call openCamera.
        if (cameraHelper != null) {
            cameraHelper.release();
        }
        cameraHelper = null;
    }

    @Override
    public void onPreviewSizeSelected(Size size) {
        LogUtils.w("Camera2Fragment", "onTextureViewNotChanged size = " + size.toString());
        // Refreshes the mask once the preview size is known; the view sizes are adjusted
        // separately in onPictureSizeSelected.
        updateMaskView();
    }

    /**
     * 更新遮罩视图
     */
    public final void updateMaskView() {
        if ((maskView == null) || (paramSetting == null)) {
            return;
        }

        // Comparing the configured camera id with the opened one hides the mask, for example after
        // the helper falls back to a different camera.
        if (!paramSetting.getSettingCameraId().equals(paramSetting.getOpenCameraId())) {
            // The opened camera is not the configured one
            maskView.setVisibility(View.GONE);
            return;
        }

        float xRatio = paramSetting.getPreviewSaveZoneWidth();
        float yRatio = paramSetting.getPreviewSaveZoneHeight();

        // Ratios are fractions of the preview: 0.8 and 0.5 show an inner rectangle 80% wide and
        // 50% high, while 1 and 1 cover everything, so no mask is needed.
        if ((xRatio == 1) && (yRatio == 1)) {
            // Disable draw mask when general situation.
            maskView.setVisibility(View.GONE);
            return;
        }

        Resources resources = this.getResources();
        if (maskView != null && resources != null && paramSetting != null) {
            maskView.setInnerRectWidthRatio(paramSetting.getPreviewSaveZoneWidth());
            maskView.setInnerRectHeightRatio(paramSetting.getPreviewSaveZoneHeight());
            // Defaults replace only values still at 0, so colors or sizes set earlier on the
            // MaskView are kept.
            if (maskView.getMaskColor() == 0) {
                maskView.setMaskColor(resources.getColor(R.color.idatalib_mask_color, null));
            }
            if (maskView.getInnerRectColor() == 0) {
                maskView.setInnerRectColor(resources.getColor(R.color.idatalib_white, null));
            }
            if (maskView.getInnerRectStrokeWidth() == 0) {
                maskView.setInnerRectStrokeWidth(resources.getDimensionPixelSize(R.dimen.DP_2));
            }
            if (maskView.getInnerRectRoundCornerRadius() == 0) {
                maskView.setInnerRectRoundCornerRadius(resources.getDimensionPixelOffset(R.dimen.DP_20));
            }
        }
        maskView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPictureSizeSelected(final Size size) {
        LogUtils.w("Camera2Fragment", "onAdjustTextureView size = " + size.toString());

        // A null activity means the fragment is detached, so the resize is skipped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The callback may arrive off the UI thread, and view layout params must be changed on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int width = size.getWidth();
                int height = size.getHeight();

                // Reads the root's current size before any change, for the fit check further down.
                int viewHeight = cameraRoot.getHeight();
                int viewWidth = cameraRoot.getWidth();

                // Runs first so the mask's visibility is settled before deciding whether to size
                // it.
                updateMaskView();

                // 重置所有控件的 layoutParams
                ViewGroup.LayoutParams adjParams = previewView.getLayoutParams();
                if (null == adjParams) {
                    // Width and height are the picture size in pixels, for example 1440 by 1080,
                    // applied directly to the view.
                    adjParams = new ViewGroup.LayoutParams(width, height);
                } else {
                    adjParams.width = width;
                    adjParams.height = height;
                }
                previewView.setLayoutParams(adjParams);

                if (maskView.getVisibility() == View.VISIBLE) {
                    adjParams = maskView.getLayoutParams();
                    if (null == adjParams) {
                        adjParams = new ViewGroup.LayoutParams(width, height);
                    } else {
                        adjParams.width = width;
                        adjParams.height = height;
                    }
                    maskView.setLayoutParams(adjParams);
                }

                // 居中显示 TextureView
                if ((height <= viewHeight) && (width <= viewWidth)) {
                    // When both dimensions fit, the views keep their current gravity; with a 1080
                    // by 1920 root, a 1440 by 1080 size exceeds the width and falls through to
                    // centering.
                    return;
                }

                // The cast relies on the views sitting in a FrameLayout, which gives them
                // FrameLayout.LayoutParams.
                FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
                viewLayoutParams.gravity = Gravity.CENTER;
                previewView.setLayoutParams(viewLayoutParams);

                if (maskView.getVisibility() == View.VISIBLE) {
                    FrameLayout.LayoutParams maskViewLayoutParams = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                    maskViewLayoutParams.gravity = Gravity.CENTER;
                    maskView.setLayoutParams(maskViewLayoutParams);
                }
            }
        });
    }

    @Override
    public void onSessionError(Exception exception) {
        LogUtils.w("Camera2Fragment", "onTakedPictureError");
        exception.printStackTrace();
    }

    @Override
    public void onImageSaved(Image image, int requestId) {
        LogUtils.w("Camera2Fragment", "onTakedPicture");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // When requestPermissions returns true, the camera opens now; otherwise it opens from
        // onPermissionResult after a full grant.
        if (requestPermissions(CAMERA_PERMISSIONS)) {
            openCamera();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true tells TextureView to release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (cameraHelper != null) {
            // Lets the helper react to the new surface size; before openCamera there is no helper
            // and the change is ignored.
            cameraHelper.onSurfaceSizeChanged();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public final void openCamera()
    {
        // Falls back to default settings so the helper and updateMaskView always have a settings
        // object after this call.
        if (paramSetting == null) {
            LogUtils.w("Camera2Fragment", "param setting was not found and create default param setting");
            paramSetting = new CameraSettings();
        }

        // Releasing the previous helper first ensures only one helper holds the camera at a time.
        if (cameraHelper != null) {
            cameraHelper.release();
        }
        cameraHelper = new Camera2Helper(paramSetting, previewView);
        // The callback is set before start() so that every event from this helper reaches the
        // fragment.
        cameraHelper.callback = this;
        cameraHelper.start();
    }

    public void captureYuvImage(){

        Camera2Helper helper = this.cameraHelper;
        if (helper != null) {
            // Holds the helper's monitor so the cached request and the session are read and built
            // as one step.
            synchronized (helper) {
                LogUtils.w("Camera2Helper", "captureYUVImage");
                CaptureRequest.Builder requestBuilder;
                if (helper.captureSession != null && (requestBuilder = helper.yuvRequestBuilder) != null
                        && helper.backgroundHandler != null) {
                    try {
                        // Build the YUV capture request once and reuse it
                        if (helper.captureYUVRequest == null) {
                            // Focus and flash are applied only when the request is first built;
                            // later calls reuse helper.captureYUVRequest until it is set back to
                            // null.
                            helper.applyFocusMode(requestBuilder);
                            helper.applyFlashMode(helper.yuvRequestBuilder, false);
                            helper.captureYUVRequest = helper.yuvRequestBuilder.build();
                        }
                        // The result goes to the helper's yuvCaptureCallback on its background
                        // handler, not to this thread.
                        helper.captureSession.capture(helper.captureYUVRequest, helper.yuvCaptureCallback, helper.backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        CameraCallback callback = helper.callback;
                        if (callback != null) {
                            callback.onCaptureError(e);
                        }
                    }
                } else {
                    // A missing session, builder or handler is reported as a capture error instead
                    // of being silently ignored.
                    CameraCallback callback = helper.callback;
                    if (callback != null) {
                        callback.onCaptureError(new Exception("mCameraCaptureSession or mCaptureYUVRequestBuilder is null"));
                    }
                }
            }
        }
    }

    public void startPreview()
    {

        Camera2Helper helper = this.cameraHelper;
        if (helper != null) {
            CameraCaptureSession session = helper.captureSession;
            if (session != null && helper.previewRequestBuilder != null) {
                try {
                    CaptureRequest previewRequest = helper.previewRequest;
                    // Does nothing until the helper has built previewRequest. Failures are passed
                    // to onSessionError, which logs them here.
                    if (previewRequest != null) {
                        session.setRepeatingRequest(previewRequest, helper.previewCaptureCallback, helper.backgroundHandler);
                    }
                } catch (Exception e) {
                    LogUtils.w("Camera2Helper", "startPreviewCaptureSession exception");
                    if (helper.callback != null) {
                        helper.callback.onSessionError(e);
                    }
                }
            }
        }
    }
}
