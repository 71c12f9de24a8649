/*
 * Drives the launcher's import page under Robolectric, answering each document picker with a small
 * temporary file so the import runs against real paths. The test follows one page from a partial
 * pick, through the missing-files notice and a failing import, and checks that the picks survive
 * reopening the page.
 */
package io.github.obleno.shinobirecomp;

import static io.github.obleno.TestViews.all;
import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.dialogKey;
import static io.github.obleno.TestViews.dialogView;
import static io.github.obleno.TestViews.idle;
import static io.github.obleno.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import io.github.obleno.TestViews;
import io.github.obleno.ds.android.GhostButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The NSP import page: picks, missing rows, and an import through libnximport (job 6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LauncherActivity activity;

    /** Presses the row's Choose and answers the document picker with a file of the test's own. */
    private void pick(int row, String name) throws Exception {
        // Only buttons described as Choose are kept, so row counts among the page's file rows.
        List<GhostButton> choose = all(dialogView(), GhostButton.class);
        choose.removeIf(b -> !"Choose".contentEquals(b.getContentDescription()));
        choose.get(row).performClick();
        idle();
        // The click must have started ACTION_OPEN_DOCUMENT, and its result carries a file URI to
        // three bytes.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File f = tmp.newFile(name);
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    @Test
    public void importPageNamesMissingPicksThenImportsUntilTheVersionCheck() throws Exception {
        // External storage must exist before the launcher starts.
        ShadowEnvironment.addExternalDir("emulated0");
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        click(root, "Files");
        pick(0, "game.nsp");
        assertTrue(texts(dialogView()), texts(dialogView()).contains("Base NSP | game.nsp"));
        // With only the base picked, Start import names the update and the keys still missing
        // instead of importing.
        click(dialogView(), "Start import");
        assertTrue(texts(dialogView()), texts(dialogView()).contains("STILL MISSING: UPDATE NSP, PROD.KEYS"));
        // A confirms the notice and returns to the page.
        dialogKey(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue("the page is back with the pick", texts(dialogView()).contains("Base NSP | game.nsp"));
        pick(1, "update.nsp");
        pick(2, "prod.keys");
        click(dialogView(), "Start import");
        // With all three picks the import starts, and the home screen shows it while it runs.
        assertTrue(texts(root), texts(root).contains("Importing game files"));
        String alert = "";
        // Polls up to 300 times 10 ms for the alert, running main-thread work between naps.
        for (int i = 0; i < 300 && !alert.contains("Import failed"); i++) {
            Thread.sleep(10);
            idle();
            if (TestViews.dialog() != null) alert = texts(dialogView());
        }
        // Three-byte files fail the version check and leave no game folder.
        assertTrue(alert, alert.contains("Import failed: These files are not the supported game version"));
        assertTrue(texts(root).contains("No game folder"));
        // ENTER closes the alert; reopening Files must still list all three picks.
        dialogKey(KeyEvent.KEYCODE_ENTER);
        click(root, "Files");
        String page = texts(dialogView());
        assertTrue(page, page.contains("Base NSP | game.nsp") && page.contains("Update NSP | update.nsp")
                && page.contains("prod.keys | prod.keys"));
    }
}
