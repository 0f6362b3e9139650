/*
 * Exercises the app-config screen under Robolectric on a tall 360x1280dp screen. It covers the
 * rows of SettingsFragment, the ListPopup choices and the prefs they write, SDK activation
 * messages, the active-keys file browser, and the focus distance dialog with its own camera, plus
 * two dialogs on their own. openSettings starts the app, opens the screen and waits until loading
 * ends. rows flattens items to "title = summary" text, position and row find a row by title, and
 * pick clicks a row and then an option in its popup. row only finds rows that are laid out, and
 * the tall screen gives room for more of them at once.
 */
package com.lorrevan.ocr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.ocr_plate_demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.popup.ListPopup;
import app.ocr.result.SettingsFragment;
import app.ui.settings.SettingsFragment.SettingItem;
import app.ui.settings.SettingsFragment.SpinnerSettingItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class SettingsTest {

    /**
     * Both are set by openSettings; a test that starts the app without it leaves settings null.
     */
    MainActivity activity;
    SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.grantManifestPermissions();
        TestSupport.addCamera();
        // Empty engine output, since no test here reads a plate.
        TestSupport.engineReady(List.of());
    }

    /** Opens "app config" from the menu and waits for its list. */
    SettingsFragment openSettings() throws Exception {
        activity = TestSupport.startApp();
        TestSupport.activated(activity);
        activity.findViewById(R.id.btAppConfig).performClick();
        // isLoadingEnabled true means items may still change, so the rows are read only after it
        // turns false.
        TestSupport.idleUntil(() -> RecognitionTest.current(activity) instanceof SettingsFragment
                && !((SettingsFragment) RecognitionTest.current(activity)).isLoadingEnabled());
        settings = (SettingsFragment) RecognitionTest.current(activity);
        return settings;
    }

    static List<String> rows(SettingsFragment f) {
        List<String> out = new ArrayList<>();
        for (SettingItem item : f.items) {
            // Rows without a summary show the title alone, for example "Camera setting"; others
            // read like "Focus mode = Auto focus".
            out.add(item.title + (item.summary == null ? "" : " = " + item.summary));
        }
        return out;
    }

    int position(String title) {
        // Returns the first row with this title, or -1 when none matches.
        for (int i = 0; i < settings.items.size(); i++) {
            if (title.equals(settings.items.get(i).title)) {
                return i;
            }
        }
        return -1;
    }

    View row(String title) {
        RecyclerView list = settings.settingsList;
        // An off-screen row, or a position of -1, has no view holder, so itemView then throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position(title)).itemView;
    }

    /** Opens the row's list popup and picks the option with this text. */
    void pick(String title, String option) throws Exception {
        row(title).performClick();
        // The popup is taken as the latest popup window the application has shown.
        ListPopup popup = (ListPopup) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Waits until the adapter holds every entry of popup.items, so no option is missed.
        TestSupport.idleUntil(() -> popup.listView.getAdapter().getCount() == popup.items.length);
        ListView list = popup.listView;
        // An absent option clicks nothing, and the check below then fails because the popup is
        // still open.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(((ListPopup.ItemData) list.getAdapter().getItem(i)).text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertFalse(popup.isShowing());
    }

    @Test
    public void listShowsSdkCameraAndVersionSettings() throws Exception {
        openSettings();
        // Nine rows in this order; the version row's title alone spans three lines.
        assertEquals(List.of("SDK setting", "Current SDK = Raccoon 100-Plate", "Interface type = Number plate",
                "Active keys", "Camera setting", "Focus mode = Auto focus", "Resolution = Auto size", "Version info",
                "APK version: V1.0.1 202204191\nidatalib version: V1.3.202204150\nSDK version: Raccoon 100-Plate (V1.0)"),
                rows(settings));
        SpinnerSettingItem resolution = (SpinnerSettingItem) settings.items.get(position("Resolution"));
        assertEquals(List.of("Auto size", "1280x720", "640x480"), List.of(resolution.options));
        assertEquals("App config", ((android.widget.TextView) activity.findViewById(R.id.fb_title)).getText().toString());
        // The screen's root takes every touch, so nothing under it reacts.
        assertTrue(settings.getView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void popupChoicesUpdateThePrefsAndTheRows() throws Exception {
        openSettings();
        pick("Focus mode", "Fixed focus");
        // Fixed focus maps to work mode 1, and a Focus distance row then appears with summary 0.0.
        assertEquals(1, settings.cameraManager.getCameraWorkMode());
        TestSupport.idleUntil(() -> position("Focus distance") > 0 && !settings.isLoadingEnabled());
        assertTrue(rows(settings).contains("Focus distance = 0.0"));

        pick("Resolution", "640x480");
        // The stored value is the index of 640x480 among camera "0"'s YUV_420_888 output sizes,
        // not the size itself. Both pref stores must hold the same index.
        int index = app.LogUtils.getOutputSizes("0", android.graphics.ImageFormat.YUV_420_888)
                .indexOf(new android.util.Size(640, 480));
        assertEquals(index, ocr.config.FeatureFlagStore.prefs.getInt("key_resolution", -1));
        assertEquals(index, settings.cameraManager.prefs.getInt("key_yuv_resolution", -1));
        assertTrue(rows(settings).contains("Resolution = 640x480"));
    }

    void pickSdkAndExpect(String toast) throws Exception {
        ocr.config.FeatureFlagStore.setSdkIndex(1);
        pick("Current SDK", "Raccoon 100-Plate");
        // Loading turns on right after the pick and off once activation finishes; the toast then
        // reports the outcome.
        assertTrue(settings.isLoadingEnabled());
        assertTrue(TestSupport.idleUntil(() -> !settings.isLoadingEnabled()));
        assertEquals(toast, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAnSdkReactivatesWithTheActivationFile() throws Exception {
        openSettings();
        // No activation file pref is set yet.
        pickSdkAndExpect("No activation file was found");
        java.io.File file = new java.io.File(activity.getFilesDir(), "keys.txt");
        file.createNewFile();
        // commit writes the pref synchronously, before the next pick reads it.
        ocr.config.FeatureFlagStore.prefs.edit().putString("key_active_code_file", file.getPath()).commit();
        // An empty file is reported as invalid.
        pickSdkAndExpect("The activation file is invalid");
        // The file now holds a key line. Both loaded flags are cleared, so the next pick cannot
        // treat an engine as already loaded.
        java.nio.file.Files.write(file.toPath(), "other=1\n".getBytes());
        ocr.core.impl.PlateOcrEngine.loaded = false;
        app.ocr.core.OcrPredictor.loaded = false;
        pickSdkAndExpect("Failed to activate the SDK");
        // After the failed activation, initStatus holds NOT_AUTHORIZED and key_cur_sdk_idx reads
        // 1, the index set before each pick.
        assertEquals(com.lorrevan.authzlib.AuthzManager.NOT_AUTHORIZED, app.ocr.core.OcrPredictor.initStatus);
        assertEquals(1, ocr.config.FeatureFlagStore.prefs.getInt("key_cur_sdk_idx", -1));
    }

    static List<String> names(app.filebrowser.FileBrowserDialog dialog) {
        List<String> out = new ArrayList<>();
        // Names are read in adapter order, which is the order the dialog lists them in.
        for (common.files.FileEntry entry : dialog.m_adapter.files) {
            out.add(entry.name);
        }
        return out;
    }

    app.filebrowser.FileBrowserDialog openActiveKeys() throws Exception {
        row("Active keys").findViewById(R.id.fsi_btOpt).performClick();
        app.filebrowser.FileBrowserDialog dialog =
                (app.filebrowser.FileBrowserDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The root holds three listed entries, so a size of 3 means the listing is complete.
        TestSupport.idleUntil(() -> names(dialog).size() == 3);
        return dialog;
    }

    void clickEntry(app.filebrowser.FileBrowserDialog dialog, String name) {
        int i = names(dialog).indexOf(name);
        // Scrolling first gives the entry a view holder, and idling lets the layout run before the
        // click.
        dialog.m_fileList.scrollToPosition(i);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        dialog.m_fileList.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    @Test
    public void activeKeysFileBrowserListsEntersLocatesAndSelects() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File root = android.os.Environment.getExternalStorageDirectory();
        java.io.File keys = new java.io.File(root, "keys");
        keys.mkdirs();
        new java.io.File(root, "empty").mkdirs();
        new java.io.File(root, "root.txt").createNewFile();
        new java.io.File(root, "photo.jpg").createNewFile();
        // Forty files, f00.txt to f39.txt, fill more than one screen of the list.
        for (int i = 0; i < 40; i++) {
            new java.io.File(keys, String.format("f%02d.txt", i)).createNewFile();
        }
        openSettings();
        app.filebrowser.FileBrowserDialog dialog = openActiveKeys();
        // The file comes before the directories, and photo.jpg is not listed.
        assertEquals(List.of("root.txt", "empty", "keys"), names(dialog));
        assertEquals("Root", dialog.m_indicator.getText().toString());

        clickEntry(dialog, "keys");
        assertTrue(TestSupport.idleUntil(() -> names(dialog).size() == 40));
        assertEquals("/keys", dialog.m_indicator.getText().toString());
        assertEquals(View.VISIBLE, dialog.m_btBack.getVisibility());
        androidx.recyclerview.widget.LinearLayoutManager layout =
                (androidx.recyclerview.widget.LinearLayoutManager) dialog.m_fileList.getLayoutManager();
        dialog.m_fileList.scrollToPosition(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // From the top, entry 33 is not yet visible.
        assertTrue(layout.findLastVisibleItemPosition() < 33);
        // Typing "F33" must scroll f33.txt at index 33 into view, so the match ignores case.
        dialog.m_etQuickLocation.setText("F33");
        assertTrue(TestSupport.idleUntil(() -> layout.findLastVisibleItemPosition() >= 33));

        // Back returns from /keys to the root listing of three.
        dialog.m_btBack.performClick();
        assertTrue(TestSupport.idleUntil(() -> names(dialog).size() == 3));
        // Clicking a file stores its absolute path as the activation file, updates the row and
        // closes the dialog.
        clickEntry(dialog, "root.txt");
        String path = root.getAbsolutePath() + "/root.txt";
        assertEquals(path, ocr.config.FeatureFlagStore.prefs.getString("key_active_code_file", null));
        TestSupport.idleUntil(() -> true);
        assertTrue(rows(settings).contains("Active keys = " + path));
        assertFalse(dialog.isShowing());

        app.filebrowser.FileBrowserDialog again = openActiveKeys();
        // The empty directory lists nothing. Cancel closes the dialog without changing the stored
        // path.
        clickEntry(again, "empty");
        assertTrue(TestSupport.idleUntil(() -> names(again).isEmpty()));
        again.findViewById(R.id.fsd_btCancel).performClick();
        assertFalse(again.isShowing());
        assertEquals(path, ocr.config.FeatureFlagStore.prefs.getString("key_active_code_file", null));
    }

    @Test
    public void focusDistanceDialogStoresTheDistanceAndUpdatesTheRow() throws Exception {
        openSettings();
        pick("Focus mode", "Fixed focus");
        TestSupport.idleUntil(() -> position("Focus distance") > 0 && !settings.isLoadingEnabled());
        // Zoom 5 is stored before opening and the seek bar opens at 50, so progress is zoom times
        // ten; later, 30 gives 3.0.
        settings.cameraManager.prefs.edit().putFloat("key_zoom", 5f).commit();
        ocr.config.FeatureUtils.applyZoneMode(0);
        row("Focus distance").findViewById(R.id.fsi_btOpt).performClick();
        // More than two fragments in the parent manager means the dialog fragment has been added.
        TestSupport.idleUntil(() -> settings.getParentFragmentManager().getFragments().size() > 2);
        // Keeps the last FocusDistanceDialog found among the fragments.
        app.camera.dialog.FocusDistanceDialog dialog = null;
        for (androidx.fragment.app.Fragment f : settings.getParentFragmentManager().getFragments()) {
            if (f instanceof app.camera.dialog.FocusDistanceDialog) {
                dialog = (app.camera.dialog.FocusDistanceDialog) f;
            }
        }
        android.widget.SeekBar seekBar = dialog.getDialog().findViewById(R.id.dfd_seekbar);
        assertEquals(50, seekBar.getProgress());
        // The zone height reads 1 while the dialog is open and 0.15 after OK.
        assertEquals(1f, settings.cameraManager.getPreviewSaveZoneHeight(), 0f);

        // The dialog's preview gets a surface, as the display would give it, and its camera opens.
        com.lorrevan.idatalib.camera2.Camera2Fragment camera = dialog.cameraFragment;
        android.view.TextureView preview = camera.previewView;
        android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The dialog's own camera needs a surface and a preview request before the seek bar is
        // moved.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
        TestSupport.idleUntil(() -> camera.cameraHelper != null && camera.cameraHelper.previewRequest != null);
        // The zoom pref changes as soon as progress moves, before OK is pressed.
        seekBar.setProgress(30);
        assertEquals(3f, settings.cameraManager.getZoom(), 0.001f);
        // OK removes the camera fragment and the dialog and writes 3.0 into the row, while work
        // mode 1 is kept.
        dialog.getDialog().findViewById(R.id.dfd_btOk).performClick();
        TestSupport.idleUntil(() -> !camera.isAdded());
        assertTrue(rows(settings).contains("Focus distance = 3.0"));
        assertFalse(camera.isAdded());
        assertFalse(settings.getParentFragmentManager().getFragments().contains(dialog));
        assertEquals(1, settings.cameraManager.getCameraWorkMode());
        assertEquals(0.15f, settings.cameraManager.getPreviewSaveZoneHeight(), 0f);
    }

    @Test
    public void categoryAndCustomRowsShowTheirContent() throws Exception {
        openSettings();
        app.ui.settings.SettingsFragment.CategorySettingItem category = new app.ui.settings.SettingsFragment.CategorySettingItem();
        category.title = "Category";
        app.ui.settings.SettingsFragment.CustomSettingItem custom = new app.ui.settings.SettingsFragment.CustomSettingItem();
        custom.customView = new android.widget.TextView(activity);
        // Inserted at the top, so both rows are laid out and have view holders.
        settings.items.add(0, category);
        settings.items.add(1, custom);
        settings.settingsList.getAdapter().notifyDataSetChanged();
        TestSupport.idleUntil(() -> true);
        android.widget.TextView title = row("Category").findViewById(R.id.fsi_title);
        assertEquals("Category", title.getText().toString());
        // The custom row places customView directly inside its item view.
        assertEquals(settings.settingsList.findViewHolderForAdapterPosition(1).itemView, custom.customView.getParent());
    }

    @Test
    public void inputDialogShowsItsTitleTextAndLead() throws Exception {
        activity = TestSupport.startApp();
        // The arguments are title, hint, then initial text, as the checks below show.
        app.dialog.input.InputDialog dialog = new app.dialog.input.InputDialog(activity, "Name", "Type a name", "plate");
        assertEquals("Name", ((android.widget.TextView) dialog.findViewById(R.id.di_titleBar)).getText().toString());
        assertEquals("plate", dialog.inputView.getText().toString());
        assertEquals("Type a name", dialog.inputView.getHint().toString());
    }

    @Test
    public void focusDistanceDialogComesBackWhenTheActivityIsRecreated() throws Exception {
        openSettings();
        pick("Focus mode", "Fixed focus");
        TestSupport.idleUntil(() -> position("Focus distance") > 0 && !settings.isLoadingEnabled());
        row("Focus distance").findViewById(R.id.fsi_btOpt).performClick();
        TestSupport.idleUntil(() -> settings.getParentFragmentManager().getFragments().size() > 2);
        // recreate rebuilds the activity, and the restored FocusDistanceDialog must be showing
        // again.
        TestSupport.activity.recreate();
        TestSupport.idleUntil(() -> true);
        boolean shown = false;
        for (androidx.fragment.app.Fragment f : TestSupport.activity.get().getSupportFragmentManager().getFragments()) {
            // Any restored FocusDistanceDialog whose dialog is showing counts.
            shown |= f instanceof app.camera.dialog.FocusDistanceDialog && ((app.camera.dialog.FocusDistanceDialog) f).getDialog().isShowing();
        }
        assertTrue(shown);
    }
}
