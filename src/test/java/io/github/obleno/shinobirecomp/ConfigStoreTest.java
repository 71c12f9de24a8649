/*
 * Tests ConfigStore against a real config.txt in a temporary folder. Where a case needs starting
 * text, the test writes the file by hand, and it reads the file back as UTF-8 to check exactly
 * what the store wrote. Each test points the store at the folder with setFolder, which seeds the
 * file, before calling get and set.
 */
package io.github.obleno.shinobirecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules of config.txt: seeding, reading by type, writing and clearing. */
public class ConfigStoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ConfigStore store = new ConfigStore();

    private File config() { return new File(tmp.getRoot(), "config.txt"); }

    private String text() throws Exception {
        return new String(Files.readAllBytes(config().toPath()), StandardCharsets.UTF_8);
    }

    private void write(String s) throws Exception {
        Files.write(config().toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void withoutFolderReadsDefaultsAndWritesNothing() {
        // With no folder, set is dropped and get answers from defaults, so no file appears.
        store.setFolder(null);
        store.set("fxaa", "1");
        assertEquals("auto", store.get("display_res"));
        assertEquals("0", store.get("fxaa"));
        assertEquals("1", store.get("pipeline_cache"));
        assertEquals("unknown keys read 0", "0", store.get("nope"));
        assertFalse(config().exists());
    }

    @Test
    public void seedingKeepsLinesAppendsMissingDefaultsAndRestoresNative() throws Exception {
        // NX_NATIVE=0 is removed and NX_NATIVE=1 appended last, the other hand-written lines stay
        // in place, and every missing default is added in a fixed order.
        write("NX_DISPLAY_RES=off\nNX_NATIVE=0\n# mine\n");
        store.setFolder(tmp.getRoot().getPath());
        String t = text();
        assertEquals("NX_DISPLAY_RES=off\n# mine\nNX_UI_STRETCH=1\nNX_HANDHELD=1\nrender_height=540\nfxaa=0\nfsr=0\n"
                + "NX_FRAMESKIP=0\nNX_PIPELINED=2\nNX_AFFINITY=3\nNX_GPU_TURBO=0\nNX_TOUCH_OVERLAY=1\n"
                + "NX_SHOW_FPS=0\nNX_NATIVE=1\n", t);
        // Seeding again finds nothing missing.
        store.setFolder(tmp.getRoot().getPath());
        assertEquals("a complete file is left alone", t, text());
    }

    @Test
    public void readsByTypeAndExactName() throws Exception {
        // fxaa_extra must not match fxaa, and fxaa=yes still reads 0; some keys live under an
        // upper-case NX_ name, as pipeline_cache and fps_cap do.
        write("fxaa_extra=1\nfxaa=yes\n  fsr=1  \nNX_PIPELINE_CACHE=0\nNX_FPS_CAP=45\n");
        store.setFolder(tmp.getRoot().getPath());
        assertEquals("a bool is 1 only for 1", "0", store.get("fxaa"));
        assertEquals("lines are trimmed", "1", store.get("fsr"));
        assertEquals("0", store.get("pipeline_cache"));
        assertEquals("45", store.get("fps_cap"));
        assertEquals("a missing choice without default", "", store.get("mem_limit"));
    }

    @Test
    public void writesReplaceTheLineAndEmptyValuesDropIt() throws Exception {
        store.setFolder(tmp.getRoot().getPath());
        // A write replaces the existing line, so NX_FPS_CAP appears exactly once at the end.
        store.set("fps_cap", "30");
        store.set("render_height", "720");
        assertEquals("30", store.get("fps_cap"));
        assertEquals("720", store.get("render_height"));
        // An empty value removes the line, so the default 540 reads through.
        store.set("render_height", "");
        assertEquals("a cleared choice reads its default", "540", store.get("render_height"));
        store.set("pipeline_cache", "0");
        assertEquals("0", store.get("pipeline_cache"));
        store.set("pipeline_cache", "1");
        assertFalse("on is stored as no line", text().contains("NX_PIPELINE_CACHE"));
        // Whatever set keeps for yes, xbox reads back 0.
        store.set("xbox", "yes");
        assertEquals("0", store.get("xbox"));
        assertEquals(1, text().split("NX_FPS_CAP=").length - 1);
    }
}
