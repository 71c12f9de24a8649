package io.github.obleno.shinobirecomp;

/**
 * JNI bindings for the native importer library (libnximport). Call {@link #load}
 * before use.
 */
final class NativeImporter {

    /** Title id passed to the importer. */
    static final String TITLE_ID = "010046701B488000";

    private static boolean loaded;
    private static String loadError;

    /**
     * Synchronized, so concurrent callers load the library once.
     */
    static synchronized boolean load() {
        if (loaded) return true;
        // A failed load is remembered; later calls return false without retrying.
        if (loadError != null) return false;
        try {
            System.loadLibrary("nximport");
            loaded = true;
        } catch (Throwable t) {  // UnsatisfiedLinkError, missing .so, etc.
            loadError = String.valueOf(t);
            return false;
        }
        return true;
    }

    static String loadError() { return loadError; }

    interface Callback {
        void progress(String file, long written, long total, String op);
        void log(String line);
    }

    /** Returns 0 on success, 4 when cancelled. */
    static native int run(String outDir, String[] names, int[] fds, String titleId, boolean clean, Callback cb);
    /** Message of the last failed run. */
    static native String lastError();
    static native void cancel();

    private NativeImporter() {}
}
