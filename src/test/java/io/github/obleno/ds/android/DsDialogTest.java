/*
 * Robolectric tests for DsDialog. Each test opens dialogs on a plain activity and drives them with
 * clicks, key codes or stick events through TestViews. Every callback appends a word to heard, so
 * the final equality checks both which callbacks fired and their order. The dmc theme is installed
 * before each test, and the 1280×720 landscape qualifiers fix the layout.
 */
package io.github.obleno.ds.android;

import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.dialog;
import static io.github.obleno.TestViews.dialogKey;
import static io.github.obleno.TestViews.dialogView;
import static io.github.obleno.TestViews.stick;
import static io.github.obleno.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import io.github.obleno.ds.core.GameTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Dialogs: the primitives, the builder and the pad (job 13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DsDialogTest {
    /**
     * JUnit makes a fresh instance for each test, so heard starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity act;

    @Before
    public void setUp() {
        DsConfig.install(GameTheme.dmc(), null);
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Runnable say(String s) {
        // Returns a callback that appends s to heard, so the tests can see when it ran.
        return () -> heard.add(s);
    }

    @Test
    public void primitivesAnswerTheirButtons() {
        DsDialog.alert(act, "Title", "Body", say("ok"));
        // Under the dmc theme the title is shown uppercased, and it is immediately followed by the
        // body.
        assertTrue(texts(dialogView()).contains("TITLE | Body"));
        click(dialogView(), "OK");
        assertNull(dialog());
        DsDialog.confirm(act, "Sure?", "Really", "Yes", say("yes"));
        // B cancels the first confirm without running its callback. A then confirms the second
        // one, so only one "yes" is recorded.
        dialogKey(KeyEvent.KEYCODE_BUTTON_B);
        DsDialog.confirm(act, "Sure?", "Really", "Yes", say("yes"));
        dialogKey(KeyEvent.KEYCODE_BUTTON_A);
        DsDialog.confirmDestructive(act, "Delete?", "Gone for good", "Delete", say("deleted"));
        // Enter presses the focused button. On a destructive confirm that is cancel, so "deleted"
        // never appears and the dialog still closes.
        dialogKey(KeyEvent.KEYCODE_ENTER);
        assertNull("cancel is focused", dialog());
        // The choice starts at index 1. One down moves to 2 and space picks it, which gives "chose
        // 2".
        DsDialog.choose(act, "Pick", new String[] {"a", "b", "c"}, 1, i -> heard.add("chose " + i));
        dialogKey(KeyEvent.KEYCODE_DPAD_DOWN);
        dialogKey(KeyEvent.KEYCODE_SPACE);
        DsDialog.Handle h = DsDialog.progress(act, "Working", "step 1");
        h.setMessage("step 2");
        h.setProgress(0.5f);
        assertTrue(texts(dialogView()).contains("step 2"));
        dialogKey(KeyEvent.KEYCODE_BACK);
        // Back leaves a progress dialog up. Only the handle's dismiss closes it.
        assertTrue("progress cannot be cancelled", h.showing());
        h.dismiss();
        assertFalse(h.showing());
        assertEquals("[ok, yes, chose 2]", heard.toString());
    }

    @Test
    public void builderLaysOutContentAndWalksItsStops() {
        // defaultButton(1) puts focus on "Two" first. The key steps below start from there.
        DsDialog.Handle h = DsDialog.with(act).icon("info").title("Info").wide()
                .text("Intro").row("Key", "Value").rowAction("Path", "/a", "copy", "Copy", say("copied"))
                .note("Small print").message("Message").scrollText("Long text")
                .button("x", "One", say("one")).button("Two", say("two")).button("Three", say("three"))
                .defaultButton(1).show();
        String shown = texts(dialogView());
        assertTrue(shown, shown.contains("INFO | Intro | Key | Value | Path | /a | Small print | Message | Long text"));
        // Two ups from the default button reach the row action. A runs it ("copied") and leaves
        // the dialog open.
        dialogKey(KeyEvent.KEYCODE_DPAD_UP);
        dialogKey(KeyEvent.KEYCODE_DPAD_UP);
        dialogKey(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue("a row action keeps the dialog", h.showing());
        // Down returns to the button row, two rights end on "Three", and numpad Enter presses it
        // and closes the dialog.
        dialogKey(KeyEvent.KEYCODE_DPAD_DOWN);
        dialogKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        dialogKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        dialogKey(KeyEvent.KEYCODE_NUMPAD_ENTER);
        assertFalse(h.showing());
        assertEquals("[copied, three]", heard.toString());
    }

    @Test
    public void stackedButtonsCancelAndStick() {
        DsDialog.Handle h = DsDialog.with(act).small().message("Stuck").cancelable(false)
                .button("A", say("a")).button("B", say("b")).stackButtons().show();
        // With cancelable(false), Escape leaves the dialog up.
        dialogKey(KeyEvent.KEYCODE_ESCAPE);
        assertTrue(h.showing());
        // Two stick pushes down the Y axis end with focus on B, as the recorded "b" shows.
        // DPAD_CENTER then presses it.
        dialog().onGenericMotionEvent(stick(MotionEvent.AXIS_Y, 0.9f));
        dialog().onGenericMotionEvent(stick(MotionEvent.AXIS_Y, 1f));
        dialogKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // -1 starts with no choice selected. Back runs onBack and closes the dialog without
        // pressing "Stay" or picking a choice.
        DsDialog.with(act).choices(new String[] {"x", "y"}, -1, i -> heard.add("choice " + i))
                .button("Stay", say("stay")).onBack(say("back")).show();
        dialogKey(KeyEvent.KEYCODE_BACK);
        assertNull(dialog());
        assertEquals("[b, back]", heard.toString());
    }
}
