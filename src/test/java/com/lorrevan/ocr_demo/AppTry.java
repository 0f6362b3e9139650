/*
 * Runs two walkthroughs on a Robolectric device that has a camera and an engine made ready with
 * this class's own result lines. The first goes from a plateless video frame to a plate, then
 * through the feedback upload back to the menu, then through a still capture marked as failed, and
 * ends with the service sending the record file to the loopback upload server. The second picks
 * focus and resolution values on the settings screen. Each screen is printed and drawn to a PNG
 * under target/.
 */
package com.lorrevan.ocr_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrevan.ocr_plate_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.ocr.core.RecognizedLine;
import app.ocr.result.FunctionFragment;
import app.ocr.result.OcrResultFragment;
import uploadserver.UploadServer;

/**
 * Tries behind the licence, run like the start (see README): the engine is made ready by the try,
 * with an engine result of its own (a plate), and each job is driven from the main menu while its
 * screens are printed and saved as target/try-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTry {

    /**
     * Handed to engineReady in setUp, so adding or clearing entries changes what the engine
     * returns for the next frame.
     */
    final List<RecognizedLine> lines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static state is reset before permissions, camera and engine are set up again, so nothing
        // carries over from an earlier run.
        TestSupport.resetStatics();
        TestSupport.grantManifestPermissions();
        TestSupport.addCamera();
        TestSupport.engineReady(lines);
    }

    /**
     * Prints the visible texts and draws the decor view at its laid-out size into target/<png>.
     */
    static void show(String title, MainActivity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- " + title + " ----");
        System.out.print(TestSupport.visibleTexts(root));
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void recognitionResultAndUpload() throws Exception {
        UploadServer server = new UploadServer(new File("target/upload-server"));
        server.start(8086);
        try {
            MainActivity activity = TestSupport.startApp();
            TestSupport.activated(activity);
            show("menu behind the licence", activity, "try-menu.png");
            FunctionFragment video = RecognitionTest.open(activity, R.id.btStartRecognize);
            show("start recognize: camera", activity, "try-camera.png");
            // The list is still empty, so this frame has no plate and video mode stays on the
            // camera screen.
            video.onYUVAvailable(RecognitionTest.frame(64, 32), 0);
            // The condition is never true, so this only lets queued work run before the screen is
            // printed.
            TestSupport.idleUntil(() -> false, 50);
            System.out.println("frame without a plate, screen: " + RecognitionTest.current(activity));
            // With one plate line at confidence 0.95, the next frame has a plate, so finished is
            // set and the result screen replaces the camera screen.
            lines.add(RecognitionTest.line(ResultTest.PLATE, 0.95f));
            video.onYUVAvailable(RecognitionTest.frame(64, 32), 0);
            // The result screen is only shown once its progress dialog is gone.
            TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof OcrResultFragment
                    && !((OcrResultFragment) RecognitionTest.current(activity)).progressDialog.isShowing());
            OcrResultFragment result = (OcrResultFragment) RecognitionTest.current(activity);
            show("start recognize: result", activity, "try-result.png");
            activity.findViewById(R.id.feedback).performClick();
            // Submit posts the image to the server on port 8086; the prompt that follows reports
            // the outcome, and OK returns to the menu.
            result.feedbackDialog.findViewById(R.id.fd_btSubmit).performClick();
            app.dialog.prompt.PromptDialog prompt = ResultTest.uploadPrompt();
            System.out.println("feedback prompt: " + TestSupport.visibleTexts(prompt.getWindow().getDecorView()));
            prompt.okButton.performClick();
            TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof com.lorrevan.ocr_demo.fragment.MainMenuFragment);

            ResultTest.recognized(activity);
            activity.findViewById(R.id.btOcrSuccess).performClick();
            TestSupport.idleUntil(() -> false, 50);
            // With no lines, the still has no plate, but take-picture mode still opens the result
            // screen, because only video mode returns on an empty result.
            lines.clear();
            FunctionFragment still = RecognitionTest.open(activity, R.id.btTakePicture);
            still.onImageSaved(RecognitionTest.frame(64, 32), 0);
            TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof OcrResultFragment);
            show("take picture: result", activity, "try-picture.png");
            activity.findViewById(R.id.btOcrFail).performClick();
            TestSupport.idleUntil(() -> false, 50);
            // Runs the service's task directly, so its sends are finished before the received list
            // is printed.
            activity.service.ocrTask.run();
            System.out.println("upload server received: " + server.received);
            // get() throws when no received name ends in record.txt, which ends the run with an
            // error.
            File record = new File(server.dir, server.received.stream().filter(n -> n.endsWith("record.txt")).findFirst().get());
            System.out.print(new String(Files.readAllBytes(record.toPath()), "UTF-8"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void appConfig() throws Exception {
        SettingsTest settings = new SettingsTest();
        settings.openSettings();
        show("app config", settings.activity, "try-config.png");
        settings.pick("Focus mode", "Fixed focus");
        // Fixed focus adds a Focus distance row, so the wait ends once that row has a position
        // past the first.
        TestSupport.idleUntil(() -> settings.position("Focus distance") > 0);
        settings.pick("Resolution", "640x480");
        System.out.println("after picking fixed focus and 640x480: " + SettingsTest.rows(settings.settings));
    }
}
