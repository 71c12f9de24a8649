/*
 * Drives LauncherActivity under Robolectric on a 1280 by 720 landscape screen, with helpers that
 * build game folders, save a chosen folder and feed keys, stick moves and touches. Each test
 * arranges storage before starting the activity, because home reads the folder state on start.
 * That state is no folder, the imported one under ZipImport.target, or a saved folder outside app
 * storage without all-files access. Tests then check visible texts, accessibility labels,
 * config.txt and the intents the activity starts. gameFolder is static so GameFolderTest can build
 * folders with it too.
 */
package io.github.obleno.shinobirecomp;

import static io.github.obleno.TestViews.all;
import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.dialogView;
import static io.github.obleno.TestViews.idle;
import static io.github.obleno.TestViews.labelled;
import static io.github.obleno.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.TestViews;
import io.github.obleno.ds.android.HomeItem;
import io.github.obleno.ds.android.OptionsPanel;
import io.github.obleno.ds.android.Toggle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The launcher's home, menu, options, details card, primary action and quit (jobs 1-5 and 8). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class LauncherTest {
    private Context app;
    private LauncherActivity activity;

    @Before
    public void setUp() {
        // An external storage root must exist before any launcher starts.
        ShadowEnvironment.addExternalDir("emulated0");
        app = RuntimeEnvironment.getApplication();
    }

    /** A folder holding what the game needs. */
    static File gameFolder(File dir) {
        // Creates both folders and a one-byte main.bin, which is enough for a valid folder; any
        // failure ends the test.
        assertTrue(new File(dir, "analysis").mkdirs() && new File(dir, "extract/romfs").mkdirs());
        try {
            Files.write(new File(dir, "analysis/main.bin").toPath(), new byte[] {1});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return dir;
    }

    private View start() {
        // setup runs the activity up to resumed, and idle then runs what the start posted.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        return activity.getWindow().getDecorView();
    }

    private void key(int code) {
        // A press is a down followed by an up, then idle so the menu's reaction is applied.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Menu items are found by their accessibility label and report whether they are on.
     */
    private static boolean lit(View root, String label) {
        return ((HomeItem) labelled(root, label)).isOn();
    }

    private void choose(String path) throws Exception {
        // Saves a folder choice as data_root.txt in the app's files folder, where start reads it.
        Files.write(new File(app.getFilesDir(), "data_root.txt").toPath(), path.getBytes(StandardCharsets.UTF_8));
    }

    /** A game folder outside app storage, without all-files access. */
    private File outside() throws Exception {
        // Denies all-files access to this app, then builds a valid game folder in the system temp
        // directory.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        return gameFolder(Files.createTempDirectory("outside").toFile());
    }

    @Test
    public void homeWithoutFolderOffersTheImport() throws Exception {
        View root = start();
        // The manifest locks the launcher to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        String shown = texts(root);
        // With no folder, Play is labelled as needing files and the import is offered.
        assertTrue(shown, shown.contains("No game folder") && shown.contains("Version 1.0"));
        labelled(root, "Import game");
        labelled(root, "PLAY, Game files needed");
    }

    @Test
    public void homeAutodetectsTheImportedFolderAsReady() {
        // A valid folder at the import target is found without any saved choice.
        File target = gameFolder(ZipImport.target(app));
        View root = start();
        String shown = texts(root);
        assertTrue(shown, shown.contains("Game folder ready") && shown.contains(target.getPath()));
        labelled(root, "PLAY");
    }

    @Test
    public void homeAsksForAccessToASavedFolderOutsideAppStorage() throws Exception {
        File dir = outside();
        choose(dir.getPath());
        View root = start();
        String shown = texts(root);
        assertTrue(shown, shown.contains("Storage access needed"));
        // Primary action: the system's all-files access page for this package.
        click(root, "Allow access");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void menuFollowsKeysStickHatAndTouch() {
        View root = start();
        // The menu starts on Play; UP from the first entry wraps to Quit, and two DOWNs go through
        // Play to Options.
        assertTrue(lit(root, "PLAY, Game files needed"));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue("wraps to the last entry", lit(root, "Quit"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(lit(root, "Options"));
        // A deflected stick moves once and must return to rest before it moves again; the hat then
        // moves up one.
        stick(MotionEvent.AXIS_Y, 0.9f);
        stick(MotionEvent.AXIS_Y, 0.95f);
        assertTrue("a held stick moves once", lit(root, "Files"));
        stick(MotionEvent.AXIS_Y, 0f);
        stick(MotionEvent.AXIS_HAT_Y, -1f);
        assertTrue(lit(root, "Options"));
        // On Options each confirm key opens the panel, and BACK closes it again.
        for (int code : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_CENTER}) {
            key(code);
            assertTrue(panel(root).isOpen());
            key(KeyEvent.KEYCODE_BACK);
            assertFalse(panel(root).isOpen());
        }
        // A touch both selects the item and runs it.
        click(root, "Files");
        assertTrue(lit(root, "Files"));
        assertTrue(texts(dialogView()).contains("IMPORT GAME FILES"));
    }

    private void stick(int axis, float value) {
        activity.onGenericMotionEvent(TestViews.stick(axis, value));
    }

    private static OptionsPanel panel(View root) {
        return TestViews.find(root, OptionsPanel.class);
    }

    /**
     * Reads config.txt in the import target folder.
     */
    private String config() throws Exception {
        return new String(Files.readAllBytes(new File(ZipImport.target(app), "config.txt").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void optionsChangeValuesThatPersistInConfigTxt() throws Exception {
        gameFolder(ZipImport.target(app));
        View root = start();
        click(root, "Options");
        OptionsPanel panel = panel(root);
        assertTrue(panel.isOpen());
        // Opening the panel seeded config.txt with its defaults.
        assertTrue("defaults seeded", config().contains("NX_UI_STRETCH=1\n") && config().contains("NX_NATIVE=1\n"));
        String shown = texts(panel);
        assertTrue(shown, shown.contains("IMAGE") && shown.contains("Stretch interface"));
        // Keys: into the rows, down to "Stretch interface", toggle it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(config(), config().contains("NX_UI_STRETCH=0"));
        // Stick: right on the focused row steps it back on.
        stick(MotionEvent.AXIS_X, 1f);
        assertTrue(config(), config().contains("NX_UI_STRETCH=1"));
        // Touch: the toggle itself.
        all(panel, Toggle.class).get(0).performClick();
        idle();
        assertTrue(config(), config().contains("NX_UI_STRETCH=0"));
        // Back steps out of the rows, then closes.
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(panel.isOpen());
        activity.onBackPressed();
        idle();
        assertFalse(panel.isOpen());
    }

    @Test
    public void optionsWithoutFolderSaySo() {
        View root = start();
        click(root, "Options");
        all(panel(root), Toggle.class).get(0).performClick();
        idle();
        // The message shows both on the card and in the notice, so splitting the text on it leaves
        // three parts.
        assertEquals("the card and the notice", 3,
                texts(root).split("Import the game files to create the game folder.").length);
    }

    @Test
    public void detailsCardCopiesTheFolderPath() throws Exception {
        File dir = outside();
        choose(dir.getPath());
        View root = start();
        click(root, "Details");
        View card = dialogView();
        String shown = texts(card);
        // The card shows the access status and the saved folder's path.
        assertTrue(shown, shown.contains("Game files | Storage access needed") && shown.contains(dir.getPath()));
        click(card, "Copy");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the path on the clipboard and closes the card.
        assertEquals(dir.getPath(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull("the card is closed, so the notice shows", TestViews.dialog());
        assertTrue(texts(root).contains("Path copied"));
    }

    @Test
    public void primaryActionOpensTheImportPage() {
        View root = start();
        // Without a folder the primary action is Import game.
        click(root, "Import game");
        assertTrue(texts(dialogView()).contains("IMPORT GAME FILES"));
        TestViews.dialog().dismiss();
        // A locked Play runs the primary action too.
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(texts(dialogView()).contains("IMPORT GAME FILES"));
    }

    @Test
    public void quitClosesTheApp() {
        View root = start();
        // Quit finishes the activity.
        click(root, "Quit");
        assertTrue(activity.isFinishing());
    }
}
