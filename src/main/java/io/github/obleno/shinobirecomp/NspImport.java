package io.github.obleno.shinobirecomp;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Builds the data folder in-process from the picked .nsp files and key files
 * through libnximport, then checks main.bin and installs the bundled shaders.
 */
final class NspImport {
    private static final String TAG = "shinobi";

    /** main.bin of the supported title version; anything else is the wrong file. */
    static final String MAIN_SHA256 =
            "f0dfb489e34ae419b02adf78837d9f9306895c23e3ef2f80f99295130df1b690";

    interface Listener {
        /** Progress of the step named by {@code file}. */
        void progress(String file, long done, long total);
    }

    /** The user cancelled the import. */
    static final class CancelledException extends IOException {
        CancelledException() { super("cancelled"); }
    }

    private NspImport() {}

    /**
     * Runs the whole job and returns the verified install dir. CancelledException
     * means the user cancelled.
     */
    static File run(Context ctx, Uri baseNsp, Uri updateNsp, Uri prodKeys,
                    Uri titleKeys, Listener listener) throws IOException {
        if (!NativeImporter.load()) {
            throw new IOException("libnximport: " + NativeImporter.loadError());
        }
        File outDir = ZipImport.target(ctx);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException(ctx.getString(R.string.nsp_err_folder, outDir.getPath()));
        }

        // Every picked file is opened here and handed to the library as a raw fd
        // together with its role name.
        List<ParcelFileDescriptor> fds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            // Keys come before the packages. A null Uri is skipped in both lists, so names stay
            // paired with fds.
            Uri[] uris = {prodKeys, titleKeys, baseNsp, updateNsp};
            String[] roles = {"prod.keys", "title.keys", "base.nsp", "update.nsp"};
            for (int i = 0; i < uris.length; i++) {
                if (uris[i] == null) continue;
                ParcelFileDescriptor fd =
                        ctx.getContentResolver().openFileDescriptor(uris[i], "r");
                if (fd == null) {
                    throw new IOException(ctx.getString(R.string.nsp_err_open, roles[i]));
                }
                fds.add(fd);
                names.add(roles[i]);
            }
            int[] fdArr = new int[fds.size()];
            // These raw fds stay valid only while the ParcelFileDescriptors are open, so they are
            // closed in the finally after run returns.
            for (int i = 0; i < fdArr.length; i++) fdArr[i] = fds.get(i).getFd();
            int rc = NativeImporter.run(outDir.getAbsolutePath(),
                    names.toArray(new String[0]), fdArr, NativeImporter.TITLE_ID, false,
                    new NativeImporter.Callback() {
                        @Override
                        public void progress(String file, long written, long total, String op) {
                            listener.progress(file, written, total);
                        }

                        @Override
                        public void log(String line) {
                            Log.i(TAG, "import: " + line);
                        }
                    });
            // 4 is the cancel code of NativeImporter.run.
            if (rc == 4) throw new CancelledException();
            if (rc != 0) throw new IOException(NativeImporter.lastError());
        } finally {
            for (ParcelFileDescriptor fd : fds) {
                try { fd.close(); } catch (IOException ignored) {}
            }
        }

        // Version pin: only the expected main.bin is accepted.
        File main = new File(outDir, "analysis/main.bin");
        // sha256 returns "" on error, so a missing or unreadable main.bin also fails here.
        // Deleting it makes valid() reject the folder.
        if (!MAIN_SHA256.equals(sha256(main))) {
            if (!main.delete()) Log.w(TAG, "import: could not remove " + main);
            throw new IOException(ctx.getString(R.string.nsp_err_version));
        }
        // Shaders are reported as their own step.
        listener.progress("shaders", 0, 1);
        installShaders(ctx.getAssets(), outDir);
        return outDir;
    }

    /** Cancels the job in flight; no-op when the library can't be loaded. */
    static void cancel() {
        if (NativeImporter.load()) NativeImporter.cancel();
    }

    /** Lowercase hex SHA-256 of a file, streamed; "" on any error. */
    static String sha256(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Two hex digits per byte, so a digest is 64 characters.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Unpacks assets/spirv.zip into <dir>/spirv unless the same shader set is already there. */
    static void installShaders(AssetManager am, File dir) throws IOException {
        File sd = new File(dir, "spirv");
        File marker = new File(sd, ".apk-shaders");
        // The marker holds the shader-set id bundled in this APK.
        String id = shadersId(am);
        // Skips only when the marker matches the bundled id and results.tsv exists; otherwise the
        // full set is unpacked again.
        if (marker.isFile() && id.equals(read(marker)) && new File(sd, "results.tsv").isFile()) {
            return;
        }
        if (!sd.isDirectory() && !sd.mkdirs()) throw new IOException("cannot create " + sd);
        int installed = 0;
        // Canonical root with a trailing separator, so no entry can land outside it
        // (zip-slip guard).
        String root = sd.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        try (ZipInputStream zin = new ZipInputStream(am.open("spirv.zip"))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Entries with the same file name in different zip folders overwrite one another.
                // A name ending in '/' becomes empty and is skipped below.
                name = name.substring(name.lastIndexOf('/') + 1);  // flatten into one dir
                File out = new File(sd, name);
                // After flattening, a name like ".." resolves to the folder itself, which lacks
                // the trailing separator and fails the prefix check.
                if (name.isEmpty() || !out.getCanonicalPath().startsWith(root)) continue;
                try (OutputStream os = new FileOutputStream(out)) {
                    for (int n; (n = zin.read(buf)) > 0; ) os.write(buf, 0, n);
                }
                installed++;
            }
        }
        // The marker is written last, so an interrupted install is redone next time.
        try (OutputStream os = new FileOutputStream(marker)) {
            os.write(id.getBytes("UTF-8"));
        }
        Log.i(TAG, "import: " + installed + " shader files installed");
    }

    /** True when <dir>/spirv lacks the shader set bundled in the current APK;
     *  false when the APK bundles none. */
    static boolean shadersMissing(Context ctx, File dataDir) {
        File marker = new File(new File(dataDir, "spirv"), ".apk-shaders");
        // With no spirv.id asset this is always false, whatever the folder holds.
        return hasShaderSet(ctx.getAssets())
                && (!marker.isFile() || !shadersId(ctx.getAssets()).equals(read(marker)));
    }

    private static boolean hasShaderSet(AssetManager am) {
        try {
            InputStream s = am.open("spirv.id");
            if (s != null) s.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The shader-set id bundled in this APK; "unknown" when there is none. */
    static String shadersId(AssetManager am) {
        try (InputStream s = am.open("spirv.id")) {
            byte[] buf = new byte[128];
            int n = s.read(buf);
            // Only one read of at most 128 bytes, so a longer id is cut and will not match a
            // marker holding the full id.
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static String read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            // Only one read of at most 256 bytes; the trimmed text is compared with shadersId.
            return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
