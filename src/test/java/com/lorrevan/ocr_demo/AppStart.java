package com.lorrevan.ocr_demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrevan.ocr_demo.fragment.MainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import uploadserver.UploadServer;

/**
 * The start: the host's part only. It grants the manifest's permissions, gives the device a camera,
 * starts the upload server of stubs/ on the loopback address, builds MainActivity (MainApplication
 * runs first), lets the main looper run, prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Granted before start, so the app asks for nothing and goes straight on to activation.
        TestSupport.grantManifestPermissions();
        TestSupport.addCamera();
        UploadServer server = new UploadServer(new File("target/upload-server"));
        // Started before the app, since the service queues a task as soon as it is bound.
        server.start(8086);
        try {
            MainActivity activity = TestSupport.startApp();
            MainMenuFragment menu = (MainMenuFragment) activity.getSupportFragmentManager()
                    .findFragmentById(com.lorrevan.ocr_plate_demo.R.id.mainRootView);
            // Printing waits for the bound service and the end of the menu's loading.
            TestSupport.idleUntil(() -> activity.service != null && !menu.isLoadingEnabled());
            View root = activity.getWindow().getDecorView();
            System.out.println("---- screen ----");
            System.out.print(TestSupport.visibleTexts(root));
            System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
            // The qualifiers give 360x640 dp at xhdpi (2x), so the decor view is 720x1280 pixels.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot target/screen.png " + root.getWidth() + "x" + root.getHeight());
        } finally {
            // Stopped in finally, so the port is freed even when the test fails.
            server.stop();
        }
    }
}
