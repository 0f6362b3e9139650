/*
 * Robolectric checks of the main menu: start screen, activation outcomes, permission answers,
 * reenter and exit, back navigation, the bound service's upload queue and its release, and the
 * application's log file and preferences. Every case begins from resetStatics, because activation
 * status, the engine holder, the preferences and the database are held in static fields that would
 * otherwise leak from one case into the next. Cases that need the engine to pass activation call
 * engineReady first; the others go through the real licence check and fail it.
 */
package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrevan.authzlib.AuthzManager;
import com.lorrevan.ocr_demo.fragment.MainMenuFragment;
import com.lorrevan.ocr_demo.service.OcrDemoService;
import com.lorrevan.ocr_plate_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import app.dialog.prompt.PromptDialog;
import app.logging.AppLog;
import app.ocr.core.OcrPredictor;
import app.ocr.db.OcrDatabase;
import app.ocr.result.CameraIndicatorSpan;
import app.ocr.result.SettingsFragment;
import ocr.config.FeatureFlagStore;
import ocr.core.EngineHolder;
import ocr.core.impl.PlateOcrEngine;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() throws Exception {
        // Clears the static state that each case below reads or asserts on.
        TestSupport.resetStatics();
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appStartsOnItsMainMenu() throws Exception {
        TestSupport.grantManifestPermissions();
        MainActivity activity = TestSupport.startApp();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainRootView) instanceof MainMenuFragment);
        String texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.startsWith("Plate OCR\n"));
        assertTrue(texts, texts.contains("Exit\nVersion V1.0.1 202204191\n"));
        // A back stack of 0 means the menu is the root fragment, not one that was pushed.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void activationFailsAtTheLicenceCheck() throws Exception {
        TestSupport.grantManifestPermissions();
        MainActivity activity = TestSupport.startApp();
        MainMenuFragment menu = TestSupport.activated(activity);
        // After a failed activation funcZone1 is shown and funcZone0 is hidden, the reverse of the
        // engine-ready case below.
        assertTrue(TestSupport.idleUntil(() -> shown(activity, R.id.funcZone1)));
        assertFalse(shown(activity, R.id.funcZone0));
        assertFalse(menu.isLoadingEnabled());
        assertEquals("Failed to activate the OCR engine", ShadowToast.getTextOfLatestToast());
        assertEquals(AuthzManager.NOT_AUTHORIZED, OcrPredictor.initStatus);
        assertFalse(PlateOcrEngine.loaded);
        assertNull(EngineHolder.getInstance().engine);
        // No activation file: sdk 0 and the feature flag of its model (plate = 2) are stored.
        assertEquals(0, FeatureFlagStore.prefs.getInt("key_cur_sdk_idx", -1));
        assertEquals(2, FeatureFlagStore.getFeatureFlag());
    }

    @Test
    public void activationFileAndStoredSdkIndexChooseTheInitCall() throws Exception {
        TestSupport.grantManifestPermissions();
        // The activation file holds two key=value lines; key00 and key01 carry the detection and
        // recognition model folders.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "active.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("key00=/models/det\nkey01=/models/rec\n".getBytes());
        }
        Application app = RuntimeEnvironment.getApplication();
        // Stores the file's path and an sdk index of 3 in the app's default preferences before the
        // activity starts, so activation reads both.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("key_active_code_file", file.getPath()).putInt("key_cur_sdk_idx", 3).commit();
        MainActivity activity = TestSupport.startApp();
        TestSupport.activated(activity);
        assertTrue(TestSupport.idleUntil(() -> shown(activity, R.id.funcZone1)));
        // The stored index 3 is reset to 0, and the paths of key00 / key01 take initPredictorPaths,
        // which does not touch the licence check (initStatus stays as it was).
        assertEquals(0, FeatureFlagStore.prefs.getInt("key_cur_sdk_idx", -1));
        assertEquals(2, FeatureFlagStore.getFeatureFlag());
        // The licence check never ran, so initStatus keeps its reset value of 0, yet the
        // activation still ends with the failure toast.
        assertEquals(0, OcrPredictor.initStatus);
        assertEquals("Failed to activate the OCR engine", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void behindTheLicenceActivationShowsTheFunctions() throws Exception {
        TestSupport.grantManifestPermissions();
        // Makes activation pass with an engine that recognises nothing; only the menu is checked
        // here.
        TestSupport.engineReady(Collections.emptyList());
        MainActivity activity = TestSupport.startApp();
        TestSupport.activated(activity);
        assertTrue(TestSupport.idleUntil(() -> shown(activity, R.id.funcZone0)));
        assertFalse(shown(activity, R.id.funcZone1));
        assertSame(PlateOcrEngine.instance, EngineHolder.getInstance().engine);
        TextView start = activity.findViewById(R.id.btStartRecognize);
        // The first four characters of the start-recognise text carry exactly one
        // CameraIndicatorSpan.
        assertEquals(1, ((Spanned) start.getText()).getSpans(0, 4, CameraIndicatorSpan.class).length);
    }

    @Test
    public void refusedPermissionsCloseTheApp() throws Exception {
        // Permissions are not granted first, so the activity asks for them as it starts, and that
        // request is answered below.
        MainActivity activity = TestSupport.startApp();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        // Cancelling the prompt finishes the activity. initStatus stays 0, which shows activation
        // never ran.
        prompt.cancelButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, OcrPredictor.initStatus);
    }

    @Test
    public void grantedPermissionsStartTheActivation() throws Exception {
        MainActivity activity = TestSupport.startApp();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow package manager before the result arrives, so later permission
        // checks pass too.
        TestSupport.grantManifestPermissions();
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        TestSupport.activated(activity);
        assertTrue(TestSupport.idleUntil(() -> OcrPredictor.initStatus == AuthzManager.NOT_AUTHORIZED));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reenterActivatesAgainAndExitFinishes() throws Exception {
        TestSupport.grantManifestPermissions();
        MainActivity activity = TestSupport.startApp();
        TestSupport.activated(activity);
        // Reset so that the wait below can only succeed if reenter ran activation again, not by
        // seeing the first run's status.
        OcrPredictor.initStatus = 0;
        activity.findViewById(R.id.btReenter).performClick();
        TestSupport.activated(activity);
        assertTrue(TestSupport.idleUntil(() -> OcrPredictor.initStatus == AuthzManager.NOT_AUTHORIZED));
        activity.findViewById(R.id.btExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheTopScreenUnlessItIsLoading() throws Exception {
        TestSupport.grantManifestPermissions();
        TestSupport.engineReady(Collections.emptyList());
        MainActivity activity = TestSupport.startApp();
        TestSupport.activated(activity);
        activity.findViewById(R.id.btAppConfig).performClick();
        TestSupport.idleUntil(() -> current(activity) instanceof SettingsFragment
                && !((SettingsFragment) current(activity)).isLoadingEnabled());
        SettingsFragment settings = (SettingsFragment) current(activity);
        // While loading is shown, back leaves the settings screen in place; after dismissLoading,
        // the same back pops it.
        settings.showLoading();
        activity.onBackPressed();
        // The condition is already true, so this only gives the pop a chance to run before the
        // check.
        TestSupport.idleUntil(() -> true);
        assertSame(settings, current(activity));
        settings.dismissLoading();
        activity.onBackPressed();
        TestSupport.idleUntil(() -> true);
        assertTrue(current(activity) instanceof MainMenuFragment);

        activity.findViewById(R.id.btAppConfig).performClick();
        TestSupport.idleUntil(() -> current(activity) instanceof SettingsFragment);
        // Returns straight to the menu without a back press.
        activity.popBackStackToRoot();
        TestSupport.idleUntil(() -> true);
        assertTrue(current(activity) instanceof MainMenuFragment);
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainRootView);
    }

    @Test
    public void serviceIsBoundRunsOneUploadAtATimeAndIsReleasedOnDestroy() throws Exception {
        TestSupport.grantManifestPermissions();
        TestSupport.engineReady(Collections.emptyList());
        MainActivity activity = TestSupport.startApp();
        TestSupport.activated(activity);
        OcrDemoService service = TestSupport.service.get();
        assertSame(service, activity.service);
        // Waits until exactly one task has finished on the service executor after activation.
        assertTrue(TestSupport.idleUntil(() -> service.executor.getCompletedTaskCount() == 1));
        // While ocrTask.running is true, onStartCommand queues nothing and the count stays 1. Once
        // it is false, the next call queues one task and the count becomes 2; getTaskCount
        // includes finished tasks.
        service.ocrTask.running = true;
        service.onStartCommand(null, 0, 2);
        assertEquals(1, service.executor.getTaskCount());
        service.ocrTask.running = false;
        service.onStartCommand(null, 0, 3);
        assertEquals(2, service.executor.getTaskCount());

        // Set non-null so the null after destroy shows that destroying the activity cleared the
        // database.
        OcrDatabase.instance = new OcrDatabase();
        TestSupport.activity.pause().stop().destroy();
        assertNull(OcrDatabase.instance);
        // The activity unbinds the service when destroyed, leaving exactly one unbound connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(PlateOcrEngine.instance);
        assertFalse(PlateOcrEngine.loaded);
    }

    @Test
    public void applicationLogsToTheLogFileAndSetsThePrefsOnce() throws Exception {
        // The log line lands in logs/logcat.txt under the base folder, with its tag prefixed by
        // "ocrDemo/".
        AppLog.log("MainMenuTest", "hello log");
        File log = new File(OcrDatabase.getBaseDir() + "logs/logcat.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ocrDemo/MainMenuTest: hello log"));
        // Preferences pointing at another file are stored before onCreate runs again; assertSame
        // then shows that onCreate keeps preferences already set instead of replacing them.
        android.content.SharedPreferences prefs = FeatureFlagStore.prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("other", 0);
        RuntimeEnvironment.getApplication().onCreate();
        assertSame(prefs, FeatureFlagStore.prefs);
    }
}
