/*
 * Drives the camera screens end to end under Robolectric with native graphics. setUp prepares
 * statics, permissions and a camera. open clicks a menu button and hands the preview a
 * SurfaceTexture, so the fragment's camera helper reaches a preview request. frame and plane fake
 * grey YUV_420_888 images, which the tests push straight into the fragment's callbacks. What the
 * engine reads comes from the list passed to TestSupport.engineReady, filled with line, so adding
 * lines before a frame decides the outcome. kept lists OcrUtils.workDir to count what each
 * recognition stored.
 */
package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.view.TextureView;

import androidx.fragment.app.Fragment;

import com.lorrevan.ocr_plate_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.ocr.core.OcrPredictor;
import app.ocr.core.RecognizedLine;
import app.ocr.result.FunctionFragment;
import app.ocr.result.OcrResultFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognitionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantManifestPermissions();
        TestSupport.addCamera();
    }

    /** A grey YUV_420_888 frame, as the camera's reader hands it over. */
    static Image frame(int width, int height) {
        // The crop defaults to the whole frame, for example (0,0,64,32) for a 64x32 frame.
        return frame(width, height, new Rect(0, 0, width, height));
    }

    /** The same frame, of which the camera hands on only the crop. */
    static Image frame(int width, int height, Rect crop) {
        // planes is built once, so every getPlanes call returns the same buffers.
        return new Image() {
            // The Y plane is width*height bytes with row stride width. U and V are each a quarter
            // of that, with row stride width/2: for 64x32 that is 2048, 512 and 512 bytes. Pixel
            // stride 1 means each chroma plane is planar, not interleaved.
            final Plane[] planes = {plane(width, width * height, 1), plane(width / 2, width * height / 4, 1),
                    plane(width / 2, width * height / 4, 1)};
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            // A new Rect on each call, so a caller that edits it does not change the crop that
            // later calls return.
            @Override public Rect getCropRect() { return new Rect(crop); }
            @Override public void close() { }
        };
    }

    static Image.Plane plane(int rowStride, int size, int pixelStride) {
        byte[] data = new byte[size];
        // 0x80 in all three planes gives a mid-grey frame with neutral chroma.
        java.util.Arrays.fill(data, (byte) 0x80);
        return new Image.Plane() {
            // The same ByteBuffer, with its position and limit, is returned on every getBuffer
            // call.
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /** One engine line: label indices into dictionary_all.txt, with four corner points. */
    static RecognizedLine line(String text, float confidence) {
        // OcrPredictor.instance must already be set here, or this throws NullPointerException. A
        // character missing from the labels maps to -1.
        List<String> labels = new ArrayList<>(OcrPredictor.instance.labels);
        RecognizedLine line = new RecognizedLine();
        // Iterating by code point makes a character outside the basic plane map to one label, not
        // two.
        text.codePoints().forEach(c -> line.labelIndices.add(labels.indexOf(new String(Character.toChars(c)))));
        line.confidence = confidence;
        // The corners run clockwise from the top left, giving a box from (2,2) to (30,12).
        // ResultTest reads the outline at (16,2) on its top edge.
        line.points.add(new Point(2, 2));
        line.points.add(new Point(30, 2));
        line.points.add(new Point(30, 12));
        line.points.add(new Point(2, 12));
        return line;
    }

    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainRootView);
    }

    /** Opens a function from the menu and gives its preview a surface, as the display would. */
    static FunctionFragment open(MainActivity activity, int button) throws Exception {
        TestSupport.activated(activity);
        activity.findViewById(button).performClick();
        // The click's fragment change runs on the main looper, so the wait must end before the
        // cast.
        TestSupport.idleUntil(() -> current(activity) instanceof FunctionFragment);
        FunctionFragment fragment = (FunctionFragment) current(activity);
        TextureView preview = activity.findViewById(R.id.fc2_previewView);
        // No display supplies a surface here, so the texture is set and the listener is called by
        // hand with the view's current size.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        // Returns only once a preview request exists, so every test starts from a running preview.
        TestSupport.idleUntil(() -> fragment.cameraHelper != null && fragment.cameraHelper.previewRequest != null);
        return fragment;
    }

    /** Free space above 1 GB, so the predictor's handler keeps each recognition in OcrUtils.workDir. */
    static void freeSpace() {
        // The directory is registered with 1,000,000 blocks, all free and all available.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                1_000_000, 1_000_000, 1_000_000);
    }

    static String[] kept() {
        // File.list returns null when the directory is absent or unreadable, which counts here as
        // no stored files.
        String[] names = new java.io.File(app.ocr.core.OcrUtils.workDir).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void startRecognizeReadsPreviewFramesUntilAPlate() throws Exception {
        List<RecognizedLine> lines = new ArrayList<>();
        // lines stays shared with the engine setup, so lines added later change what the next
        // frame reads.
        TestSupport.engineReady(lines);
        freeSpace();
        MainActivity activity = TestSupport.startApp();
        FunctionFragment fragment = open(activity, R.id.btStartRecognize);
        assertNotNull(fragment.cameraHelper.cameraDevice);
        assertNotNull(fragment.cameraHelper.yuvReader);

        // A frame without a plate: the screen stays, the recognition is still handed on.
        List<String> before = List.of(kept());
        fragment.onYUVAvailable(frame(64, 32), 0);
        // A frame with no plate is still expected to add three files, one of them newly named with
        // the not_detect prefix.
        TestSupport.idleUntil(() -> kept().length == before.size() + 3);
        assertTrue(current(activity) instanceof FunctionFragment);
        assertTrue(java.util.Arrays.stream(kept()).anyMatch(n -> n.startsWith("not_detect") && !before.contains(n)));

        // The "XY" line has the higher confidence but no plate, so only the plate line should
        // reach the result.
        lines.add(line("\u4EACA12345", 0.95f));
        lines.add(line("XY", 0.99f));
        fragment.onYUVAvailable(frame(64, 32), 0);
        assertTrue(TestSupport.idleUntil(() -> current(activity) instanceof OcrResultFragment));
        OcrResultFragment result = (OcrResultFragment) current(activity);
        // Start recognize gives resultType 1, while take picture gives 3.
        assertEquals(1, result.resultType);
        assertEquals(1, result.plateResults.size());
        assertEquals("\u4EACA12345", result.plateResults.get(0).text);
        // The total time covers the engine call, and neither time is negative.
        assertTrue(result.startTime > 0 && result.totalElapse >= result.apiElapse && result.apiElapse >= 0);
        // The default crop is the full frame, so the bitmap keeps the width of 64.
        assertEquals(64, result.previewBitmap.getWidth());
        assertTrue(TestSupport.idleUntil(() -> "\u4EACA12345".equals(
                ((android.widget.TextView) activity.findViewById(R.id.tvOcrResult)).getText().toString())));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The plate frame is expected to store two files more than before, five in all since the
        // snapshot.
        assertTrue(TestSupport.idleUntil(() -> kept().length == before.size() + 5));
    }

    @Test
    public void takePictureCapturesOnceAndShowsWhateverWasRead() throws Exception {
        // Empty engine output, so the still reads as nothing and the result text is "".
        TestSupport.engineReady(List.of());
        MainActivity activity = TestSupport.startApp();
        FunctionFragment fragment = open(activity, R.id.btTakePicture);
        // Once the session is ready, one still is asked for through the cached YUV request.
        assertNotNull(fragment.cameraHelper.captureYUVRequest);
        assertNotNull(fragment.cameraHelper.previewReader);
        // The crop is 48x24 of a 64x32 frame, and the result bitmap must take the crop's size.
        fragment.onImageSaved(frame(64, 32, new Rect(0, 0, 48, 24)), 0);
        assertTrue(TestSupport.idleUntil(() -> current(activity) instanceof OcrResultFragment));
        OcrResultFragment result = (OcrResultFragment) current(activity);
        assertEquals(3, result.resultType);
        assertEquals(48, result.previewBitmap.getWidth());
        assertEquals(24, result.previewBitmap.getHeight());
        assertEquals("", result.resultText);
        assertTrue(result.plateResults.isEmpty());
    }

    @Test
    public void cameraErrorsLeaveTheScreenAndBackReleasesTheCamera() throws Exception {
        TestSupport.engineReady(List.of());
        MainActivity activity = TestSupport.startApp();
        FunctionFragment fragment = open(activity, R.id.btStartRecognize);
        app.camera.Camera2Helper helper = fragment.cameraHelper;
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                activity.getSystemService(android.content.Context.CAMERA_SERVICE);
        // Robolectric's camera manager shadow reports a disconnect, after which the helper is
        // expected to clear cameraDevice.
        org.robolectric.Shadows.shadowOf(manager).triggerDisconnect();
        TestSupport.idleUntil(() -> helper.cameraDevice == null);
        assertEquals(null, helper.cameraDevice);
        // A capture with no device must neither throw nor leave the function screen.
        fragment.captureYuvImage();
        assertTrue(current(activity) instanceof FunctionFragment);

        // Back must fully release the helper: callback null, started false and background thread
        // gone.
        activity.onBackPressed();
        TestSupport.idleUntil(() -> current(activity) instanceof com.lorrevan.ocr_demo.fragment.MainMenuFragment);
        assertTrue(current(activity) instanceof com.lorrevan.ocr_demo.fragment.MainMenuFragment);
        assertEquals(null, helper.callback);
        assertEquals(false, helper.started);
        assertEquals(null, helper.backgroundThread);
    }

    @Test
    public void aNewSurfaceOrAResumeReopensTheCameraInPlaceOfTheOldOne() throws Exception {
        TestSupport.engineReady(List.of());
        MainActivity activity = TestSupport.startApp();
        FunctionFragment fragment = open(activity, R.id.btStartRecognize);
        app.camera.Camera2Helper first = fragment.cameraHelper;
        android.hardware.camera2.CameraDevice device = first.cameraDevice;
        TextureView preview = activity.findViewById(R.id.fc2_previewView);
        // The listener is called again with the existing texture at 64x32. The old helper's device
        // and thread are already null when the call returns, with no idling in between.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 64, 32);
        assertEquals(null, first.cameraDevice);
        assertEquals(null, first.backgroundThread);
        assertTrue(TestSupport.idleUntil(() -> fragment.cameraHelper.previewRequest != null));
        // The reopened camera is a new device object, not the old one.
        assertTrue(device != fragment.cameraHelper.cameraDevice);

        app.camera.Camera2Helper second = fragment.cameraHelper;
        // Pause and stop close the device at once. Start and resume must then build a different
        // helper with its own preview request.
        TestSupport.activity.pause().stop();
        assertEquals(null, second.cameraDevice);
        TestSupport.activity.start().resume();
        assertTrue(TestSupport.idleUntil(() -> fragment.cameraHelper != second
                && fragment.cameraHelper.previewRequest != null));
        assertNotNull(fragment.cameraHelper.cameraDevice);
        assertNotNull(fragment.cameraHelper.yuvReader);
    }
}
