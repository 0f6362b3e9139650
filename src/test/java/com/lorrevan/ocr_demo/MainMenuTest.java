package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrevan.ocr_demo.fragment.MainMenuFragment;
import com.lorrevan.ocr_plate_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantManifestPermissions();
    }

    @Test
    public void appStartsOnItsMainMenu() throws Exception {
        MainActivity activity = TestSupport.startApp();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainRootView) instanceof MainMenuFragment);
        String texts = TestSupport.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.startsWith("Plate OCR\n"));
        assertTrue(texts, texts.contains("Exit\nVersion V1.0.1 202204191\n"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
