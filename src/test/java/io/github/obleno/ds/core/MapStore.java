/*
 * Backs both the value store and the options environment with public maps and fields that a test
 * fills in directly before driving the engine. Reads and writes of values go to values. Every
 * other answer comes from the matching map or field, so a test changes what the engine sees just
 * by editing them.
 */
package io.github.obleno.ds.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A caller's store and environment kept in maps, for the engine and the panel. */
public class MapStore implements ValueStore, OptionsEnv {
    public final Map<String, String> values = new HashMap<>();
    public final Map<String, String> disabled = new HashMap<>(), external = new HashMap<>();
    public final Map<String, List<OptionSpec.Choice>> dynamic = new HashMap<>();
    public boolean handlesReset, restart;
    public String hiddenFlag = "";

    @Override public String get(String key) { return values.get(key); }
    @Override public void set(String key, String value) { values.put(key, value); }
    @Override public boolean resetTab(String tabKey) { return handlesReset; }
    /**
     * Every flag reads as on except the one named by hiddenFlag.
     */
    @Override public boolean flag(String flag) { return !flag.equals(hiddenFlag); }
    @Override public String cardSub(String key, int index) { return "sub" + index; }
    @Override public List<OptionSpec.Choice> choices(String key) { return dynamic.get(key); }
    @Override public String disabledReason(String key) { return disabled.get(key); }
    @Override public String external(String key) { return external.get(key); }
    @Override public boolean restartPending(String key) { return restart; }
}
