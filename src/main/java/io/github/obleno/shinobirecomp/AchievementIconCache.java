/*
 * Copies the achievement images bundled under the assets folder into a folder of the same name
 * inside a given directory, and maps an achievement key to its file there. prefetch does the
 * copying. icon only builds the path, so its file exists only after a prefetch has copied it.
 */
package io.github.obleno.shinobirecomp;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Achievement icons: one image per achievement key, carried in the APK's assets and copied out. */
final class AchievementIconCache {
    private static final String TAG = "shinobi";
    /** Asset folder and, under the files dir, the folder the icons are copied to. */
    private static final String FOLDER = "achievements";

    private AchievementIconCache() {}

    /** Copies the icons the assets carry into {@code dir}, keeping those already there. */
    static void prefetch(AssetManager am, File dir) {
        // A null directory or a null asset listing means nothing is copied and no error is raised.
        if (dir == null) return;
        try {
            String[] names = am.list(FOLDER);
            if (names == null) return;
            // One 16 KiB buffer is reused for every file.
            byte[] buf = new byte[16384];
            for (String name : names) {
                File out = new File(dir, FOLDER + "/" + name);
                // A file already present is skipped, so repeated calls copy only the names that
                // are not yet there.
                if (out.isFile()) continue;
                // If the target folder can neither be found nor created, the whole prefetch stops,
                // not just this file.
                if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) return;
                try (InputStream in = am.open(FOLDER + "/" + name);
                     OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            // Any read or write failure ends the loop at that file. Files copied before it stay in
            // place.
            Log.w(TAG, "achievement icons not prefetched", e);
        }
    }

    /** The file where the icon of {@code key} is, or would be once prefetched. */
    static File icon(File dir, String key) {
        // The key gets ".png" appended, so an asset is found only if its name is the key plus that
        // suffix.
        return new File(dir, FOLDER + "/" + key + ".png");
    }
}
