package io.github.obleno.shinobirecomp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/** Where the game's data lives: default path, subfolder resolution, choice persistence. */
final class GameFolder {
    private final Context context;

    GameFolder(Context context) { this.context = context; }


    /** Primary shared storage root. */
    static final String STORAGE = "/storage/emulated/0";

    /** Subpaths to try under a picked folder, the folder itself first. */
    static final String[] INSIDE = {"", "Shinobi", "data", "private/shinobi", "shinobi"};

    /** True only for a folder holding analysis/main.bin and extract/romfs. */
    static boolean valid(File dir) {
        return new File(dir, "analysis/main.bin").isFile()
                && new File(dir, "extract/romfs").isDirectory();
    }

    /** The game folder at or under {@code root}, or null. */
    static File resolve(File root) {
        for (String sub : INSIDE) {
            // The empty entry stands for the picked folder itself.
            File cand = sub.isEmpty() ? root : new File(root, sub);
            if (valid(cand)) return cand;
        }
        return null;
    }

    /** A picked SAF tree id as a real filesystem path ("primary:Games/Shinobi" etc). */
    static File fromTreeId(String treeId) {
        // The id is "volume:path"; without a colon it is all volume and the path is empty.
        // "primary:Games/Shinobi" gives /storage/emulated/0/Games/Shinobi, and "X:a" gives
        // /storage/X/a.
        int colon = treeId.indexOf(':');
        String path = colon >= 0 ? treeId.substring(colon + 1) : "";
        String vol = colon >= 0 ? treeId.substring(0, colon) : treeId;
        String base = vol.equals("primary") ? STORAGE : "/storage/" + vol;
        return new File(base, path);
    }

    /** Finds a valid game folder: the import target, the app's external files dir,
     *  common storage folders, then one level of storage subfolders. Null if none. */
    String autodetect() {
        File target = ZipImport.target(context);
        if (valid(target)) return target.getPath();

        // getExternalFilesDir returns null when shared storage is unavailable.
        File priv = context.getExternalFilesDir(null);
        if (priv != null && valid(priv)) return priv.getPath();
        File[] roots = {
                new File(STORAGE),
                new File(STORAGE, "Download"),
                new File(STORAGE, "Documents"),
        };
        for (File r : roots) {
            File g = resolve(r);
            if (g != null) return g.getPath();
        }
        // One level of any storage subfolder.
        File[] kids = new File(STORAGE).listFiles();
        if (kids != null) for (File d : kids) {
            if (!d.isDirectory()) continue;
            File g = resolve(d);
            if (g != null) return g.getPath();
        }
        return null;
    }

    /** File holding the chosen data root. */
    private File choiceFile() { return new File(context.getFilesDir(), "data_root.txt"); }

    void save(String root) throws IOException {
        try (FileOutputStream out = new FileOutputStream(choiceFile())) {
            // Written without a newline; load reads only the first line and trims it.
            out.write(root.getBytes("UTF-8"));
        }
    }

    /** The chosen root, or null. */
    String load() {
        try (BufferedReader r = new BufferedReader(new FileReader(choiceFile()))) {
            String line = r.readLine();
            // A blank file counts as no choice.
            return line == null || line.trim().isEmpty() ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
