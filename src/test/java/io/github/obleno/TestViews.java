/*
 * Robolectric test helpers. They walk a view tree to collect visible views and their texts, find a
 * view by content description and click it, and send keys or joystick motion to the latest dialog.
 * After each action they drain the main looper so work posted by the action runs before the test
 * checks the screen.
 */
package io.github.obleno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds what a screen shows and presses what a person would press. */
public final class TestViews {
    private TestViews() {}

    /** Every visible view under root of the given type, in drawing order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        // Filled depth-first in child order, with a parent before its children.
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree, so children of a hidden
        // parent are never returned even if they are set visible themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** The first view under root of the given type, shown or hidden, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Unlike collect, this ignores visibility and returns the first match in depth-first
        // preorder, starting with the root itself.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The visible texts under root, joined by " | ". */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        // Every text, the last included, gets a trailing " | ". Tests then check adjacent texts
        // with contains, for example "TITLE | Body".
        for (TextView t : all(root, TextView.class)) sb.append(t.getText()).append(" | ");
        return sb.toString();
    }

    /** The visible view whose content description is exactly label. */
    public static View labelled(View root, String label) {
        // String.valueOf turns a missing description into "null", so views without one do not
        // match any real label. The first match in drawing order wins.
        for (View v : all(root, View.class))
            if (label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        // The message lists the visible texts, which shows what was on screen when the label was
        // not found.
        throw new AssertionError("no view labelled " + label + " in " + texts(root));
    }

    /** Clicks the view labelled label, then runs what the click posted. */
    public static void click(View root, String label) {
        labelled(root, label).performClick();
        // Draining the looper runs handlers the click posted, such as dismissing a dialog, before
        // the test checks again.
        idle();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed counts as none, which is what lets tests
        // assert null after closing one.
        return d != null && d.isShowing() ? d : null;
    }

    /** The content of the dialog on screen. */
    public static View dialogView() {
        Dialog d = dialog();
        if (d == null) throw new AssertionError("no dialog on screen");
        // The decor view is used so that title, body and buttons are all searched.
        return d.getWindow().getDecorView();
    }

    /** A key press (down and up) sent to the dialog on screen. */
    public static void dialogKey(int code) {
        Dialog d = dialog();
        // A full press (down, then up) is sent so handlers that act on either action see it.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** A game controller's stick or hat held at value on axis. */
    public static MotionEvent stick(int axis, float value) {
        // Builds a single-pointer move event with only the given axis set and all other axes at
        // zero. It is marked as a joystick source so handlers that filter generic motion by source
        // accept it.
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(axis, value);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    public static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
