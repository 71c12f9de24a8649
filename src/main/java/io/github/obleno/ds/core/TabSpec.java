/*
 * Describes one tab of the options tree: keys, default caption keys derived from the tab key, a
 * warning token and an ordered, growable list of rows that OptionsEngine filters once at
 * construction.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A left-column tab: header + caption keys and its ordered rows. */
public final class TabSpec {

    public final String key, icon;
    public String title, sub;
    public String warning = "";
    public final List<OptionSpec> rows;

    /** Defaults: tab_<key> and tab_<key>_sub. */
    public TabSpec(String key, String icon, OptionSpec... rows) {
        this.key = key;
        this.icon = icon;
        this.title = "tab_" + key;
        this.sub = "tab_" + key + "_sub";
        this.rows = new ArrayList<OptionSpec>(Arrays.asList(rows));
    }

    public TabSpec warning(String token) { this.warning = token; return this; }
    /**
     * Rows added after an engine is built from this tab never appear, because the engine reads
     * rows only in its constructor.
     */
    public TabSpec add(OptionSpec row) { this.rows.add(row); return this; }
}
