package io.github.obleno.ds.android;

import android.content.Context;

import io.github.obleno.ds.core.TextBundle;

/**
 * Text lookup for the Design System UI: the active {@link TextBundle} first,
 * Android's string resources as fallback.
 */
public final class DsText {
    private DsText() {}

    /** The bundle entry for {@code key}, or Android's strings.xml when the bundle lacks it. Never null. */
    public static String get(Context c, String key) {
        TextBundle text = TextBundle.active();
        // Bundle entries win over strings.xml, resolved for the current locale tag.
        if (text.has(key)) return text.get(key, tag(c));
        int id = c.getResources().getIdentifier(key, "string", c.getPackageName());
        // getIdentifier returns 0 for an unknown name, which maps to "" rather than a thrown
        // lookup.
        return id == 0 ? "" : c.getString(id);
    }

    /** BCP-47-ish tag of the active locale, e.g. "en", "es-ES". */
    public static String tag(Context c) {
        java.util.Locale l = c.getResources().getConfiguration().getLocales().get(0);
        // Only language and country are kept; script and variant are dropped. Example: Spanish in
        // Spain gives "es-ES".
        return l.getLanguage() + (l.getCountry().isEmpty() ? "" : "-" + l.getCountry());
    }

    /** Expand "@name" tokens: "ds_name" is looked up first, then "name";
     * tokens that resolve to nothing become empty. */
    private static final java.util.regex.Pattern PART =
            java.util.regex.Pattern.compile("@([A-Za-z0-9_]+)");

    public static String token(Context c, String spec) {
        // Null gives "", and text without '@' is returned as is without running the regex.
        if (spec == null || spec.indexOf('@') < 0) return spec == null ? "" : spec;
        java.util.regex.Matcher m = PART.matcher(spec);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String v = get(c, "ds_" + m.group(1));
            // The bare name is tried when the "ds_" form is missing or resolves to "".
            if (v.isEmpty()) v = get(c, m.group(1));
            // Quoted so '$' or '\' in looked-up text is not read as a group reference.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(v));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Resource id of the style {@code name} in the app's own package, or 0. */
    public static int style(Context c, String name) {
        return c.getResources().getIdentifier(name, "style", c.getPackageName());
    }
}
