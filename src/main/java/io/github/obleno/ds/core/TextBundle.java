package io.github.obleno.ds.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keyed, per-language text bundle. Values are literal text in their own language.
 *
 * <p>The empty instance is the safety net: every lookup answers "".
 */
public final class TextBundle {

    /** The installed bundle; {@link #install} swaps it. */
    private static volatile TextBundle active = new TextBundle();

    private final Map<String, Map<String, String>> byName = new HashMap<String, Map<String, String>>();

    private static String norm(String tag) {
        // A null tag counts as English, and "pt_BR" becomes "pt-br".
        return tag == null ? "en" : tag.replace('_', '-').toLowerCase(Locale.ROOT);
    }

    /** Stores a translated text; registers the region tag and, if not yet present, its bare language. */
    public void put(String name, String locale, String text) {
        Map<String, String> byLocale = byName.get(name);
        if (byLocale == null) {
            byLocale = new HashMap<String, String>();
            byName.put(name, byLocale);
        }
        String loc = norm(locale);
        byLocale.put(loc, text);
        int dash = loc.indexOf('-');
        // The first region tag of a language also fills the bare language, and later region tags
        // never replace it. After "pt-BR" then "pt-PT", a "pt" lookup answers the pt-BR text.
        if (dash > 0 && !byLocale.containsKey(loc.substring(0, dash))) {
            byLocale.put(loc.substring(0, dash), text);
        }
    }

    /** True if this exact name was registered. */
    public boolean has(String name) {
        return byName.containsKey(name);
    }

    /** Translation for a language, else its bare language, else English, else "". */
    public String get(String name, String locale) {
        Map<String, String> byLocale = byName.get(name);
        if (byLocale == null) return "";
        String loc = norm(locale);
        String hit = byLocale.get(loc);
        // "de-AT" tries de-at, then de, then en.
        if (hit == null && loc.indexOf('-') > 0) hit = byLocale.get(loc.substring(0, loc.indexOf('-')));
        if (hit == null) hit = byLocale.get("en");
        return hit != null ? hit : "";
    }

    /** Number of registered names. */
    public int size() { return byName.size(); }

    /** Replaces the installed bundle (null = empty bundle). */
    public static void install(TextBundle bundle) {
        // active is volatile, so other threads see the swapped bundle on their next active() call.
        active = bundle != null ? bundle : new TextBundle();
    }

    /** The installed bundle (never null). */
    public static TextBundle active() { return active; }
}
