package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One option row, described once: key, type, text keys and type-specific data. */
public final class OptionSpec {

    /** Technical key; also the key of the stored value in the {@link ValueStore}. */
    public final String key;
    /** Option type. Set by the bool/choice/range/action/info factories. */
    public final OptionsEngine.Kind kind;
    /** Label / hint keys. Defaults: opt_<key> and opt_<key>_sub, overridable via {@link #texts}. */
    public String label, sub;
    /** Icon of the row. */
    public String icon = "";
    /** Default value, applied by a tab reset. */
    public String def = "";
    /** Visibility flag: the row only enters the tree when env.flag(when) is true.
     *  Empty = always visible. */
    public String when = "";
    /** Caption key of an ACTION row, shown as "@cap_" + caption. */
    public String caption = "open";
    /** Widget: "", "cards" or "select". */
    public String control = "";
    /** Choices for kind CHOICE. Value = what gets stored. */
    public List<Choice> choices = Collections.emptyList();
    /** Tiles for control "cards". */
    public List<Card> cards = Collections.emptyList();
    /** RANGE bounds (inclusive) and step. */
    public int min, max, step = 1;
    /** Unit suffix appended to a RANGE value. */
    public String unit = "";
    /** Changing this setting needs a restart (see {@link OptionsEnv#restartPending}). */
    public boolean restart;
    /** Marks an experimental option. */
    public boolean experimental;
    /** Dynamic choices: current set served by the game through OptionsEnv.choices(key). */
    public boolean dynamic;

    /** A tile of a "cards" control: icon and subtitle key. */
    public static final class Card {
        public final String icon, sub;
        public Card(String icon, String sub) { this.icon = icon; this.sub = sub; }
    }

    /** A CHOICE option: stored value + display token. */
    public static final class Choice {
        /**
         * Compared with equals against the stored string, so it must match exactly, case included.
         */
        public final String value;
        public final String token;
        public Choice(String value, String token) { this.value = value; this.token = token; }
    }

    /**
     * Label and hint keys are derived here from the key. texts() can replace both afterwards.
     */
    private OptionSpec(String key, OptionsEngine.Kind kind) {
        this.key = key;
        this.kind = kind;
        this.label = "opt_" + key;
        this.sub = "opt_" + key + "_sub";
    }

    // --- factories (type chosen at construction) ---

    /** Boolean, default 1 (on). Use {@link #def} for a default-off toggle. */
    public static OptionSpec bool(String key) { return new OptionSpec(key, OptionsEngine.Kind.BOOL).def("1"); }
    /** Option choice. Default = first choice. */
    public static OptionSpec choice(String key, Choice... choices) {
        OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.CHOICE);
        // The varargs are copied into a growable list, so later writes to the passed array do not
        // reach the spec.
        s.choices = new ArrayList<Choice>(Arrays.asList(choices));
        // With no choices the default stays "", so a tab reset skips this row.
        if (choices.length > 0) s.def = choices[0].value;
        return s;
    }
    /** Numeric range with left/right step. */
    public static OptionSpec range(String key, int min, int max, int step, String unit) {
        OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.RANGE);
        // RANGE gets no default here. Unless def() is called, a tab reset leaves its stored value
        // alone.
        s.min = min; s.max = max; s.step = step; s.unit = unit; return s;
    }
    /** Row that triggers an action on confirm. */
    public static OptionSpec action(String key, String icon, String caption) {
        OptionSpec s = new OptionSpec(key, OptionsEngine.Kind.ACTION);
        // The caption becomes the row's value token "@cap_" + caption.
        s.icon = icon; s.caption = caption; return s;
    }
    /** Read-only row; never edited by the engine. */
    public static OptionSpec info(String key) { return new OptionSpec(key, OptionsEngine.Kind.INFO); }

    /** Shorthand for building a {@link Choice} in a {@link #choice} call. */
    public static Choice c(String value, String token) { return new Choice(value, token); }

    // --- modifiers (chainable) ---

    public OptionSpec restart() { this.restart = true; return this; }
    public OptionSpec experimental() { this.experimental = true; return this; }
    public OptionSpec when(String flag) { this.when = flag; return this; }
    /** Default if different from the type's natural one (BOOL=1, CHOICE=first). */
    public OptionSpec def(String value) { this.def = value; return this; }
    public OptionSpec icon(String icon) { this.icon = icon; return this; }
    /** Explicit keys when the convention does not fit. */
    public OptionSpec texts(String label, String sub) { this.label = label; this.sub = sub; return this; }
    /** Row whose choice set changes at runtime (the game serves it in env.choices). */
    public OptionSpec dynamic() { this.dynamic = true; return this; }
    /** Shows this row with the "cards" control and the given tiles. */
    public OptionSpec cards(Card... tiles) {
        // Sets the control and the tiles together. Calling select() afterwards switches the
        // control but keeps the tiles.
        this.control = "cards"; this.cards = new ArrayList<Card>(Arrays.asList(tiles)); return this;
    }
    /** Shows this row with the "select" control. */
    public OptionSpec select() { this.control = "select"; return this; }
}
