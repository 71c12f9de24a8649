/*
 * Tests GameFolder on real temporary folders built with LauncherTest.gameFolder. valid needs
 * extract/romfs and a file at analysis/main.bin. resolve returns the first valid folder among the
 * given one and its known subfolders, and fromTreeId maps a storage tree id to a path under
 * /storage.
 */
package io.github.obleno.shinobirecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** What counts as a game folder and where it is looked for. */
public class GameFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void validNeedsMainBinAndRomfs() throws Exception {
        File dir = tmp.newFolder("g");
        assertTrue(new File(dir, "extract/romfs").mkdirs());
        assertFalse(GameFolder.valid(dir));
        // A directory named main.bin does not count.
        assertTrue(new File(dir, "analysis/main.bin").mkdirs());
        assertFalse("main.bin must be a file", GameFolder.valid(dir));
        LauncherTest.gameFolder(tmp.newFolder("h"));
        assertTrue(GameFolder.valid(new File(tmp.getRoot(), "h")));
    }

    @Test
    public void resolveTriesTheFolderThenItsKnownSubfolders() throws Exception {
        File root = tmp.getRoot();
        // The root itself is checked first, and data comes before private/shinobi in the list of
        // subfolders.
        assertNull(GameFolder.resolve(root));
        File sub = LauncherTest.gameFolder(new File(root, "private/shinobi"));
        assertEquals(sub, GameFolder.resolve(root));
        LauncherTest.gameFolder(new File(root, "data"));
        assertEquals("earlier entries win", new File(root, "data"), GameFolder.resolve(root));
        LauncherTest.gameFolder(root);
        assertEquals(root, GameFolder.resolve(root));
    }

    @Test
    public void treeIdsBecomeStoragePaths() {
        // primary maps to the emulated storage, any other volume id to its own folder, and an id
        // without a colon to that volume's root.
        assertEquals(new File("/storage/emulated/0/Games/Shinobi"), GameFolder.fromTreeId("primary:Games/Shinobi"));
        assertEquals(new File("/storage/1A2B-3C4D/a"), GameFolder.fromTreeId("1A2B-3C4D:a"));
        assertEquals(new File("/storage/1A2B-3C4D"), GameFolder.fromTreeId("1A2B-3C4D"));
    }
}
