/*
 * Checks the options engine built from three tabs over a MapStore that serves as both the value
 * store and the environment. Each test builds a fresh engine, drives it through step, setRange,
 * resetTab and nav, and reads results back both from the engine and from the store's values map,
 * where every change lands. Setting store fields such as hiddenFlag, disabled, external or dynamic
 * before or between calls shows which answers the engine takes from the environment.
 */
package io.github.obleno.ds.core;

import static io.github.obleno.ds.core.OptionSpec.c;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.github.obleno.ds.core.OptionsEngine.Nav;
import io.github.obleno.ds.core.OptionsEngine.Outcome;
import io.github.obleno.ds.core.OptionsEngine.Row;

import org.junit.Test;

import java.util.Arrays;

/** The options model: tree, values, stepping, reset and navigation (job 11). */
public class OptionsEngineTest {
    /**
     * JUnit makes a new test instance per test method, so these maps start empty in every test.
     */
    private final MapStore store = new MapStore();

    /**
     * The beta tab holds only a row gated on the beta flag, and sound mixes a dynamic choice with
     * another beta-gated row, so hiding that flag empties one tab and shortens another.
     */
    private OptionsEngine engine() {
        return new OptionsEngine(Arrays.asList(
                new TabSpec("video", "monitor",
                        OptionSpec.bool("vsync"),
                        OptionSpec.choice("mode", c("a", "@mode_a"), c("b", ""), c("c", "@mode_c")),
                        OptionSpec.range("gamma", 0, 100, 5, "%").def("50"),
                        OptionSpec.action("reset", "refresh-cw", "restore"),
                        OptionSpec.info("gpu")),
                new TabSpec("beta", "flask-conical", OptionSpec.bool("x").when("beta")),
                new TabSpec("sound", "activity", OptionSpec.choice("voice").dynamic(),
                        OptionSpec.bool("music").when("beta"))), store, store);
    }

    @Test
    public void callerBuildsTheTreeAndStepsThroughIt() {
        // Hiding beta removes x and music, which leaves the beta tab with no rows.
        store.hiddenFlag = "beta";
        OptionsEngine e = engine();
        assertEquals("the empty tab is dropped", 2, e.tabs().size());
        assertEquals(Arrays.asList("vsync", "mode", "gamma", "reset", "gpu", "voice"), e.allKeys());
        // RIGHT from the tab strip enters the rows at vsync, and SELECT toggles it from unset to
        // on, written as 1.
        assertEquals(Outcome.MOVED, e.nav(Nav.RIGHT));
        assertEquals(Outcome.CHANGED, e.nav(Nav.SELECT));
        assertEquals("1", store.values.get("vsync"));
        assertSame(e.find("vsync"), e.lastRow());
        assertEquals("@on", e.valueText(e.find("vsync")));
        // The first BACK returns focus to the tabs; the second, with nothing left to leave, asks
        // to close.
        assertEquals(Outcome.MOVED, e.nav(Nav.BACK));
        assertEquals(Outcome.CLOSE, e.nav(Nav.BACK));
    }

    @Test
    public void boolsToggleAndChoicesCycleBothWaysWithWrap() {
        OptionsEngine e = engine();
        Row vsync = e.find("vsync"), mode = e.find("mode");
        assertEquals("@off", e.valueText(vsync));
        // A step of -3 still flips the bool once, from off to on.
        assertTrue(e.step(vsync, -3));
        assertTrue(e.boolValue(vsync));
        assertEquals("an unknown value stands at the first choice", "@mode_a", e.valueText(mode));
        // Indexes wrap modulo the three choices: from a (0), -1 gives c (2), then +2 gives (2+2)
        // mod 3 = 1, which is b, and -4 gives (1-4) mod 3 = 0, which is a.
        e.step(mode, -1);
        assertEquals("c", store.values.get("mode"));
        e.step(mode, 2);
        assertEquals("b", store.values.get("mode"));
        assertEquals("a choice without token", "@choose", e.valueText(mode));
        e.step(mode, -4);
        assertEquals("a", store.values.get("mode"));
        assertEquals(Arrays.asList("@mode_a", "", "@mode_c"), e.choiceTokens(mode));
    }

    @Test
    public void rangesSnapToTheStrideAndClamp() {
        OptionsEngine e = engine();
        Row gamma = e.find("gamma");
        // Values snap to the nearest multiple of the stride 5, so 7 goes to 5 and 13 to 15, while
        // 400 clamps to the maximum 100.
        assertTrue(e.setRange(gamma, 7));
        assertEquals("5", store.values.get("gamma"));
        assertTrue(e.setRange(gamma, 13));
        assertEquals("15", store.values.get("gamma"));
        assertTrue(e.setRange(gamma, 400));
        assertEquals("100%", e.valueText(gamma));
        // At 100 a further step cannot move, so step reports false; two steps down move two
        // strides, to 90.
        assertFalse("no change at the bound", e.step(gamma, 1));
        e.step(gamma, -2);
        assertEquals(90, e.intValue(gamma));
        // Stored text that does not parse reads as 0.
        store.values.put("gamma", "junk");
        assertEquals(0, e.intValue(gamma));
        // setRange refuses rows that are not ranges.
        assertFalse(e.setRange(e.find("vsync"), 1));
    }

    @Test
    public void actionInfoAndDisabledRowsNeverChange() {
        OptionsEngine e = engine();
        // The reason comes from the environment, and while it is set no step goes through.
        store.disabled.put("vsync", "@needs_gpu");
        assertFalse(e.step(e.find("vsync"), 1));
        assertEquals("@needs_gpu", e.disabledReason(e.find("vsync")));
        assertFalse(e.step(e.find("reset"), 1));
        // An action row shows @cap_ followed by its caption.
        assertEquals("@cap_restore", e.valueText(e.find("reset")));
        assertTrue("INFO rows read as disabled", e.disabled(e.find("gpu")));
        assertEquals("@choose", e.valueText(e.find("gpu")));
        // Text from the environment replaces the INFO row's placeholder.
        store.external.put("gpu", "Adreno");
        assertEquals("Adreno", e.valueText(e.find("gpu")));
        // None of the refused steps wrote anything.
        assertTrue(store.values.isEmpty());
    }

    @Test
    public void dynamicChoicesComeFromTheEnvOnEveryCall() {
        OptionsEngine e = engine();
        Row voice = e.find("voice");
        // The count follows the environment's list, and dynamic choices carry no tokens.
        store.dynamic.put("voice", Arrays.asList(c("en", "English"), c("jp", "Japanese")));
        assertEquals(2, e.count(voice));
        assertTrue(e.choiceTokens(voice).isEmpty());
        e.step(voice, 1);
        assertEquals("jp", store.values.get("voice"));
        // The stored jp is looked up again in the new list, so inserting fr moves it to index 2
        // without any write.
        store.dynamic.put("voice", Arrays.asList(c("en", "English"), c("fr", "French"), c("jp", "Japanese")));
        assertEquals(2, e.choiceIndex(voice));
        assertEquals("Japanese", e.valueText(voice));
        store.dynamic.put("voice", Arrays.asList());
        // With an empty list there is nothing to step to.
        assertFalse(e.step(voice, 1));
    }

    @Test
    public void tabResetAppliesRowDefaultsUnlessTheStoreHandlesIt() {
        OptionsEngine e = engine();
        store.values.put("vsync", "0");
        store.values.put("mode", "c");
        store.values.put("gamma", "5");
        // When the store reports that it handled the reset, the engine writes nothing, so vsync
        // stays 0.
        store.handlesReset = true;
        e.resetTab("video");
        assertEquals("0", store.values.get("vsync"));
        // Otherwise each value row gets its default: the bool comes back on, the choice takes its
        // first value and the range its def, while the action and info rows are never written.
        store.handlesReset = false;
        e.resetTab("video");
        assertEquals("1", store.values.get("vsync"));
        assertEquals("a", store.values.get("mode"));
        assertEquals("50", store.values.get("gamma"));
        assertFalse(store.values.containsKey("reset") || store.values.containsKey("gpu"));
    }

    @Test
    public void navigationOutcomes() {
        OptionsEngine e = engine();
        // At the tab level LEFT does nothing, while UP wraps from video, the first tab, to sound,
        // the last; beta stays visible because no flag is hidden here.
        assertEquals(Outcome.NONE, e.nav(Nav.LEFT));
        assertEquals(Outcome.MOVED, e.nav(Nav.UP));
        assertEquals("tabs wrap", "sound", e.tab().key);
        assertEquals(Outcome.MOVED, e.nav(Nav.NEXT_TAB));
        assertEquals("video", e.tab().key);
        // SELECT on a tab enters its rows; UP from vsync then wraps to gpu, and SELECT on that
        // INFO row is refused.
        assertEquals(Outcome.MOVED, e.nav(Nav.SELECT));
        assertTrue(e.focusOnRows());
        e.nav(Nav.UP);
        assertEquals("rows wrap", "gpu", e.selectedRow().key);
        assertEquals(Outcome.NONE, e.nav(Nav.SELECT));
        // On the action row LEFT is ignored and RIGHT fires it, recording it as the last row until
        // the next move.
        e.nav(Nav.UP);
        assertEquals(Outcome.NONE, e.nav(Nav.LEFT));
        assertEquals(Outcome.ACTION, e.nav(Nav.RIGHT));
        assertEquals("reset", e.lastRow().key);
        e.nav(Nav.UP);
        assertNull("a move clears the last row", e.lastRow());
        // RIGHT on gamma steps the range, which counts as a change.
        assertEquals(Outcome.CHANGED, e.nav(Nav.RIGHT));
        // Out-of-range indexes clamp to the last tab, sound, and its last row.
        e.selectRow(9, 9);
        assertEquals("clamped", "music", e.selectedRow().key);
        // reset goes back to the first tab with focus on the tab strip.
        e.reset();
        assertEquals(0, e.tabIndex());
        assertFalse(e.focusOnRows());
    }
}
