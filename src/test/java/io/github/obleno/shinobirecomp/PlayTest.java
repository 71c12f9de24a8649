/*
 * Drives LauncherActivity's PLAY flow in a landscape tablet configuration. Pressing the button
 * installs shaders, records the data root and starts the cloud gate for a result, and the activity
 * stays open until the gate answers. That answer is delivered either through the shadow or by
 * calling onActivityResult directly, and it decides whether achievement files from the newest
 * backup zip are merged into the local save. Only then does GameActivity start and the launcher
 * finish. The helpers write the local save and build the backup zip in the folder that the cloud
 * stub reads.
 */
package io.github.obleno.shinobirecomp;

import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import br.com.stationz.cloud.StationCloudGate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Play: folder choice, shaders, cloud gate, achievement merge, then the game (job 7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PlayTest {
    /**
     * The request code under which the activity takes the gate's answer; the direct
     * onActivityResult calls below rely on it.
     */
    private static final int REQ_CLOUD = 22273;
    private Context app;
    private File game, save;
    private LauncherActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without an external storage dir, getExternalFilesDir returns null and the save path
        // below could not be built.
        ShadowEnvironment.addExternalDir("emulated0");
        app = RuntimeEnvironment.getApplication();
        game = LauncherTest.gameFolder(ZipImport.target(app));
        save = new File(app.getExternalFilesDir(null), "save/stationz_conquistas.txt");
        assertTrue(save.getParentFile().mkdirs());
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A cloud backup holding the given entries, name then text. */
    private void backup(String... entries) throws Exception {
        File dir = new File(app.getFilesDir(), "stationz_cloud");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "backup.zip")))) {
            // Entries come as name, text pairs; an odd count fails at the text lookup.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Skips the gate, hands the activity a successful answer directly, then idles so that the
     * merge and the game start take place.
     */
    private void restored(Intent result) {
        activity.onActivityResult(REQ_CLOUD, Activity.RESULT_OK, result);
        idle();
    }

    private static Intent restore() {
        return new Intent().putExtra("br.com.stationz.cloud.RESTORED", true);
    }

    @Test
    public void playInstallsShadersGoesThroughTheCloudAndOpensTheGame() throws Exception {
        // The merge keeps the union of ids, each with its earlier date, in sorted order: a1 takes
        // the backup's 2023-12-24, b2 keeps the local 2024-01-01 over 2024-02-02, and c3 comes
        // only from the backup.
        write(save, "a1 2024-05-01\nb2 2024-01-01\n");
        // This entry sits under data/save, yet it is still matched by its file name.
        backup("data/save/stationz_conquistas.txt", "a1 2023-12-24\nb2 2024-02-02\nc3 2024-03-03\n");
        click(activity.getWindow().getDecorView(), "PLAY");
        Intent gate = null;
        // PLAY runs off the main thread, so this polls up to 200 times, 10 ms apart, for the gate
        // to start.
        for (int i = 0; i < 200 && gate == null; i++) {
            Thread.sleep(10);
            idle();
            gate = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the cloud gate", gate);
        assertEquals(StationCloudGate.intent(app).getAction(), gate.getAction());
        assertEquals(game.getPath(), read(new File(app.getFilesDir(), "data_root.txt")));
        assertEquals("set-2", read(new File(game, "spirv/.apk-shaders")));
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(gate, Activity.RESULT_OK, restore());
        idle();
        assertEquals("a1 2023-12-24\nb2 2024-01-01\nc3 2024-03-03\n", read(save));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gateWithoutRestoreOrCancelledStillOpensTheGame() throws Exception {
        write(save, "a1 2024-05-01\n");
        backup("stationz_conquistas.txt", "a1 2020-01-01\n");
        // A cancelled gate with no data still starts the game.
        activity.onActivityResult(REQ_CLOUD, Activity.RESULT_CANCELED, null);
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A result without the RESTORED extra merges nothing, even though the backup's a1 is
        // older.
        restored(new Intent());
        assertEquals("a1 2024-05-01\n", read(save));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mergeSkipsMalformedLinesAndReadsEveryMatchingEntry() throws Exception {
        write(save, "a1 2024-05-01\nbroken\n");
        // Malformed lines on either side are dropped: broken, the double-spaced x line and the
        // three-word line. Every entry named stationz_conquistas.txt in any folder is read,
        // other.txt is not, so a1 ends at 2024-03-01, the earliest of the three, and d4 is added.
        backup("one/stationz_conquistas.txt", "a1 2024-04-01\nx  2020-01-01\nextra words here\n",
                "two/stationz_conquistas.txt", "a1 2024-03-01\nd4 2021-01-01\n",
                "other.txt", "a1 1999-01-01\n");
        restored(restore());
        assertEquals("a1 2024-03-01\nd4 2021-01-01\n", read(save));
    }

    @Test
    public void damagedBackupLeavesTheLocalFileAlone() throws Exception {
        // Unsorted, so any rewrite would show.
        write(save, "b2 2024-05-01\na1 2024-05-01\n");
        File dir = new File(app.getFilesDir(), "stationz_cloud");
        assertTrue(dir.mkdirs());
        byte[] zip;
        try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
             ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("stationz_conquistas.txt"));
            z.write("a1 2000-01-01\n".getBytes(StandardCharsets.UTF_8));
            z.finish();
            zip = out.toByteArray();
        }
        // One corrupted compressed byte plus a cut-off archive end makes the backup unreadable,
        // and the local save must then stay byte for byte as it was.
        zip[60] ^= 0x55; // inside the compressed entry
        Files.write(new File(dir, "backup.zip").toPath(), java.util.Arrays.copyOf(zip, zip.length - 30));
        restored(restore());
        assertEquals("b2 2024-05-01\na1 2024-05-01\n", read(save));
    }
}
