/*
 * Checks the result screen after a plate is read: what it shows, the image and record it writes,
 * and how right, fail, back and feedback behave, plus the automatic upload task. Each test gets a
 * fresh temporary directory and an UploadServer that stores into it. The server is started on port
 * 8086 only where an upload must succeed, and tearDown stops it after every test.
 * startBehindTheLicence primes the engine with PLATE before the app starts. recognized pushes one
 * frame through start recognize and returns once the result is fully drawn.
 */
package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrevan.ocr_demo.fragment.MainMenuFragment;
import com.lorrevan.ocr_plate_demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.dialog.prompt.PromptDialog;
import app.ocr.db.OcrDatabase;
import app.ocr.feedback.FeedbackDialog;
import app.ocr.result.FunctionFragment;
import app.ocr.result.OcrResultFragment;
import app.upload.AutoUploadTask;
import ocr.config.FeatureUtils;
import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultTest {

    static final String PLATE = "\u4EACA12345";
    /**
     * Built for every test but started only by tests that expect an upload to arrive. Its received
     * list holds the names of the files it got.
     */
    UploadServer server;
    File received;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantManifestPermissions();
        TestSupport.addCamera();
        // A new directory per test, so files left by one test's uploads cannot satisfy another
        // test's checks.
        received = Files.createTempDirectory("received").toFile();
        server = new UploadServer(received);
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that never start the server.
        server.stop();
    }

    /** Reads a plate through "start recognize" and waits for the annotated result screen. */
    static OcrResultFragment recognized(MainActivity activity) throws Exception {
        FunctionFragment function = RecognitionTest.open(activity, R.id.btStartRecognize);
        function.onYUVAvailable(RecognitionTest.frame(64, 32), 0);
        // The fragment type alone is not enough to wait on. The plate text and the closed progress
        // dialog may come later, so all three are waited for.
        TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof OcrResultFragment
                && PLATE.equals(((TextView) activity.findViewById(R.id.tvOcrResult)).getText().toString())
                && !((OcrResultFragment) RecognitionTest.current(activity)).progressDialog.isShowing());
        return (OcrResultFragment) RecognitionTest.current(activity);
    }

    static MainActivity startBehindTheLicence() throws Exception {
        List<app.ocr.core.RecognizedLine> lines = new java.util.ArrayList<>();
        TestSupport.engineReady(lines);
        // The line is added before the app starts, so the very first frame reads PLATE.
        lines.add(RecognitionTest.line(PLATE, 0.95f));
        return TestSupport.startApp();
    }

    /** The prompt the upload result brings up. */
    static PromptDialog uploadPrompt() throws Exception {
        // The prompt opens over the feedback dialog, so the newest dialog is the one checked.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog));
        return (PromptDialog) ShadowDialog.getLatestDialog();
    }

    static File savedImage(OcrResultFragment result) {
        // The image sits in the start time's record directory, named by the formatted timestamp
        // plus ".jpg".
        return new File(OcrDatabase.getRecordDir(result.startTime), FeatureUtils.formatTimestamp(result.startTime) + ".jpg");
    }

    @Test
    public void resultShowsThePlateSavesTheCleanImageAndDrawsTheOutline() throws Exception {
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        assertEquals(PLATE, result.resultText);
        ImageView preview = activity.findViewById(R.id.previewView);
        assertTrue(TestSupport.idleUntil(() -> preview.getDrawable() != null));
        int outline = activity.getColor(R.color.green);
        // (16,2) lies on the top edge of the line's box. The shown bitmap carries the green
        // outline there, while the saved JPEG holds the clean grey frame.
        assertEquals(outline, result.previewBitmap.getPixel(16, 2));
        byte[] jpeg = Files.readAllBytes(savedImage(result).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotEquals(outline, saved.getPixel(16, 2));
        String title = ((TextView) activity.findViewById(R.id.picTitle)).getText().toString();
        // The title ends with "(apiElapse,totalElapse)", for example "(12,40)", exactly when both
        // times are positive.
        assertEquals(result.apiElapse > 0 && result.totalElapse > 0, title.endsWith("(" + result.apiElapse + "," + result.totalElapse + ")"));
    }

    @Test
    public void rightWritesTheRecordLineAndReturnsToTheMenu() throws Exception {
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        // Success must write record.txt and return to the menu; the wait covers both.
        activity.findViewById(R.id.btOcrSuccess).performClick();
        File record = new File(OcrDatabase.getRecordDir(result.startTime), "record.txt");
        assertTrue(TestSupport.idleUntil(() -> record.exists()
                && RecognitionTest.current(activity) instanceof MainMenuFragment));
        String line = new String(Files.readAllBytes(record.toPath()), "UTF-8");
        // The line holds the analysis prefix, the SDK name, feature flag 2, then "right", the
        // image name and the plate, each followed by a newline.
        assertTrue(line, line.startsWith("ANALYSIS-> video start time: "));
        assertTrue(line, line.contains("sdk name: Raccoon 100-Plate; sdk feature flag: 2; "));
        assertTrue(line, line.contains("result: right; image name: " + FeatureUtils.formatTimestamp(result.startTime)
                + ".jpg\nocr content: " + PLATE + "\n"));
    }

    @Test
    public void backRemovesTheSavedImageUnlessFeedbackIsOpen() throws Exception {
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        // With feedback open, Back leaves the saved image in place. The second pass, without
        // feedback, deletes it.
        activity.findViewById(R.id.feedback).performClick();
        assertTrue(result.feedbackDialog.isShowing());
        activity.onBackPressed();
        assertTrue(savedImage(result).exists());
        TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof MainMenuFragment);

        OcrResultFragment second = recognized(activity);
        activity.onBackPressed();
        assertFalse(savedImage(second).exists());
        assertTrue(TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof MainMenuFragment));
    }

    @Test
    public void feedbackUploadsTheCorrectedTextAndReturnsToTheMenu() throws Exception {
        server.start(8086);
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        activity.findViewById(R.id.feedback).performClick();
        FeedbackDialog dialog = result.feedbackDialog;
        EditText text = dialog.findViewById(R.id.fd_result);
        assertEquals(PLATE, text.getText().toString());
        assertEquals("Enter the correct plate number", text.getHint().toString());
        assertTrue(((ImageView) dialog.findViewById(R.id.fd_image)).getDrawable() != null);
        // The last digit is changed, so the uploaded .txt can be told apart from the recognized
        // PLATE.
        text.setText("\u4EACA12346");
        dialog.findViewById(R.id.fd_btSubmit).performClick();
        PromptDialog prompt = uploadPrompt();
        assertEquals("Upload succeeded", ((TextView) prompt.findViewById(R.id.dp_message)).getText().toString());
        String name = FeatureUtils.formatTimestamp(result.startTime);
        // The image comes first, then the corrected text, both named by the formatted start time.
        assertEquals(List.of(name + ".jpg", name + ".txt"), server.received);
        assertEquals("\u4EACA12346", new String(Files.readAllBytes(new File(received, name + ".txt").toPath()), "UTF-8"));
        // OK on a success prompt closes the feedback dialog and leaves for the menu.
        prompt.okButton.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof MainMenuFragment));
    }

    @Test
    public void feedbackWithTheServerDownReportsTheFailure() throws Exception {
        // server is built but never started, so the feedback upload cannot connect.
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        activity.findViewById(R.id.feedback).performClick();
        result.feedbackDialog.findViewById(R.id.fd_btSubmit).performClick();
        PromptDialog prompt = uploadPrompt();
        assertEquals("Upload failed", ((TextView) prompt.findViewById(R.id.dp_message)).getText().toString());
        // On failure, OK closes only the prompt. The feedback dialog stays open on the result
        // screen so the user can submit again.
        prompt.okButton.performClick();
        assertFalse(result.progressDialog.isShowing());
        assertTrue(result.feedbackDialog.isShowing());
        assertTrue(RecognitionTest.current(activity) instanceof OcrResultFragment);
    }

    @Test
    public void autoUploadSendsEachRecordFileAndImageOnce() throws Exception {
        server.start(8086);
        MainActivity activity = startBehindTheLicence();
        OcrResultFragment result = recognized(activity);
        // Fail also writes record.txt, which the upload task then finds.
        activity.findViewById(R.id.btOcrFail).performClick();
        File record = new File(OcrDatabase.getRecordDir(result.startTime), "record.txt");
        assertTrue(TestSupport.idleUntil(record::exists));
        String day = OcrDatabase.getRecordDir(result.startTime).getName();
        AutoUploadTask task = activity.service.ocrTask;
        // run is called on the test thread, not through the service's executor, so its uploads are
        // finished when it returns.
        task.run();
        assertEquals(2, server.received.size());
        // Remote names keep the day directory, for example "<day>/record.txt" and
        // "<day>/<timestamp>.jpg".
        assertTrue(server.received.contains(day + "/record.txt"));
        assertTrue(server.received.contains(day + "/" + FeatureUtils.formatTimestamp(result.startTime) + ".jpg"));
        // Equal sizes show the whole record file was sent.
        assertEquals(Files.readAllBytes(record.toPath()).length, new File(received, day + "/record.txt").length());
        // A second run sends nothing more, and running is false once it returns.
        task.run();
        assertEquals(2, server.received.size());
        assertFalse(task.running);

        // Destroying the service must shut down its executor.
        TestSupport.service.destroy();
        assertTrue(activity.service.executor.isShutdown());
    }
}
