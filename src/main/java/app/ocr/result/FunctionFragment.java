package app.ocr.result;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.ocr_demo.MainActivity;

import java.util.ArrayList;

import app.camera.CameraSettings;
import app.image.YuvConverter;
import app.ocr.core.OcrPredictor;
import app.ocr.core.OcrResult;
import ocr.config.FeatureFlagStore;
import ocr.config.FeatureUtils;

/**
 * Recognition screen. Module 1 recognises preview frames one at a time until a plate is read;
 * module 3 captures one frame once the session is ready and recognises it once. Either opens the
 * result screen in place of this one.
 */
public class FunctionFragment extends Camera2Fragment {

    /** 1 视频识别, 3 拍照识别 */
    public int module = 1;
    /**
     * Must be set before onCreate, where it becomes paramSetting and receives the function flags.
     */
    public CameraSettings cameraManager = null;
    /** Set once the result screen is being opened; later frames are ignored. */
    public volatile boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paramSetting = cameraManager;
        // Both show the preview (1); video also needs preview frames (2), take picture a single
        // YUV still (16).
        cameraManager.setFlagFunc(module == 1 ? 1 | 2 : 1 | 16);
        FeatureUtils.applyZoneMode(FeatureFlagStore.getPreviewZoneMode());
    }

    @Override
    public void onSessionConfigured() {
        super.onSessionConfigured();
        // Runs on every session configuration, so a reconfigured session captures again.
        if (module == 3) {
            captureYuvImage();
        }
    }

    @Override
    public void onYUVAvailable(Image image, int rotation) {
        // Frames arriving after the result screen was chosen are dropped.
        if (module == 1 && !finished) {
            recognize(image, rotation);
        }
    }

    @Override
    public void onImageSaved(Image image, int rotation) {
        if (module == 3 && !finished) {
            recognize(image, rotation);
        }
    }

    /**
     * Runs the engine on one frame and hands the recognition to the predictor's handler. In video
     * mode a frame without a plate leaves the screen as it is.
     */
    public void recognize(Image image, int rotation) {
        // Taken before YUV conversion, so totalElapse includes conversion while apiElapse covers
        // runOcr only: 20 ms converting plus 80 ms in the engine give 80 and about 100.
        final long startTime = System.currentTimeMillis();
        final Bitmap bitmap = YuvConverter.toBitmap(image);
        final long engineStart = System.currentTimeMillis();
        ArrayList<OcrResult> results = OcrPredictor.instance.runOcr(bitmap, rotation);
        final long engineTime = System.currentTimeMillis() - engineStart;

        final ArrayList<OcrResult> plates = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // A null engine result is iterated as the empty list. Results without text are dropped and
        // the rest joined by newlines, as "A\nB".
        for (OcrResult result : results == null ? plates : results) {
            if (result.text != null) {
                plates.add(result);
                text.append(text.length() > 0 ? "\n" : "").append(result.text);
            }
        }
        OcrPredictor.OcrTask task = OcrPredictor.instance.new OcrTask();
        // The handler gets its own immutable copy, posted even when no plate was read; the
        // original goes to the result screen.
        task.image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        task.results = plates;
        OcrPredictor.instance.handler.obtainMessage(1, task).sendToTarget();
        if (module == 1 && plates.isEmpty()) {
            return;
        }
        // Volatile, so frame callbacks on other threads see it. It stays true even when the
        // activity below is gone.
        finished = true;

        final OcrResultFragment fragment = new OcrResultFragment();
        fragment.previewBitmap = bitmap;
        fragment.startTime = startTime;
        fragment.apiElapse = engineTime;
        fragment.totalElapse = System.currentTimeMillis() - startTime;
        fragment.resultType = module;
        fragment.plateResults = plates;
        fragment.resultText = text.toString();
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // The result takes this screen's place on the back stack, so leaving it returns to
                // the menu.
                activity.getSupportFragmentManager().popBackStack();
                activity.showFragment(fragment, true);
            });
        }
    }
}
