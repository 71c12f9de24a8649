/*
 * Mutable holder for the home screen's texts, menu side and ordered menu items. The string fields
 * start empty, and item appends in call order and returns this for chaining.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.List;

/** Dados consumidos pelo shell da home do DS. */
public final class HomeSpec {
    public String kicker = "", subtitle = "", title = "", logoAsset = "";
    public String version = "", hintSelect = "", hintBack = "", details = "";
    public boolean menuRight;
    public final List<Item> items = new ArrayList<>();

    public HomeSpec item(String key, String icon, String label, String hint) {
        items.add(new Item(key, icon, label, hint));
        return this;
    }

    public static final class Item {
        public final String key, icon, label, hint;
        public Item(String key, String icon, String label, String hint) {
            // Only hint is changed, from null to empty; the other fields keep a null if one is
            // passed.
            this.key = key; this.icon = icon; this.label = label; this.hint = hint == null ? "" : hint;
        }
    }
}
