/*
 * Robolectric tests for OptionsPanel. They build a video tab with one option of every control kind
 * plus an audio tab, backed by a MapStore, and drive the panel with raw key codes, stick motion
 * and touch. Each test then checks both the stored values and the host callbacks recorded in
 * heard. The texts are installed in setUp and removed in tearDown, so a bundle never leaks into
 * another test.
 */
package io.github.obleno.ds.android;

import static io.github.obleno.TestViews.all;
import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.dialogView;
import static io.github.obleno.TestViews.idle;
import static io.github.obleno.TestViews.stick;
import static io.github.obleno.TestViews.labelled;
import static io.github.obleno.TestViews.texts;
import static io.github.obleno.ds.core.OptionSpec.c;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.MapStore;
import io.github.obleno.ds.core.OptionSpec;
import io.github.obleno.ds.core.OptionsEngine;
import io.github.obleno.ds.core.TabSpec;
import io.github.obleno.ds.core.TextBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The options panel with every control kind, driven by keys, stick and touch (job 12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class OptionsPanelTest {
    /**
     * The same MapStore is passed to the engine twice; the test reads saved choices from its
     * values map and seeds the info row from its external map.
     */
    private final MapStore store = new MapStore();
    private final List<String> heard = new ArrayList<>();
    private OptionsPanel panel;

    @Before
    public void setUp() {
        TextBundle texts = new TextBundle();
        // Entries starting with "@" in the choices below name these keys, so "@soft" shows "Soft".
        // The "careful" key is the video tab's warning.
        for (String[] t : new String[][] {{"tab_video", "Video"}, {"tab_video_sub", "Picture"}, {"tab_audio", "Audio"},
                {"opt_vsync", "Vsync"}, {"opt_aa", "Smoothing"}, {"opt_res", "Size"}, {"opt_look", "Look"},
                {"opt_gamma", "Gamma"}, {"opt_share", "Share it"}, {"opt_reset", "Defaults"}, {"opt_gpu", "GPU"},
                {"careful", "Handle with care"}, {"soft", "Soft"}, {"sharp", "Sharp"}})
            texts.put(t[0], "en", t[1]);
        TextBundle.install(texts);
        DsConfig.install(GameTheme.dmc(), null);
        // The info row for "gpu" shows this external value, "Adreno".
        store.external.put("gpu", "Adreno");
        // Together with restartNeeded returning true, this makes the panel show the restart note
        // that the first test checks for.
        store.restart = true;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        OptionsEngine engine = new OptionsEngine(Arrays.asList(
                new TabSpec("video", "monitor",
                        OptionSpec.bool("vsync").restart(),
                        OptionSpec.choice("aa", c("0", "@off"), c("2", "2x"), c("4", "4x")),
                        OptionSpec.choice("res", c("1", "A"), c("2", "B"), c("3", "C"), c("4", "D"), c("5", "E")),
                        OptionSpec.choice("look", c("a", "@soft"), c("b", "@sharp"))
                                .cards(new OptionSpec.Card("eye", ""), new OptionSpec.Card("scale", "")),
                        OptionSpec.range("gamma", 0, 100, 10, "%").def("50").experimental(),
                        OptionSpec.action("share", "copy", "share"),
                        OptionSpec.action("reset", "refresh-cw", "restore"),
                        OptionSpec.info("gpu")).warning("careful"),
                new TabSpec("audio", "activity", OptionSpec.bool("mute").def("0"))), store, store);
        panel = new OptionsPanel(new HomeUi(act), engine, "v9", new OptionsPanel.Host() {
            @Override public void onChanged(String key) { heard.add("changed " + key); }
            @Override public void onAction(String key) { heard.add("action " + key); }
            @Override public boolean restartNeeded() { return true; }
            @Override public void say(String text) { heard.add("say " + text); }
            @Override public void onClosed() { heard.add("closed"); }
        });
        act.setContentView(panel);
        // Idle after show so posted layout work runs before the tests read texts or sizes.
        panel.show();
        idle();
    }

    @After
    public void tearDown() {
        // Clears the installed bundle so later tests fall back to plain strings.
        TextBundle.install(null);
    }

    private void key(int code) {
        panel.onKey(code, false);
        idle();
    }

    private static void tap(View v, float fraction) {
        // The press lands at a fraction of the view's width and at half its height. Controls pick
        // their value by x, so 0.95 chooses the last of three segments ("4").
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() * fraction, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void callerCatalogueShowsEveryControlAndReachesTheModel() {
        String shown = texts(panel);
        assertTrue(shown, shown.contains("VIDEO | Picture") && shown.contains("Handle with care")
                && shown.contains("Some changes take effect after a restart.") && shown.contains("Adreno"));
        labelled(panel, "Restart");
        labelled(panel, "Experimental");
        // Keys: into the rows, toggle, then step the segmented row.
        key(22);
        key(66);
        key(20);
        key(22);
        assertEquals("1", store.values.get("vsync"));
        assertEquals("2", store.values.get("aa"));
        // Stick: down a row, then left on the select row wraps to its last choice.
        assertTrue(panel.onMotion(stick(MotionEvent.AXIS_Y, 1f)));
        panel.onMotion(stick(MotionEvent.AXIS_Y, 0f));
        panel.onMotion(stick(MotionEvent.AXIS_HAT_X, -1f));
        assertEquals("5", store.values.get("res"));
        // Touch: each control.
        tap(all(panel, Segmented.class).get(0), 0.95f);
        assertEquals("4", store.values.get("aa"));
        // A click on the select box advances one choice, so res wraps from "5" to "1".
        all(panel, SelectBox.class).get(0).performClick();
        assertEquals("1", store.values.get("res"));
        tap(all(panel, ChoiceCards.class).get(0), 0.9f);
        assertEquals("b", store.values.get("look"));
        // 0.95 of the slider width lands near the top, and the value saved is the step value
        // "100".
        tap(all(panel, SliderRow.class).get(0), 0.95f);
        assertEquals("100", store.values.get("gamma"));
        all(panel, Toggle.class).get(0).performClick();
        assertEquals("0", store.values.get("vsync"));
        click(panel, "Share");
        // Every change is reported once, in order. aa and res appear twice because keys or stick
        // set them first and touch sets them again.
        assertEquals("[changed vsync, changed aa, changed res, changed aa, changed res, changed look, "
                + "changed gamma, changed vsync, action share]", heard.toString());
    }

    @Test
    public void resetAsksFirstThenResetsTheTab() {
        store.values.put("aa", "4");
        // The reset action only opens a confirm dialog, so aa keeps "4" until the dialog's own
        // "Restore" is pressed.
        click(panel, "Restore");
        assertEquals("4", store.values.get("aa"));
        assertTrue(texts(dialogView()).contains("Reset every option of Video to its default?"));
        click(dialogView(), "Restore");
        // Reset puts aa back to its first choice "0" and gamma to its declared default "50". The
        // host hears the spoken notice first, then a change with key "reset:video".
        assertEquals("0", store.values.get("aa"));
        assertEquals("50", store.values.get("gamma"));
        assertEquals("[say Options reset, changed reset:video]", heard.toString());
    }

    @Test
    public void backStepsOutThenCloses() {
        // 22 steps into the rows, and 4 (BACK) returns to the tabs without closing the panel.
        key(22);
        key(4);
        assertTrue(panel.isOpen());
        // 93 (PAGE_DOWN) switches to the Audio tab, and 92 (PAGE_UP) switches back.
        key(93);
        assertTrue(texts(panel).contains("AUDIO"));
        key(92);
        // 19 (DPAD_UP) from the tabs reaches the back button, and 20 moves off it again.
        key(19);
        key(20);
        assertTrue("down leaves the back button", panel.isOpen());
        // Up again, then Enter presses the back button. The panel closes and the host hears
        // "closed".
        key(19);
        key(66);
        assertFalse(panel.isOpen());
        assertEquals("[closed]", heard.toString());
        // Once closed, the panel no longer handles keys, so onKey returns false.
        assertFalse(panel.onKey(66, false));
    }
}
