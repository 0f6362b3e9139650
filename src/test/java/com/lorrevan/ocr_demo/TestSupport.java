package com.lorrevan.ocr_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrevan.ocr_demo.service.OcrDemoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.function.BooleanSupplier;

/** The host's part shared by the start and the tests: permissions, a camera, waiting. */
public class TestSupport {

    /** Grants the manifest's permissions, as a user would. */
    public static void grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Both are set by startApp and hold the last app it started; resetStatics leaves them as they
     * are.
     */
    public static ServiceController<OcrDemoService> service = null;
    public static org.robolectric.android.controller.ActivityController<MainActivity> activity = null;

    /** Clears the app's static state, which outlives one test in the same sandbox. */
    public static void resetStatics() {
        ocr.config.FeatureFlagStore.prefs = null;
        RuntimeEnvironment.getApplication().onCreate();
        app.ocr.plate.camera.CameraFactory.cameraSettings = null;
        ocr.core.EngineHolder.instance = null;
        ocr.core.impl.PlateOcrEngine.instance = null;
        ocr.core.impl.PlateOcrEngine.loaded = false;
        app.ocr.core.OcrPredictor.instance = new app.ocr.core.OcrPredictor();
        ocr.core.impl.PlateOcrEngine.predictor = app.ocr.core.OcrPredictor.instance;
        app.ocr.core.OcrPredictor.loaded = false;
        app.ocr.core.OcrPredictor.initStatus = 0;
        app.ocr.db.OcrDatabase.instance = null;
    }

    /**
     * Starts the app as the system would: creates OcrDemoService for binding, builds MainActivity
     * and hands the service the start command the activity sent.
     */
    public static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(OcrDemoService.class).create();
        // The binding is registered before the activity is built, so a bind made during its setup
        // receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OcrDemoService.class),
                service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = TestSupport.activity.get();
        // Robolectric only records startService calls without running them, so the recorded intent
        // is delivered here. Without one, the service is only created.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // Delivered with flags 0 and start id 1.
            service.withIntent(started).startCommand(0, 1);
        }
        return activity;
    }

    /**
     * Puts the test behind the licence: the engine counts as loaded, with a native predictor whose
     * predict gives the test's own lines. The licence check itself stays as it is.
     */
    public static void engineReady(final java.util.List<app.ocr.core.RecognizedLine> lines) {
        app.ocr.core.OcrPredictor predictor = app.ocr.core.OcrPredictor.instance;
        predictor.nativePredictor = new com.lorrevan.ocr.OcrPredictorNative(new com.lorrevan.ocr.OcrPredictorNative.Config()) {
            @Override
            public java.util.ArrayList<app.ocr.core.RecognizedLine> predict(android.graphics.Bitmap image) {
                // Returns a copy on each call, so the caller can change the list without changing
                // the test's list.
                return new java.util.ArrayList<>(lines);
            }
        };
        predictor.loadLabels(RuntimeEnvironment.getApplication());
        // Both loaded flags are set, and resetStatics clears both.
        app.ocr.core.OcrPredictor.loaded = true;
        ocr.core.impl.PlateOcrEngine.loaded = true;
    }

    /** The menu's activation has ended: its loading view is gone. */
    public static com.lorrevan.ocr_demo.fragment.MainMenuFragment activated(MainActivity activity) throws Exception {
        // The cast throws ClassCastException if the root fragment is of another type.
        com.lorrevan.ocr_demo.fragment.MainMenuFragment menu = (com.lorrevan.ocr_demo.fragment.MainMenuFragment)
                activity.getSupportFragmentManager().findFragmentById(com.lorrevan.ocr_plate_demo.R.id.mainRootView);
        // The result is ignored, so after 10 s the menu is returned even if it is still loading.
        idleUntil(() -> !menu.isLoadingEnabled());
        return menu;
    }

    /** Gives the device one back camera with a few YUV and JPEG output sizes. */
    public static void addCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // A nonzero minimum focus distance makes camera2 treat the lens as focusable; 0 would mean
        // fixed focus.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(0x21 /* BLOB: JPEG */, new Size(1280, 720))
                .build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // The camera is registered under id "0".
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Runs the main looper until the condition holds (background work posts to it), 10 s at most. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep make 10 s, plus the time each idle takes.
        return idleUntil(condition, 500);
    }

    /** The same, for at most the given number of 20 ms rounds. */
    public static boolean idleUntil(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Tasks already posted run before each check, so a result posted from a background
            // thread is seen in the same round.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep runs only after a failed check and gives background threads time to post.
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts of the visible views under v, one a line. */
    public static String visibleTexts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE hides its whole subtree, even children marked VISIBLE.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line. Texts are collected depth-first, in child order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
