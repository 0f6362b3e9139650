/*
 * Runs one Camera2 device that shows a preview on a TextureView and can also feed up to four
 * ImageReader outputs, chosen by a bit mask read from preferences. start creates a background
 * HandlerThread, initCamera picks the stream sizes and creates the readers, and openCamera opens
 * the device while holding a one-permit semaphore. The device's onOpened callback builds the
 * capture session, whose repeating preview request sends results to previewCaptureCallback. That
 * callback steps through the focus, precapture and exposure states held in `state` and ends in one
 * JPEG or YUV still capture, chosen by `rotation`. stop closes the session, the device and the
 * readers, then ends the thread; bootCamera, openCamera, session creation and stop all synchronize
 * on the instance.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.lorrevan.idatalib.camera2.Camera2Fragment;

import app.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Helper {
    private static final String TAG = "Camera2Helper";
    public TextureView textureView = null;
    /**
     * Camera stream size chosen by initCamera. It sizes the YUV readers and the SurfaceTexture
     * buffer, not the on-screen view, which gets the screen-fitted size instead.
     */
    public Size previewSize = null;
    /**
     * Bit mask of CaptureType values. Each set bit enables one output: the TextureView surface or
     * one of the readers.
     */
    public int functionFlags = 0;//配置

    public Camera2Helper(CameraSettings cs, TextureView tv) {
        textureView = tv;
        // The default is CaptureType.VISIBLE (1), so with no stored value only the TextureView
        // preview is configured.
        functionFlags = cs.prefs.getInt(CameraConfigs.KEY_FLAG_FUNC, CaptureType.VISIBLE);
        // A zero mask only logs a warning here; it enables no output at all.
        if (functionFlags == 0) LogUtils.w(TAG, "not set flagfunc");
        settings = cs;
    }

    /**
     * Stays null until bootCamera runs; onSurfaceSizeChanged checks it to tell that boot has
     * already happened.
     */
    public CameraManager cameraManager = null;
    /**
     * Set in onOpened and cleared by stop, onDisconnected and onError. In the last two, null means
     * the open never completed, so the semaphore permit is still held.
     */
    public CameraDevice cameraDevice = null;
    public ImageReader yuvReader = null;
    public ImageReader rawReader = null;
    public ImageReader jpegReader = null;
    public ImageReader previewReader = null;
    public CameraCaptureSession captureSession = null;
    /**
     * Each builder is created per session in createCameraPreviewSession, and only for an enabled
     * output. previewRequestBuilder is also changed in place by runPreCaptureSequence and
     * autoFlashUnlockFocus.
     */
    public CaptureRequest.Builder previewRequestBuilder = null;
    public CaptureRequest.Builder rawRequestBuilder = null;
    public CaptureRequest.Builder jpegRequestBuilder = null;
    public CaptureRequest.Builder yuvRequestBuilder = null;
    public CameraCallback callback = null;
    /**
     * The thread and its handler exist from start until the end of stop. Reader listeners, device
     * callbacks and capture callbacks all post to backgroundHandler.
     */
    public HandlerThread backgroundThread = null;
    public Handler backgroundHandler = null;
    public boolean started = false;
    public CameraSettings settings = null;
    public CaptureRequest idleRequest = null;
    /**
     * Last repeating preview request that was built; autoFlashUnlockFocus submits it again without
     * rebuilding.
     */
    public CaptureRequest previewRequest = null;
    /** 缓存的YUV拍摄请求，首次拍摄时构建 */
    public CaptureRequest captureYUVRequest = null;
    /**
     * Read and written on the background thread by processCaptureResult, runPreCaptureSequence and
     * autoFlashUnlockFocus. A value of 0 or 4 makes processCaptureResult ignore results.
     */
    public int state = 0;// 1 等待对焦锁定，2 等待预拍摄，3 等待曝光完成，4 拍照
    /**
     * A value of 0 makes the state machine take a JPEG; any other value takes a YUV still. The
     * value is also passed along with every delivered image.
     */
    public int rotation = 0;

    /**
     * Does nothing on a repeated call while started. The background thread must exist before
     * bootCamera, because the readers bind their listeners to backgroundHandler. If the
     * TextureView has no surface yet, start only logs, but started stays true, so a later call is
     * also a no-op until stop() runs.
     */
    public void start() {
        LogUtils.w(TAG, "start");
        if (started) return;
        started = true;
        // A device left open from an earlier session means no new thread and no new readers are
        // created; only the started flag changes.
        if (cameraDevice != null) return;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        boolean needResetCamera = false;
        if (textureView.isAvailable()) {
            // bootCamera returns true when the sizes could not be read or the view must first be
            // resized. In either case the camera is not opened now, and onSurfaceSizeChanged opens
            // it later.
            needResetCamera = bootCamera();
            if (!needResetCamera) {
                openCamera();
            }
        } else {
            LogUtils.w(TAG, "TextureView is not available.");
        }
    }

    /**
     * Opens the camera that start held back while the TextureView was being resized.
     */
    public void onSurfaceSizeChanged() {
        // Opens only after boot has run (manager set), while no device is open and no open is
        // pending. A held permit means openCamera is still waiting for onOpened, onDisconnected or
        // onError.
        if (started && cameraManager != null && cameraDevice == null && cameraLock.availablePermits() > 0) {
            openCamera();
        }
    }

    public void release() {
        LogUtils.w(TAG, "release");
        // stop runs before callback is cleared, so the listener still receives onSessionClosed.
        stop();
        textureView = null;
        callback = null;
    }

    private boolean bootCamera() {
        LogUtils.w(TAG, "bootCamera");
        // The manager comes from the shared application context, so this helper holds no Activity
        // context.
        cameraManager = (CameraManager) LogUtils.appContext.getSystemService(Context.CAMERA_SERVICE);
        boolean needResetCamera = false;
        // Runs under the instance lock, so reader creation cannot interleave with stop or with
        // session creation in onOpened.
        synchronized (Camera2Helper.this) {
            needResetCamera = initCamera();
        }
        return needResetCamera;
    }

    /**
     * Returns true when opening must wait, either for a view resize or because the characteristics
     * failed. Before returning it sets previewSize and creates the readers enabled in
     * functionFlags.
     */
    private boolean initCamera() {
        LogUtils.w(TAG, "initCamera");
        int desiredWidth, desiredHeight;
        int idx = settings.prefs.getInt(CameraConfigs.KEY_YUV_RESOLUTION, -1);
        List<Size> sizeList = getSupportedSizes(ImageFormat.YUV_420_888);
        Size chosenSize;
        // getSupportedSizes returns null on any camera error, which is reported as a camera error.
        if (sizeList == null) {
            if (callback != null) callback.onCameraError(new Exception("camera characteristics cannot be read"));
            return true;
        }
        // The stored resolution index is honoured only while the open camera is the one the
        // settings were made for; otherwise the closest-aspect size is picked.
        if (idx == -1 || !settings.getOpenCameraId().equals(settings.getSettingCameraId())) {
            chosenSize = selectBestSize(sizeList);
        } else {
            // An index past the end falls back to the first size. For example, a stored 7 with 5
            // supported sizes becomes 0.
            if (idx > sizeList.size() - 1) idx = 0;
            chosenSize = sizeList.get(idx);
        }
        // previewSize keeps the camera size. The local width and height below are turned into a
        // screen-fitted view size.
        previewSize = chosenSize;
        desiredWidth = chosenSize.getWidth();
        desiredHeight = chosenSize.getHeight();
        boolean needResetCamera = false;
        // Forces landscape order (long side first). For example, 1080x1920 becomes 1920x1080.
        if (desiredWidth <= desiredHeight) {
            int tmp = desiredWidth;
            desiredWidth = desiredHeight;
            desiredHeight = tmp;
        }
        Point p = LogUtils.getScreenSize();
        // Fits the camera aspect to the screen. With 1920x1080 on a 1080x2340 screen,
        // 1920*1080/1080 = 1920 is not above 2340, so the result is 1080x1920 (full width). With
        // 1600x1200 on a 1080x1400 screen, 1440 > 1400, so width = 1200*1400/1600 = 1050 and
        // height = 1400. Integer division truncates.
        if (desiredWidth * p.x / desiredHeight > p.y) {
            desiredWidth = desiredHeight * p.y / desiredWidth;
            desiredHeight = p.y;
        } else {
            desiredHeight = desiredWidth * p.x / desiredHeight;
            desiredWidth = p.x;
        }
        // chosenSize now holds the view size for the callbacks below. It is reused afterwards for
        // the JPEG size.
        chosenSize = new Size(desiredWidth, desiredHeight);
        int displayWidth = textureView.getWidth();
        int displayHeight = textureView.getHeight();
        // The preview-size callback fires only when the TextureView already has exactly the
        // computed size. Otherwise the picture-size callback is asked to resize the view and
        // start holds off opening the camera.
        if (callback != null) {
            if (desiredWidth == displayWidth && desiredHeight == displayHeight) {
                callback.onPreviewSizeSelected(chosenSize);
            } else {
                callback.onPictureSizeSelected(chosenSize);
                needResetCamera = true;
            }
        }
        if ((functionFlags & CaptureType.YUV) > 0) {//相机帧数据
            // Each YUV reader uses the camera stream size and holds at most 2 images, so listeners
            // must close each image before more frames can arrive.
            yuvReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            yuvReader.setOnImageAvailableListener(yuvListener, backgroundHandler);
        }
        if ((functionFlags & CaptureType.RAW) > 0) {
            // The RAW reader also uses YUV_420_888 at previewSize; only its listener and its
            // request builder differ from yuvReader.
            rawReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            rawReader.setOnImageAvailableListener(rawListener, backgroundHandler);
        }
        if ((functionFlags & CaptureType.PREVIEW) > 0) {
            previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            previewReader.setOnImageAvailableListener(previewListener, backgroundHandler);
        }
        // The JPEG size follows the same index-or-best rule, but over the camera's JPEG output
        // sizes.
        idx = settings.prefs.getInt(CameraConfigs.KEY_JPG_RESOLUTION, -1);
        sizeList = getSupportedSizes(ImageFormat.JPEG);
        if (idx == -1 || !settings.getOpenCameraId().equals(settings.getSettingCameraId())) {
            chosenSize = selectBestSize(sizeList);
        } else {
            if (idx > sizeList.size() - 1) idx = 0;
            chosenSize = sizeList.get(idx);
        }
        // A JPEG size is chosen even when the JPEG flag is clear; only reader creation depends on
        // the flag.
        if ((functionFlags & CaptureType.JPEG) > 0) {//jpeg
            jpegReader = ImageReader.newInstance(chosenSize.getWidth(), chosenSize.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(jpegListener, backgroundHandler);
        }
        return needResetCamera;
    }

    /**
     * Returns short side over long side, so the ratio is at most 1 and does not depend on
     * orientation. For example, 1920x1080 gives 0.5625 and a 1080x2340 Point gives about 0.4615.
     * Any other type gives 1.
     */
    public final float computeAspectRatio(Object t1) {
        float m = 1;
        float n = 1;
        if (t1 instanceof Point) {
            Point t = (Point) t1;
            m = t.x;
            n = t.y;
        } else if (t1 instanceof Size) {
            Size t = (Size) t1;
            m = t.getWidth();
            n = t.getHeight();
        }
        return m > n ? n * 1.0f / m : m * 1.0f / n;
    }

    /**
     * Sorts sizes by how close their ratio is to the screen's, then returns the first one with a
     * side at least the screen's short side. If none qualifies, it returns the largest-area size.
     * An empty list reaches sizes[0] and throws.
     */
    public final Size selectBestSize(List<Size> sizeList) {
        // 按与屏幕横纵比的差从小到大排序
        Point p = LogUtils.getScreenSize();
        float aspectRatio = computeAspectRatio(p);
        Size[] sizes = sizeList.toArray(new Size[0]);
        // Arrays.sort on objects is stable, so sizes with equal distance keep the camera's order.
        Arrays.sort(sizes, new Comparator() {
            @Override
            public int compare(Object t1, Object t2) {
                float t1aspectRatio = Math.abs(computeAspectRatio(t1) - aspectRatio);
                float t2aspectRatio = Math.abs(computeAspectRatio(t2) - aspectRatio);
                return t1aspectRatio > t2aspectRatio ? 1 : t1aspectRatio == t2aspectRatio ? 0 : -1;           // 从小到大排序
            }
        });
        // The short screen side is the threshold. On a 1080x2340 screen a 1920x1080 entry
        // qualifies, but 960x720 does not.
        int displayWidth = p.x > p.y ? p.y : p.x;
        int fitMinMaxIdx = 0;
        int fitMinMaxValue = 0;
        Size fitPreviewSize = null;
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            if (size.getWidth() >= displayWidth || size.getHeight() >= displayWidth) {
                fitPreviewSize = size;
                break;
            }
            // Only sizes examined before the break count. When the loop finishes without a match,
            // this has seen every size, so it holds the largest area overall.
            if (size.getWidth() * size.getHeight() > fitMinMaxValue) {
                fitMinMaxValue = size.getWidth() * size.getHeight();
                fitMinMaxIdx = i;
            }
        }
        if (null == fitPreviewSize) {
            fitPreviewSize = sizes[fitMinMaxIdx];
        }
        LogUtils.w(TAG, "getBestSupportedSize size = " + fitPreviewSize.toString());
        return fitPreviewSize;
    }

    /**
     * Returns the open camera's output sizes for the format, as a fixed-size list backed by the
     * array. Any exception, including a missing map or a null size array, yields null.
     */
    public final List<Size> getSupportedSizes(int format) {
        List<Size> ret = null;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(settings.getOpenCameraId());
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = configurationMap.getOutputSizes(format);
            ret = Arrays.asList(sizes);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * These callbacks release cameraLock, which was acquired in openCamera; onDisconnected and
     * onError do so only while the open is still pending. Without that release the next
     * openCamera or stop would block.
     */
    public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            LogUtils.w(TAG, "onOpened: ");
            // The device is stored before the permit is released, so a stop that was waiting on
            // the lock finds it and closes it.
            cameraDevice = camera;
            Camera2Helper.this.cameraLock.release();
            if (callback != null)
                callback.onCameraOpened(camera, settings.getOpenCameraId());
            synchronized (Camera2Helper.this) {
                // Session creation is synchronized against stop() so the readers and cameraDevice
                // cannot be cleared halfway through. A stop() that waited for this open has
                // already closed the device.
                if (cameraDevice != null) createCameraPreviewSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            LogUtils.w(TAG, "onDisconnected: ");
            // A null device means this open never reached onOpened, so the permit taken in
            // openCamera is returned here.
            if (cameraDevice == null) Camera2Helper.this.cameraLock.release();
            camera.close();
            Camera2Helper.this.cameraDevice = null;
            if (callback != null)
                ((Camera2Fragment) callback).onCameraDisconnected();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogUtils.w(TAG, "onError: " + error);
            if (cameraDevice == null) Camera2Helper.this.cameraLock.release();
            camera.close();
            Camera2Helper.this.cameraDevice = null;
            if (callback != null)
                ((Camera2Fragment) callback).onCameraOpenedError(error);
        }
    };

    /**
     * Adds nothing to the platform listener; it only gives the four reader listeners a common
     * type.
     */
    public abstract class ImageListener implements ImageReader.OnImageAvailableListener {
    }

    /**
     * Forwards YUV frames and the current rotation to the fragment. The image is closed as soon as
     * the callback returns, so a receiver must copy any data it keeps.
     */
    public final ImageListener yuvListener = new ImageListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();         // 图像将被写入 buffer，用完后，记得释放
            if (callback != null) {
                int imgFormat = img.getFormat();
                switch (imgFormat) {
                    case ImageFormat.YUV_420_888: {
                        ((Camera2Fragment) callback).onYUVAvailable(img, rotation);
                    }
                    break;
                    default:
                        break;
                }
            }
            img.close();
        }
    };

    /**
     * Forwards every JPEG image without a format check. Like the others, it closes the image right
     * after the callback.
     */
    public final ImageListener jpegListener = new ImageListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();         // 图像将被写入 buffer，用完后，记得释放
            if (callback != null) callback.onImageSaved(img, rotation);
            img.close();
        }
    };

    /**
     * Receives previewReader frames, which come from still captures through yuvRequestBuilder. It
     * hands them to onImageSaved, the same method the JPEG listener uses.
     */
    public final ImageListener previewListener = new ImageListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();         // 图像将被写入 buffer，用完后，记得释放
            if (callback != null) {
                int imgFormat = img.getFormat();
                switch (imgFormat) {
                    case ImageFormat.YUV_420_888: {
                        callback.onImageSaved(img, rotation);
                    }
                    break;
                    default:
                        break;
                }
            }
            img.close();
        }
    };

    /**
     * Receives rawReader frames and hands YUV_420_888 images to onImageAvailable without rotation.
     */
    public final ImageListener rawListener = new ImageListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();         // 图像将被写入 buffer，用完后，记得释放
            if (callback != null) {
                int imgFormat = img.getFormat();
                switch (imgFormat) {
                    case ImageFormat.YUV_420_888: {
                        callback.onImageAvailable(img);
                    }
                    break;
                    default:
                        break;
                }
            }
            img.close();
        }
    };

    /**
     * One permit, taken by openCamera and returned by the device callback or by a refused open.
     * stop also holds it while closing, so a close and an open cannot overlap.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    /**
     * Needs cameraDevice and the readers from initCamera. It builds one request builder per
     * enabled output, then asks for a session whose surfaces match functionFlags. The result
     * arrives in sessionStateCallback.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // We configure the size of default buffer to be the size of camera preview we want
            Log.d("idataLib/Camera2Helper", "createCameraPreviewSession: recommend previewSize >>> " + previewSize.getWidth() + " x " + previewSize.getHeight());
            // The TextureView buffer takes the camera stream size, so the preview keeps the
            // stream's aspect while the view itself has the screen-fitted size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);     // This is the output Surface we need to start preview.
            // The repeating preview request exists only with VISIBLE or YUV. With just YUV it
            // targets only yuvReader. Without either, the builder is not rebuilt here.
            if ((functionFlags & (CaptureType.VISIBLE | CaptureType.YUV)) > 0) {
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if ((functionFlags & CaptureType.VISIBLE) > 0) {
                    previewRequestBuilder.addTarget(surface);      // We set up a CaptureRequest.Builder with the output Surface.
                }
                if (yuvReader != null) previewRequestBuilder.addTarget(yuvReader.getSurface());
                applyFps(previewRequestBuilder);
            }
            if (jpegReader != null) {
                jpegRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                jpegRequestBuilder.addTarget(jpegReader.getSurface());         // 配置图像的输出地
            }

            if (previewReader != null) {
                // yuvRequestBuilder targets previewReader, not yuvReader. takePictureYuv uses it
                // for single still captures.
                yuvRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                yuvRequestBuilder.addTarget(previewReader.getSurface());         // 配置图像的输出地
            }
            idleRequest = null;
            if (rawReader != null) {
                rawRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                rawRequestBuilder.addTarget(rawReader.getSurface());         // 配置图像的输出地
            }
            // API 28 and later use SessionConfiguration; older releases use the surface-list
            // overload with backgroundHandler for the session callbacks.
            if (Build.VERSION.SDK_INT >= 28) {
                List<OutputConfiguration> list = new ArrayList<>();
                // Each surface is added only when its flag is set, which matches the readers that
                // initCamera created.
                if ((CaptureType.VISIBLE & functionFlags) > 0) list.add(new OutputConfiguration(surface));
                if ((CaptureType.YUV & functionFlags) > 0)
                    list.add(new OutputConfiguration(yuvReader.getSurface()));
                if ((CaptureType.RAW & functionFlags) > 0)
                    list.add(new OutputConfiguration(rawReader.getSurface()));
                if ((CaptureType.JPEG & functionFlags) > 0)
                    list.add(new OutputConfiguration(jpegReader.getSurface()));
                if ((CaptureType.PREVIEW & functionFlags) > 0)
                    list.add(new OutputConfiguration(previewReader.getSurface()));
                SessionConfiguration sConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                        list, new DirectExecutor(), sessionStateCallback);
                // 请求创建一个带配置的 Session
                cameraDevice.createCaptureSession(sConfiguration);
            } else {
                List<Surface> list = new ArrayList<>();
                if ((CaptureType.VISIBLE & functionFlags) > 0) list.add(surface);
                if ((CaptureType.YUV & functionFlags) > 0) list.add(yuvReader.getSurface());
                if ((CaptureType.RAW & functionFlags) > 0) list.add(rawReader.getSurface());
                if ((CaptureType.JPEG & functionFlags) > 0) list.add(jpegReader.getSurface());
                if ((CaptureType.PREVIEW & functionFlags) > 0) list.add(previewReader.getSurface());
                cameraDevice.createCaptureSession(list, sessionStateCallback, backgroundHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // A refused session is reported through onSessionError; the device stays open.
            if (callback != null) callback.onSessionError(e);
        }
    }

    public final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            LogUtils.w(TAG, "CameraCaptureSession.StateCallback >>> onConfigured");
            // The device may have been closed by stop between the session request and this
            // callback; the session is then not used.
            if (cameraDevice == null) {
                LogUtils.w(TAG, "mCameraDevice is null");
                return;
            }
            captureSession = session;
            if (null == captureSession || null == previewRequestBuilder) {
                LogUtils.w(TAG, "mCameraCaptureSession or mPreviewRequestBuilder is null");
                return;
            }
            // When the session is ready, we start displaying the preview.
            try {
                // Focus and flash are applied with isPreview true, so flash mode 2 keeps the flash
                // off during preview.
                applyFocusMode(previewRequestBuilder);
                applyFlashMode(previewRequestBuilder, true);
                // Finally, we start displaying the camera preview.
                // 设置后可不断收到帧回调
                previewRequest = previewRequestBuilder.build();
                // Every preview result goes to previewCaptureCallback, which is what moves the
                // capture state machine along.
                captureSession.setRepeatingRequest(previewRequest, previewCaptureCallback, backgroundHandler);
                if (callback != null)
                    callback.onSessionConfigured();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            LogUtils.w(TAG, "CameraCaptureSession.StateCallback >>> onConfigureFailed");
            // Failure is only reported; the device stays open and no retry is made.
            if (callback != null) callback.onSessionError(new Exception("configureFailed"));
        }
    };

    /**
     * Partial and total results both go through processCaptureResult, so a state can advance on a
     * partial result before the frame completes.
     */
    public final CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processCaptureResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processCaptureResult(result);
        }

        private void processCaptureResult(CaptureResult result) {

            LogUtils.w("process", " mState = " + state);
            // States 0 and 4 do nothing. Setting 4 before each capture stops later results from
            // triggering a second picture.
            switch (state) {
                case 1: {    //锁焦点后，等待对焦完成
                    // 等待自动对焦
                    Integer af_state = result.get(CaptureResult.CONTROL_AF_STATE);
                    LogUtils.w("process", " afState 0 = " + af_state);
                    // A device that reports no AF state is taken to have fixed focus, so the
                    // picture is taken at once: JPEG for rotation 0, YUV otherwise.
                    if (null == af_state) {
                        state = 4;
                        if (0 == rotation) takePictureJpg();
                        else takePictureYuv();
                        break;
                    }
                    // Waits until AF has locked, whether focused or not; any other AF state keeps
                    // state 1 for the next result. When AE is reported but not converged,
                    // precapture runs first; otherwise the picture is taken.
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == af_state || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == af_state) {
                        Integer ae_state = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (ae_state != null && ae_state != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            runPreCaptureSequence();
                        } else {
                            state = 4;
                            if (0 == rotation) takePictureJpg();
                            else takePictureYuv();
                        }
                    }
                }
                break;
                case 2: {    //等待预拍摄开始
                    // CONTROL_AE_STATE can be null on some devices
                    Integer ae_state = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogUtils.w("process", " aeState 1 = " + ae_state);
                    // Moves to 3 once AE has entered precapture or needs flash. The FLASH_REQUIRED
                    // constant is read through CaptureRequest, but it is the same CameraMetadata
                    // value.
                    if (ae_state == null || ae_state == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            ae_state == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = 3;
                    }
                }
                break;
                case 3: {//等待自动曝光完成
                    Integer ae_state = result.get(CaptureResult.CONTROL_AE_STATE);
                    LogUtils.w("KRT", " aeState 2 = " + ae_state);
                    // Takes the picture as soon as AE has left precapture or reports nothing.
                    if (ae_state == null || ae_state != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        state = 4;
                        if (0 == rotation) takePictureJpg();
                        else takePictureYuv();
                    }
                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    /**
     * Completion callback for both takePictureJpg and takePictureYuv. Because both stop the
     * repeating preview, the preview only resumes here when flash mode is 3 in work mode 0;
     * otherwise it waits for restartPreview.
     */
    public final CameraCaptureSession.CaptureCallback jpegCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (settings.getFlashMode() == 3 && settings.getCameraWorkMode() == 0)
                autoFlashUnlockFocus();
            else if (callback != null) {
                LogUtils.w("Camera2Fragment", "onTakedPictureCompleted");
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            // A failed still capture is reported with the platform failure reason code.
            if (callback != null)
                callback.onCameraError(new Exception("error reason : " + failure.getReason()));
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    public final CameraCaptureSession.CaptureCallback yuvCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (callback != null) {
                LogUtils.w("Camera2Fragment", "onCaptureYUVCompleted");
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            // Failures here go to onCaptureError instead of onCameraError.
            if (callback != null)
                callback.onCaptureError(new Exception("error reason : " + failure.getReason()));
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    /**
     * Needs a session, the JPEG builder and the handler; if any is missing, onCameraError is
     * called instead. Flash is applied with isPreview false, so flash mode 2 turns on the torch.
     * Repeating stops before the single capture.
     */
    public final void takePictureJpg() {
        LogUtils.w(TAG, "takePictureJPG");
        if (captureSession != null && jpegRequestBuilder != null && backgroundHandler != null) {
            try {
                applyFocusMode(jpegRequestBuilder);
                applyFlashMode(jpegRequestBuilder, false);

                captureSession.stopRepeating();
                captureSession.capture(jpegRequestBuilder.build(), jpegCaptureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null)
                    callback.onCameraError(e);
            }
        } else {
            if (callback != null)
                callback.onCameraError(new Exception("mCameraCaptureSession or mTakePictureRequestBuilder is null"));
        }
    }

    /**
     * Same as takePictureJpg, but the still goes to previewReader through yuvRequestBuilder.
     * Completion is still handled by jpegCaptureCallback.
     */
    public final void takePictureYuv() {
        LogUtils.w(TAG, "takePictureYUV");
        if (captureSession != null && yuvRequestBuilder != null && backgroundHandler != null) {
            try {
                applyFocusMode(yuvRequestBuilder);
                applyFlashMode(yuvRequestBuilder, false);

                captureSession.stopRepeating();
                captureSession.capture(yuvRequestBuilder.build(), jpegCaptureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) callback.onCameraError(e);
            }
        } else {
            if (callback != null)
                callback.onCameraError(new Exception("mCameraCaptureSession or mTakePictureRequestBuilder is null"));
        }
    }

    /**
     * Manual focus applies only to the configured camera in a nonzero work mode: AF is off and
     * LENS_FOCUS_DISTANCE, measured in diopters, takes the settings value. Every other case uses
     * continuous-picture AF.
     */
    public final void applyFocusMode(CaptureRequest.Builder builder) {
        LogUtils.w(TAG, "setFocusMode");
        if (builder != null) {
            if (settings.getOpenCameraId().equals(settings.getSettingCameraId()) && settings.getCameraWorkMode() != 0) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, settings.getZoom());
            } else builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        } else {
            LogUtils.w(TAG, "builder is null");
        }
    }

    /**
     * The trigger is sent as one capture and then set back to idle, so later repeating requests
     * built from the same builder do not trigger again. state is set to 2 before capture, so the
     * first result already finds the right state.
     */
    private void runPreCaptureSequence() {
        LogUtils.w(TAG, "runPreCaptureSequence");
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            state = 2;
            // Submitted as one capture on previewCaptureCallback, so its results reach the state
            // machine while the repeating preview keeps running.
            captureSession.capture(previewRequestBuilder.build(), previewCaptureCallback, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onCameraError(e);
        }
    }

    /**
     * Maps flash modes for the configured camera: 0 torch on, 1 off, 2 torch only for stills, 3
     * auto flash through AE. Other values leave the builder unchanged. A camera other than the
     * configured one always gets auto flash.
     */
    public final void applyFlashMode(CaptureRequest.Builder builder, boolean isPreview) {
        LogUtils.w(TAG, "setFlashMode");
        if (builder != null) {
            if (settings.getOpenCameraId().equals(settings.getSettingCameraId())) {
                int flashMode = settings.getFlashMode();
                if (flashMode == 0) {
                    try {
                        // Torch errors are ignored, so the request still asks for
                        // FLASH_MODE_TORCH.
                        cameraManager.setTorchMode(settings.getOpenCameraId(), true);
                    } catch (Exception e) {

                    }
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else if (flashMode == 1) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                } else if (flashMode == 2) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, isPreview ? CaptureRequest.FLASH_MODE_OFF : CaptureRequest.FLASH_MODE_TORCH);
                } else if (flashMode == 3) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);

                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
        } else {
            LogUtils.w(TAG, "builder is null");
        }
    }

    /**
     * Applies the stored index into the camera's AE target FPS ranges, and only for the configured
     * camera. An out-of-range index is skipped: with 3 ranges, index 3 or -1 leaves the template's
     * range.
     */
    public final void applyFps(CaptureRequest.Builder builder) {
        LogUtils.w(TAG, "setFps");
        if (builder != null) {
            if (settings.getOpenCameraId().equals(settings.getSettingCameraId())) {
                int fpsindex = settings.prefs.getInt(CameraConfigs.KEY_FPS, -1);
                Range<Integer>[] fpsRanges = null;
                try {
                    // This local manager shadows the field, so the method also works before
                    // bootCamera has set cameraManager.
                    CameraManager cameraManager = (CameraManager) LogUtils.appContext.getSystemService(Context.CAMERA_SERVICE);
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(settings.getOpenCameraId());
                    fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (fpsRanges != null && fpsRanges.length > 0 && fpsindex >= 0 && fpsindex < fpsRanges.length) {
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRanges[fpsindex]);//设置帧率范围
                }
            }
        } else {
            LogUtils.w(TAG, "builder is null");
        }
    }

    public synchronized void openCamera() {
        try {
            // The wait is capped at 2.5 s. A timeout throws a RuntimeException that this catch
            // does not handle, so it reaches the caller with no permit taken.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            String cameraId = settings.getOpenCameraId();
            LogUtils.w(TAG, "openCamera " + cameraId);
            cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (CameraAccessException | InterruptedException | SecurityException e) {
            e.printStackTrace();
            // A refused request gets no device callback, so its permit is returned here.
            if (!(e instanceof InterruptedException)) cameraLock.release();
            if (callback != null)
                callback.onSessionError(e);
        }
    }

    /**
     * Reapplies focus and flash and resumes the repeating preview after a still capture. state is
     * left unchanged, so a 4 keeps results ignored. Failures are only logged.
     */
    public void restartPreview() {
        if (captureSession != null && previewRequestBuilder != null) {
            try {
                applyFocusMode(previewRequestBuilder);
                applyFlashMode(previewRequestBuilder, true);
                previewRequest = previewRequestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest, previewCaptureCallback, backgroundHandler);
            } catch (Exception e) {
                LogUtils.w(TAG, "startNewPreviewCaptureSession exception");
            }
        }
    }

    /**
     * Closes in order: session, device, then readers, so no capture targets a closed surface. The
     * background thread stops last, outside the lock, so that pending callbacks on it can finish.
     * Holding cameraLock makes the close wait for any open that is still in progress.
     */
    public void stop() {
        synchronized (this) {
            LogUtils.w(TAG, "stop");
            // A second stop, or a stop without start, returns before touching the lock or the
            // thread.
            if (!started) return;
            started = false;
            LogUtils.w(TAG, "closeCamera");
            idleRequest = null;
            try {
                // Unlike openCamera, this wait has no timeout. It blocks until a pending open has
                // called back.
                cameraLock.acquire();
                if (null != captureSession) {
                    captureSession.close();
                    captureSession = null;
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (null != yuvReader) {
                    yuvReader.close();
                    yuvReader = null;
                }
                if (null != rawReader) {
                    rawReader.close();
                    rawReader = null;
                }
                if (null != jpegReader) {
                    jpegReader.close();
                    jpegReader = null;
                }
                if (null != previewReader) {
                    previewReader.close();
                    previewReader = null;
                }
                // onSessionClosed is reported only when the close finishes without interruption.
                if (callback != null) {
                    callback.onSessionClosed();
                }
            } catch (InterruptedException e) {
                if (callback != null) {
                    callback.onSessionError(e);
                }
            } finally {
                cameraLock.release();
            }
        }
        // quitSafely lets messages already due run before the looper ends, so reader and capture
        // callbacks queued before stop still finish.
        backgroundThread.quitSafely();
        try {
            // A stop from one of the thread's own callbacks cannot wait for the thread to end.
            if (Thread.currentThread() != backgroundThread) backgroundThread.join();
            // If join is interrupted, the thread and handler fields stay set.
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one capture that cancels the AF trigger, then sets state to 0 and resumes the stored
     * previewRequest. That request was built before the cancel was set, so the repeating stream
     * does not carry the cancel.
     */
    public void autoFlashUnlockFocus() {
        LogUtils.w(TAG, "autoFlashUnlockFocus ");
        if (captureSession != null) {
            try {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                applyFocusMode(previewRequestBuilder);
                captureSession.capture(previewRequestBuilder.build(), previewCaptureCallback, backgroundHandler);
                state = 0;
                captureSession.setRepeatingRequest(previewRequest, previewCaptureCallback, backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            LogUtils.w("Camera2Fragment", "onTakedPictureCompleted");
        }
    }

    /**
     * Preference keys read through settings.prefs.
     */
    private static class CameraConfigs {

        /**
         * Index into the camera's AE target FPS ranges; applyFps ignores a value out of range.
         */
        public static final String KEY_FPS = "key_fps";//fps索引

        /**
         * Index into the YUV size list from getSupportedSizes; -1 means the best-fit size is used.
         */
        public static final String KEY_YUV_RESOLUTION = "key_yuv_resolution";//Yuv分辨率index

        public static final String KEY_JPG_RESOLUTION = "key_jpg_resolution";//Jpg分辨率index

        /**
         * 采集功能标志位，取值组合见 CaptureType
         */
        public static final String KEY_FLAG_FUNC = "key_flag_func";
    }

    /**
     * Bit values for functionFlags, each a power of two so they combine. For example, VISIBLE|JPEG
     * = 9 gives the TextureView preview plus a JPEG reader.
     */
    private static class CaptureType {

        public static final int VISIBLE = 1;

        public static final int YUV = 2;

        public static final int RAW = 4;

        public static final int JPEG = 8;

        public static final int PREVIEW = 16;
    }

}
