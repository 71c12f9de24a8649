package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tree-driven options menu. <b>PURE Java: no Android imports</b> — everything
 * platform specific comes through {@link ValueStore} (storage) and {@link OptionsEnv}
 * (game specific capabilities/texts).
 *
 * <p>The tree is built ONCE at construction (rows filtered by env flags).
 * Value texts are translation {@code @tokens} resolved by the caller.
 *
 * <p>Navigation model: a left column lists TABS; entering a tab focuses its column of ROWS.
 */
public class OptionsEngine {

    /** Option types. */
    public enum Kind { CHOICE, BOOL, RANGE, ACTION, INFO }

    /** Navigation events (mapped by each surface from its own keys). */
    public enum Nav { UP, DOWN, LEFT, RIGHT, SELECT, BACK, PREV_TAB, NEXT_TAB }

    /** What a navigation step asks the caller to do. CHANGED means a stored value changed. */
    public enum Outcome { NONE, MOVED, CHANGED, ACTION, CLOSE }

    /** A row of the live tree. */
    public static final class Row {
        public final OptionSpec spec;
        /** Key of the stored value. */
        public final String key;
        /** Captured from the spec. */
        public final Kind kind;
        public final boolean restart, experimental;
        /** RANGE bounds and step, captured from the spec. */
        public final int min, max, step;
        /**
         * Kind, flags and RANGE bounds are copied once, so later edits to the spec's fields do not
         * reach them. label, sub and icon are read through the spec on each call.
         */
        Row(OptionSpec spec) {
            this.spec = spec;
            this.key = spec.key;
            this.kind = spec.kind;
            this.restart = spec.restart;
            this.experimental = spec.experimental;
            this.min = spec.min;
            this.max = spec.max;
            this.step = spec.step;
        }
        public String label() { return spec.label; }
        public String sub() { return spec.sub; }
        public String icon() { return spec.icon; }
    }

    /** A tab over the live rows. */
    public static final class Tab {
        public final String key, icon, title, sub, warning;
        public final List<Row> rows;
        Tab(TabSpec spec, List<Row> rows) {
            this.key = spec.key; this.icon = spec.icon; this.title = spec.title; this.sub = spec.sub;
            this.warning = spec.warning; this.rows = rows;
        }
    }

    private final List<Tab> tabs = new ArrayList<Tab>();
    protected final ValueStore store;
    protected final OptionsEnv env;
    private int tab, row;
    private boolean inRows;
    private Row lastRow;

    /** @param tabs the declared tree (rows whose flag env denies are dropped; empty tabs too). */
    public OptionsEngine(List<TabSpec> tabs, ValueStore store, OptionsEnv env) {
        this.store = store;
        this.env = env;
        for (TabSpec ts : tabs) {
            List<Row> rows = new ArrayList<Row>();
            for (OptionSpec s : ts.rows) {
                // Flags are asked only here. A flag that changes later adds or drops no rows until
                // a new engine is built.
                if (!s.when.isEmpty() && !env.flag(s.when)) continue;
                rows.add(new Row(s));
            }
            // Every kept tab has at least one row, so the modulo by nrows in nav never divides by
            // zero.
            if (!rows.isEmpty()) this.tabs.add(new Tab(ts, rows));
        }
    }

    /** The live tree (read-only). */
    public List<Tab> tabs() { return Collections.unmodifiableList(tabs); }

    /** The active tab. */
    public Tab tab() { return tabs.get(tab); }

    /** Active tab index. */
    public int tabIndex() { return tab; }

    /** Focused row index within the active tab. */
    public int rowIndex() { return row; }

    /** True while focus sits on the active tab's rows. */
    public boolean focusOnRows() { return inRows; }

    /** The focused row of the active tab. */
    public Row selectedRow() { return tabs.get(tab).rows.get(row); }

    /** The row last stepped by {@link #stepSelected}; cleared by each {@link #nav} call
     *  and by {@link #reset}. */
    public Row lastRow() { return lastRow; }

    public OptionsEnv env() { return env; }

    /** The first row with this key across all tabs, or null. */
    public Row find(String key) {
        Iterator<Tab> it = tabs.iterator();
        while (it.hasNext()) for (Row r : it.next().rows) if (r.key.equals(key)) return r;
        return null;
    }

    /** Every row key of the live tree, in order, without duplicates. */
    public List<String> allKeys() {
        List<String> keys = new ArrayList<String>();
        Iterator<Tab> it = tabs.iterator();
        while (it.hasNext()) for (Row r : it.next().rows) if (!keys.contains(r.key)) keys.add(r.key);
        return keys;
    }

    private List<OptionSpec.Choice> choicesOf(Row r) {
        // Dynamic rows ask the env on every call, so count, index and step all see the live set.
        return r.spec.dynamic ? env.choices(r.key) : r.spec.choices;
    }

    /** How many values the row cycles through: 2 for BOOL, the choice count for CHOICE, else 0. */
    public int count(Row r) {
        switch (r.kind) {
            case BOOL: return 2;
            case CHOICE: return choicesOf(r).size();
            default: return 0;
        }
    }

    public boolean boolValue(Row r) {
        // Anything but exactly "1", including null, reads as off.
        return "1".equals(store.get(r.key));
    }

    /** Stored value as an integer; 0 when missing/invalid. */
    public int intValue(Row r) {
        try {
            // A null stored value throws on trim and is caught, so missing and non-numeric values
            // both give 0.
            return Integer.parseInt(store.get(r.key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Stored value of a row, "" when missing. */
    public String value(Row r) {
        String v = store.get(r.key);
        return v != null ? v : "";
    }

    /** True while this row's restart-required setting differs from the session one. */
    public boolean restartPending(Row r) {
        return r.restart && env.restartPending(r.key);
    }

    /** The text or token shown as the row's current value; an external text from the env wins. */
    public String valueText(Row r) {
        String ext = env.external(r.key);
        if (ext != null && !ext.isEmpty()) return ext;
        switch (r.kind) {
            case BOOL: return boolValue(r) ? "@on" : "@off";
            case CHOICE: {
                List<OptionSpec.Choice> cs = choicesOf(r);
                // An unknown stored value maps to index 0, so the first choice's token is shown.
                int i = choiceIndex(r);
                // The current choice's token; "@choose" when it has none.
                return (i >= 0 && i < cs.size() && !cs.get(i).token.isEmpty()) ? cs.get(i).token : "@choose";
            }
            case ACTION: return "@cap_" + r.spec.caption;
            case RANGE: return intValue(r) + r.spec.unit;
            default: return "@choose";
        }
    }

    /** Token of each choice of a static CHOICE row; empty for other rows. */
    public List<String> choiceTokens(Row r) {
        List<String> out = new ArrayList<String>();
        if (r.kind != Kind.CHOICE || r.spec.dynamic) return out;
        for (OptionSpec.Choice c : r.spec.choices) out.add(c.token);
        return out;
    }

    /** Index of the current value among the row's choices (0 when not found or not a CHOICE). */
    public int choiceIndex(Row r) {
        if (r.kind != Kind.CHOICE) return 0;
        String cur = value(r);
        List<OptionSpec.Choice> cs = choicesOf(r);
        for (int i = 0; i < cs.size(); i++) if (cs.get(i).value.equals(cur)) return i;
        return 0;
    }

    public boolean disabled(Row r) {
        return disabledReason(r) != null;
    }

    /** Non-null = the row is disabled with this caption. INFO rows always answer "". */
    public String disabledReason(Row r) {
        // INFO rows get a non-null "", so disabled() is always true for them.
        return r.kind == Kind.INFO ? "" : env.disabledReason(r.key);
    }

    // --- editing ---

    /**
     * RANGE steps by its stride, BOOL toggles, CHOICE cycles with wrap-around.
     * ACTION, INFO and disabled rows never change.
     * @return true when a value was stored
     */
    public boolean step(Row r, int delta) {
        if (r.kind == Kind.ACTION || r.kind == Kind.INFO || disabled(r)) return false;
        if (r.kind == Kind.RANGE) return setRange(r, intValue(r) + delta * r.step);
        if (r.kind == Kind.BOOL) {
            // Toggles whatever the sign or size of delta.
            store.set(r.key, boolValue(r) ? "0" : "1");
            return true;
        }
        List<OptionSpec.Choice> cs = choicesOf(r);
        if (cs.isEmpty()) return false;
        int n = cs.size();
        int i = choiceIndex(r);
        // delta % n keeps the sign of delta, and adding n before the last modulo keeps the index
        // non-negative. Example: n=3, i=0, delta=-1 gives (0 - 1) + 3 = 2, and 2 % 3 = 2, the last
        // choice.
        store.set(r.key, cs.get(((i + delta % n) + n) % n).value);
        return true;
    }

    /** Sets a RANGE value, clamped to its bounds and snapped to the stride.
     *  @return true only when the stored value actually changed */
    public boolean setRange(Row r, int value) {
        if (r.kind != Kind.RANGE) return false;
        // Snaps to a multiple of step counted from zero, then clamps, so a bound that is not such
        // a multiple can itself be stored. Example: step 5, bounds 0..100, value 7: 7/5 = 1.4
        // rounds to 1, so 5 is stored.
        int v = Math.max(r.min, Math.min(r.max, Math.round(value / (float) r.step) * r.step));
        // An equal value is not rewritten, so stepping at a bound reports no change.
        if (v == intValue(r)) return false;
        store.set(r.key, String.valueOf(v));
        return true;
    }

    /** Resets every row of the named tab to its declared default, unless
     *  {@link ValueStore#resetTab} handles the whole tab. ACTION/INFO rows and rows
     *  without a default are skipped. */
    public void resetTab(String tabKey) {
        // When the store handles the tab, no row default is applied.
        if (store.resetTab(tabKey)) return;
        // Every tab with this key is reset, not only the first.
        for (Tab t : tabs) if (t.key.equals(tabKey)) {
            for (Row r : t.rows) {
                if (r.kind == Kind.ACTION || r.kind == Kind.INFO) continue;
                if (!r.spec.def.isEmpty()) store.set(r.key, r.spec.def);
            }
        }
    }

    // --- navigation ---

    /** Selects a tab (index clamped) and its first row. */
    public void selectTab(int i) {
        // Clamps rather than wraps, since nav does the wrapping. row goes back to 0 while inRows
        // stays as it was.
        tab = Math.max(0, Math.min(tabs.size() - 1, i));
        row = 0;
    }

    /** Focuses a specific row of a tab, with focus on the rows. Indices are clamped. */
    public void selectRow(int tabIndex, int rowIndex) {
        selectTab(tabIndex);
        row = Math.max(0, Math.min(tabs.get(tab).rows.size() - 1, rowIndex));
        inRows = true;
    }

    /** Back to the first tab, focus on the tab column. */
    public void reset() { tab = 0; row = 0; inRows = false; lastRow = null; }

    /** Tab-column focus moves tabs, row focus moves rows and steps values; Back steps
     *  rows→tabs and reports CLOSE from the tab column. */
    public Outcome nav(Nav n) {
        // Cleared first, so after a plain move lastRow is null and only a step sets it.
        lastRow = null;
        int nrows = tabs.get(tab).rows.size();
        switch (n) {
            case PREV_TAB:
            case NEXT_TAB:
                // Adding tabs.size() keeps the index non-negative: from tab 0 of 3, PREV_TAB gives
                // (0 - 1 + 3) % 3 = 2.
                selectTab((tab + (n == Nav.PREV_TAB ? -1 : 1) + tabs.size()) % tabs.size());
                return Outcome.MOVED;
            case UP:
            case DOWN: {
                int d = n == Nav.UP ? -1 : 1;
                if (inRows) row = (row + d + nrows) % nrows;
                else selectTab((tab + d + tabs.size()) % tabs.size());
                return Outcome.MOVED;
            }
            case LEFT:
            case RIGHT:
                if (!inRows) {
                    if (n == Nav.RIGHT) { inRows = true; return Outcome.MOVED; }
                    return Outcome.NONE;
                }
                return stepSelected(n == Nav.LEFT ? -1 : 1);
            case SELECT:
                if (!inRows) { inRows = true; return Outcome.MOVED; }
                // SELECT only steps forward, so it fires an ACTION row and cycles a CHOICE.
                return stepSelected(1);
            default: // BACK
                if (inRows) { inRows = false; return Outcome.MOVED; }
                return Outcome.CLOSE;
        }
    }

    /** Steps the focused row: INFO never changes, ACTION reports ACTION on a forward step. */
    public Outcome stepSelected(int dir) {
        Row r = selectedRow();
        // Set before the kind checks, so INFO and ACTION rows are recorded too.
        lastRow = r;
        if (r.kind == Kind.INFO) return Outcome.NONE;
        if (r.kind == Kind.ACTION) return dir > 0 ? Outcome.ACTION : Outcome.NONE;
        return step(r, dir) ? Outcome.CHANGED : Outcome.NONE;
    }
}
