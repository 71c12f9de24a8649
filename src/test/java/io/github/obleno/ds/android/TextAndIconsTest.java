/*
 * Robolectric tests for text lookup, the theme and font config, and the icon table and its private
 * SVG path parser. The icon checks compare computed path bounds against expected boxes. tearDown
 * clears the installed bundle so lookups in other tests are not affected.
 */
package io.github.obleno.ds.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.TextBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** DsText lookups (job 15), DsConfig and the icons (job 19). */
@RunWith(RobolectricTestRunner.class)
public class TextAndIconsTest {
    /**
     * Application context used for string, style and font lookups.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TextBundle.install(null);
    }

    @Test
    public void textsComeFromTheBundleThenTheStrings() {
        TextBundle b = new TextBundle();
        // The bundle overrides the packaged "ds_back" string. "ds_close" has no bundle entry, so
        // it comes from the string resources.
        b.put("ds_back", "en", "Return");
        b.put("greet", "en", "Hello @back, @menu_play@nothing!");
        TextBundle.install(b);
        assertEquals("Return", DsText.get(c, "ds_back"));
        assertEquals("Close", DsText.get(c, "ds_close"));
        assertEquals("", DsText.get(c, "no_such_text"));
        // Each "@name" resolves as the text "ds_name" or "name". So "@back" gives "Return",
        // "@menu_play" gives "Play" and "@nothing" gives an empty string, which yields "Hello
        // Return, Play!".
        assertEquals("Hello Return, Play!", DsText.token(c, DsText.get(c, "greet")));
        // Characters that are special in regex replacements pass through unchanged.
        assertEquals("$1 \\ plain", DsText.token(c, "$1 \\ plain"));
        assertEquals("", DsText.token(c, null));
        assertEquals("en", DsText.tag(c).substring(0, 2));
        // style returns a resource id, and 0 when no style has that name.
        assertNotEquals(0, DsText.style(c, "ds_DialogTheme"));
        assertEquals(0, DsText.style(c, "no_such_style"));
    }

    @Test
    public void configInstallsThemeAndFonts() {
        Typeface face = Typeface.create("serif", Typeface.ITALIC);
        DsConfig.install(GameTheme.street(), new DsConfig.Fonts() {
            @Override public Typeface title(Context ctx) { return face; }
            @Override public Typeface body(Context ctx) { return face; }
        });
        assertSame(GameTheme.street(), DsConfig.theme());
        assertSame(face, DsConfig.title(c));
        assertSame(face, DsConfig.body(c));
        // With null fonts, the title falls back to DEFAULT_BOLD and the body to DEFAULT.
        DsConfig.install(GameTheme.rayman(), null);
        assertSame(Typeface.DEFAULT_BOLD, DsConfig.title(c));
        assertSame(Typeface.DEFAULT, DsConfig.body(c));
    }

    private static RectF bounds(Path p) {
        RectF r = new RectF();
        // Bounds include curve control points, which the last parser assertion relies on.
        p.computeBounds(r, true);
        return r;
    }

    @Test
    public void everyIconTheCodeUsesHasAShape() {
        String[] used = {"play", "sliders-horizontal", "folder-open", "log-out", "lock", "shield-check",
                "folder-search", "download", "info", "circle-check", "circle-x", "triangle-alert", "refresh-cw",
                "copy", "x", "check", "file-text", "monitor", "layout-grid", "scale", "sparkles", "eye", "gauge",
                "activity", "memory-stick", "cpu", "database-backup", "flask-conical", "gamepad-2",
                "chevron-right", "chevron-down", "chevron-left"};
        for (String name : used) {
            assertTrue(name, Icons.has(name));
            RectF r = bounds(Icons.path(name));
            // Every used icon must have bounds wider and taller than 4 units, starting at x ≥ 0
            // and ending at y ≤ 24.
            assertTrue(name + " " + r, r.width() > 4 && r.height() > 4 && r.left >= 0 && r.bottom <= 24);
        }
        assertFalse(Icons.has("nope"));
        // An unknown name gives an empty path rather than null.
        assertTrue(Icons.path("nope").isEmpty());
        // The same Path instance comes back on each call, so parsed paths are cached per name.
        assertSame(Icons.path("info"), Icons.path("info"));
    }

    private static Path parse(String d) throws Exception {
        // parse is private and static. It is reached by reflection and writes into the Path it is
        // given.
        Method m = Icons.class.getDeclaredMethod("parse", String.class, Path.class);
        m.setAccessible(true);
        Path p = new Path();
        m.invoke(null, d, p);
        return p;
    }

    @Test
    public void pathParserReadsRelativeCommandsArcsAndClosing() throws Exception {
        // Relative m starts the pen at (2,3). h10, v10 and h-10 trace a box from 2..12 by 3..13.
        assertEquals(new RectF(2, 3, 12, 13), bounds(parse("m2 3h10v10h-10z")));
        // After z the pen is back at the start, so the relative l starts there.
        assertEquals(new RectF(2, 2, 6, 6), bounds(parse("M2 2L4 2zl4 4")));
        // Two half arcs make a full circle of radius 5 around (10,10).
        RectF circle = bounds(parse("M5 10a5 5 0 1 0 10 0a5 5 0 1 0 -10 0"));
        assertEquals(5, circle.left, 0.01);
        assertEquals(15, circle.bottom, 0.01);
        assertEquals(5, circle.top, 0.01);
        // Radii too small are scaled up: still a half circle from (0,0) to (8,0).
        assertEquals(-4, bounds(parse("M0 0A1 1 0 0 1 8 0")).top, 0.01);
        // Extra pairs after m repeat as relative lines; numbers run together.
        assertEquals(new RectF(1, 0.5f, 3.5f, 3), bounds(parse("m1 1 1 2 1-2.5.5.5")));
        // S mirrors the last control point of C to (12,-4); the bounds take in control points.
        assertEquals(new RectF(0, -4, 16, 4), bounds(parse("M0 0C0 0 4 4 8 0S12 0 16 0")));
    }
}
