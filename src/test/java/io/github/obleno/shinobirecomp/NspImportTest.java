/*
 * Runs NspImport.run on zero-filled temporary files standing for the base package, the update and
 * the keys, and records what its progress callback reports and which exceptions it throws. It also
 * checks that a mismatched main.bin under the import target is removed, that sha256 gives
 * lowercase hex or an empty string, and how installShaders unpacks the app's assets into a game
 * folder's spirv directory behind a marker file. Each test gets its own TemporaryFolder, but
 * ZipImport.target points at the application's own storage, which the tests share.
 */
package io.github.obleno.shinobirecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

/** The rules the import and the shader install rest on. */
@RunWith(RobolectricTestRunner.class)
public class NspImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Gives a Uri to a new temporary file holding the given number of zero bytes, so only the size
     * tells the files apart in the progress reports.
     */
    private Uri file(int size) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[size]);
        return Uri.fromFile(f);
    }

    @Test
    public void namesStayPairedWithTheirFilesWithoutTitleKeys() throws Exception {
        // Maps each name the callback reports to the total it gives; a TreeMap keeps the string
        // below in name order, whatever order the callback ran in.
        TreeMap<String, Long> sizes = new TreeMap<>();
        try {
            // The arguments are base, update and keys, then null title keys; the sizes 5, 7 and 3
            // differ, so a name paired with the wrong file would show, e.g. base.nsp=7.
            NspImport.run(app, file(5), file(7), file(3), null,
                    (name, done, total) -> sizes.put(name, total));
            fail("the stand-in unpacks no main.bin");
        } catch (IOException e) {
            // The run still ends with the version message, because no main.bin comes out of these
            // files.
            assertEquals(app.getString(R.string.nsp_err_version), e.getMessage());
        }
        assertEquals("{base.nsp=5, prod.keys=3, update.nsp=7}", sizes.toString());
    }

    @Test
    public void cancelCodeAndErrorCodeBecomeTheirExceptions() throws Exception {
        try {
            NspImport.run(app, file(5), file(7), file(3), null, (name, done, total) -> NspImport.cancel());
            fail();
        } catch (NspImport.CancelledException expected) {
        }
        try {
            // Reading this file fails at once.
            NspImport.run(app, Uri.fromFile(new File("/proc/self/mem")), file(7), file(3), null,
                    (name, done, total) -> { });
            fail();
        } catch (IOException e) {
            // A read failure stays a plain IOException, and its message starts with the name of
            // the file that failed.
            assertFalse(e instanceof NspImport.CancelledException);
            assertTrue(e.getMessage(), e.getMessage().startsWith("base.nsp: "));
        }
    }

    @Test
    public void wrongMainBinIsDeleted() throws Exception {
        // Here the fourth argument is a title-keys file instead of null.
        File main = new File(ZipImport.target(app), "analysis/main.bin");
        assertTrue(main.getParentFile().mkdirs());
        Files.write(main.toPath(), "other version".getBytes(StandardCharsets.UTF_8));
        try {
            NspImport.run(app, file(1), file(1), file(1), file(1), (name, done, total) -> { });
            fail();
        } catch (IOException e) {
            assertEquals(app.getString(R.string.nsp_err_version), e.getMessage());
        }
        // A main.bin that fails the version check must not be left behind for a later run.
        assertFalse(main.exists());
    }

    @Test
    public void sha256IsLowercaseHexOrEmpty() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", NspImport.sha256(f));
        // A file that cannot be read gives an empty string, not an exception.
        assertEquals("", NspImport.sha256(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void shadersAreFlattenedIntoSpirvOnlyAndMarkedLast() throws Exception {
        File dir = tmp.newFolder("game");
        File sd = new File(dir, "spirv");
        assertTrue(NspImport.shadersMissing(app, dir));
        // A folder where a shader must go stops the install before the marker.
        assertTrue(new File(sd, "a.spv").mkdirs());
        try {
            NspImport.installShaders(app.getAssets(), dir);
            fail();
        } catch (IOException expected) {
        }
        // The marker comes only after every file is written, so a failed install is never taken as
        // done.
        assertFalse(new File(sd, ".apk-shaders").exists());
        assertTrue(new File(sd, "a.spv").delete());
        NspImport.installShaders(app.getAssets(), dir);
        assertEquals("A", new String(Files.readAllBytes(new File(sd, "a.spv").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(sd, "results.tsv").isFile());
        // The escape.spv asset lands in neither the game folder nor its parent but inside spirv,
        // so entry paths end up there by file name alone.
        assertFalse(new File(dir, "escape.spv").exists() || new File(tmp.getRoot(), "escape.spv").exists());
        assertTrue("flattened into spirv", new File(sd, "escape.spv").isFile());
        assertEquals("set-2", new String(Files.readAllBytes(new File(sd, ".apk-shaders").toPath()), StandardCharsets.UTF_8));
        assertFalse(NspImport.shadersMissing(app, dir));
        // The same set is not unpacked again.
        Files.write(new File(sd, "a.spv").toPath(), new byte[] {9});
        NspImport.installShaders(app.getAssets(), dir);
        assertEquals(9, Files.readAllBytes(new File(sd, "a.spv").toPath())[0]);
    }
}
