/*
 * Extracts a user-chosen zip from a content Uri into `filesDir/gamedata`, reporting byte progress
 * through `Progress`. `run` first checks free space, then reads the archive through ZipFile. If
 * that raises a ZipException, the work is repeated by streaming through ZipInputStream. Both paths
 * strip a single top-level folder via `inner`. The result is accepted only when `GameFolder.valid`
 * passes on the destination.
 */
package io.github.obleno.shinobirecomp;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class ZipImport {
    /**
     * Receives bytes written so far and the expected total, after each buffer write.
     */
    interface Progress { void at(long done, long total); }

    /** Pasta de destino da importação: "gamedata" dentro de filesDir. */
    static File target(Context c) {
        return new File(c.getFilesDir(), "gamedata");
    }

    /** Nome do entry relativo ao gamedata: tira o dir de topo se houver; recusa "..". */
    static String inner(String name, String top) {
        // Example: `inner("Shinobi/extract/romfs/a", "Shinobi/")` gives `"extract/romfs/a"`. The
        // folder entry `"Shinobi/"` itself becomes empty and returns null, so callers skip it. Any
        // name containing ".." also returns null.
        if (name.contains("..")) return null;
        if (top != null && name.startsWith(top)) name = name.substring(top.length());
        return name.isEmpty() ? null : name;
    }

    static File run(Context c, Uri uri, Progress prog) throws IOException {
        File dest = target(c);
        dest.mkdirs();
        try (ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) throw new IOException("zip");
            // `getStatSize` can be −1 when the size is unknown, which skips the space check below.
            long size = pfd.getStatSize();
            // Requires the archive size plus 256 MiB of headroom. Example: a 1 GiB zip needs 1280
            // MiB usable.
            if (size > 0 && dest.getUsableSpace() < size + (256L << 20))
                throw new IOException("Sem espaço: precisa de " + (size >> 20) + " MB livres");
            try {
                // Abre o zip pelo caminho /proc/self/fd do descritor.
                try (ZipFile zip = new ZipFile("/proc/self/fd/" + pfd.getFd())) {
                    String top = topFolder(zip);
                    // The total counts uncompressed sizes. Entries that report an unknown size
                    // (−1) count as zero.
                    long total = 0;
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
                        total += Math.max(0, e.nextElement().getSize());
                    long done = 0;
                    // A 1 MiB buffer is shared by every entry.
                    byte[] buf = new byte[1 << 20];
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        String name = inner(entry.getName(), top);
                        if (name == null) continue;
                        File out = new File(dest, name);
                        // Directory entries only create the folder. For files, parent folders are
                        // created first so the FileOutputStream can open.
                        if (entry.isDirectory()) { out.mkdirs(); continue; }
                        File parent = out.getParentFile();
                        if (parent != null) parent.mkdirs();
                        try (InputStream in = zip.getInputStream(entry);
                             FileOutputStream fos = new FileOutputStream(out)) {
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                fos.write(buf, 0, n);
                                done += n;
                                if (prog != null) prog.at(done, total);
                            }
                        }
                    }
                }
            } catch (ZipException ze) {
                streamed(c, uri, dest, prog, size);
            }
        }
        // Checked after either path, so a successful extraction of the wrong content still fails.
        if (!GameFolder.valid(dest))
            throw new IOException("O zip não tem analysis/ e extract/romfs");
        return dest;
    }

    /**
     * Dir de topo do zip ("Shinobi/" ou "pasta/") ou null se o conteúdo já vem
     * na raiz ou se há mais de um dir de topo.
     */
    private static String topFolder(ZipFile zip) {
        // Example: `"Shinobi/analysis/x"` and `"Shinobi/extract/y"` give `"Shinobi/"`. A root file
        // such as `"readme.txt"` yields `""`, which mismatches and returns null. An empty zip also
        // returns null.
        String top = null;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            int slash = name.indexOf('/');
            String dir = slash > 0 ? name.substring(0, slash + 1) : "";
            if (top == null) top = dir;
            else if (!top.equals(dir)) return null;
        }
        return top == null || top.isEmpty() ? null : top;
    }

    /** Fallback por ZipInputStream quando o ZipFile falha com ZipException. */
    private static void streamed(Context c, Uri uri, File dest,
                                 Progress prog, long total) throws IOException {
        // Without a central directory, only the first entry is seen before extraction starts. The
        // top folder is therefore stripped only when that entry lies under `"Shinobi/"`.
        String top = null;
        boolean first = true;
        long done = 0;
        byte[] buf = new byte[1 << 20];
        // The `total` passed to progress here is the archive's stat size, while `done` counts
        // extracted bytes.
        try (ZipInputStream zis = new ZipInputStream(c.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (first) {
                    top = e.getName().indexOf('/') > 0 && e.getName().startsWith("Shinobi/")
                            ? "Shinobi/" : null;
                    first = false;
                }
                String name = inner(e.getName(), top);
                if (name == null) continue;
                File out = new File(dest, name);
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    // `read` returns −1 at the end of the current entry, which ends this file's
                    // loop.
                    while ((n = zis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (prog != null) prog.at(done, total);
                    }
                }
            }
        }
    }
}
