/*
 * Runs the native game through NativeActivity and lays a non-touchable, non-focusable panel window
 * holding an AchievementToast over it. onCreate defers building the overlay to a post on the decor
 * view, which supplies the window token the panel is attached with. Once attached, a main-thread
 * Runnable drains the native notice queue every 150 ms and hands each line to the toast. The
 * polling flag ties that loop to the lifecycle: it is cleared in onDestroy or when the native poll
 * method is missing, and the tick then stops rescheduling.
 */
package io.github.obleno.shinobirecomp;

import android.app.NativeActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/** NativeActivity that overlays the in-game achievement toasts, fed by a native notice queue. */
public class GameActivity extends NativeActivity {
    private static final String TAG = "shinobi";

    static {
        // Loads the native library when the class initializes, before nativeAchievementPoll can be
        // bound.
        System.loadLibrary("shinobi");
    }

    /**
     * Next queued notice line, or null when the queue is empty.
     */
    static native String nativeAchievementPoll();

    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout overlay;
    private AchievementToast toast;
    private boolean polling;

    /**
     * Reschedules itself only while polling; once the flag is false the next run returns without
     * posting, ending the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            poll();
            ui.postDelayed(this, 150L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getWindow().getDecorView();
        // Deferred to a later main-thread pass, after onCreate returns, so the decor view's window
        // token is read then.
        root.post(() -> attachOverlay(root));
    }

    private void attachOverlay(View anchor) {
        // Guards against attaching twice or attaching to a finishing activity.
        if (overlay != null || isFinishing()) return;
        try {
            overlay = new FrameLayout(this);
            toast = new AchievementToast(this);
            overlay.addView(toast, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            lp.token = anchor.getWindowToken();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            lp.setTitle("shinobi-overlay");
            getWindowManager().addView(overlay, lp);
            polling = true;
            ui.post(tick);
            Log.i(TAG, "notice overlay attached");
        } catch (Throwable t) {
            // Without the overlay the game still runs, only the notices are lost.
            Log.e(TAG, "notice overlay not attached: no in-game achievement notices", t);
            // Reset so onDestroy does not try to remove a window that was never added.
            overlay = null;
        }
    }

    /** Main thread, every 150 ms: drain the native notice queue into the toast view. */
    private void poll() {
        String line;
        try {
            while ((line = nativeAchievementPoll()) != null) {
                // Limit 2 splits only at the first tab; f[0] is logged, but the whole line goes to
                // the toast.
                String[] f = line.split("\t", 2);
                Log.i(TAG, "achievement notice: " + f[0]);
                toast.post(line);
            }
        } catch (UnsatisfiedLinkError e) {
            polling = false;  // native method missing; stop ticking
        }
    }

    @Override
    protected void onDestroy() {
        polling = false;
        if (overlay != null) {
            try {
                // Removed synchronously before super.onDestroy; removal errors are ignored.
                getWindowManager().removeViewImmediate(overlay);
            } catch (Throwable ignored) {
            }
            overlay = null;
        }
        super.onDestroy();
    }
}
