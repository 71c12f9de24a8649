package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/**
 * Rendering context shared by the Design System components.
 *
 * <p>Supplies what every component needs: the active {@link GameTheme}, cq scale
 * helpers (dimensions are given in units multiplied by the live {@code u}),
 * the resolved typefaces, the safe-area insets and the small drawing
 * primitives repeated across components.
 */
public final class DsKit {

    public final Context context;
    public final GameTheme t;

    /** Live cq scale: units → pixels. */
    public final float u;

    /** Minimum touch target in dp. */
    public static final int TOUCH_DP = DsMetrics.TOUCH_DP;

    public final float density;

    /** Title face for headers and labels, body face for running text. */
    public final Typeface title;
    public final Typeface body;

    /** Safe-area insets. */
    public final Rect gap = new Rect();

    /**
     * Scratch rect overwritten by every rect() call, so drawing allocates nothing; a kit's rect()
     * calls must not overlap.
     */
    private final RectF box = new RectF();

    public DsKit(Context context, GameTheme t, float u, Typeface title, Typeface body) {
        this.context = context;
        this.t = t;
        this.u = u;
        this.title = title;
        this.body = body;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Kit bound to an existing {@link HomeUi}: shares its resolved
     * {@code u}, typefaces, theme and safe-area insets instead of re-deriving
     * them.
     */
    public static DsKit of(HomeUi ui) {
        // Constructor order is title face, then body face, so ui.display becomes the title face
        // and ui.ui the body face.
        DsKit k = new DsKit(ui.activity, ui.theme, ui.u, ui.display, ui.ui);
        k.gap.set(ui.gap);
        return k;
    }

    /** cq units → pixels, by the live {@code u}. */
    public float cq(float units) {
        return units * u;
    }

    /** Size in pixels, but never below the {@link #TOUCH_DP} touch target. */
    public int touch(float units) {
        // Example: u=3 and 10 units give 30 px, but density 2.75 floors the result at
        // round(2.75*48)=132 px.
        return Math.max(Math.round(cq(units)), Math.round(density * TOUCH_DP));
    }

    // ── draw primitives (paints passed in, not owned: each View owns its  ──
    //    Paint so draws stay allocation-free) ───────────────────────────────

    public void rect(Canvas g, float x1, float y1, float x2, float y2, float radius, Paint p) {
        // Radius is given in cq units and capped at half the shorter side. Example: u=2 and radius
        // 8 give 16 px, but a 20 px tall box caps it at 10.
        float r = Math.min(cq(radius), Math.min(x2 - x1, y2 - y1) / 2f);
        box.set(x1, y1, x2, y2);
        g.drawRoundRect(box, r, r, p);
    }

    /** Baseline y such that text of {@code p} is vertically centered at {@code cy}. */
    public static float baseline(Paint p, float cy) {
        // Ascent is negative and descent positive. Example: ascent -20 and descent 6 give cy + 7.
        return cy - (p.descent() + p.ascent()) / 2f;
    }

    /** Configure {@code p} for text in the given face/size/color and return it. */
    public Paint text(Paint p, Typeface face, float fontCq, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(face);
        p.setTextSize(cq(fontCq));
        p.setColor(color);
        return p;
    }

    /**
     * A TextView label in the body face, sized in cq units, without font
     * padding so vertical centering follows the geometry.
     * Title-face labels use {@link #titleLabel}.
     */
    public TextView label(String text, float sizeCq, int color) {
        TextView v = new TextView(context);
        v.setText(text);
        // Pixel units, so the user's font scale is not applied on top of the cq size.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, cq(sizeCq));
        v.setTextColor(color);
        v.setTypeface(body);
        v.setIncludeFontPadding(false);
        return v;
    }

    /**
     * A title-face label with the theme's letter spacing, upper-cased when the
     * theme's {@code upperTitle} is set. Use {@link #label} for running text.
     */
    public TextView titleLabel(String text, float sizeCq, int color) {
        // Locale.ROOT keeps upper-casing independent of the device locale.
        TextView v = label(t.upperTitle ? text.toUpperCase(java.util.Locale.ROOT) : text,
                sizeCq, color);
        v.setTypeface(title);
        v.setLetterSpacing(t.titleSpacing);
        return v;
    }

    /** Replace the alpha channel of {@code color} with {@code a} (0..1). */
    public static int alpha(int color, float a) {
        // Example: a=0.45 gives (int)114.75=114 (0x72), so 0xFF102030 becomes 0x72102030.
        return (color & 0x00FFFFFF) | ((int) (a * 255) << 24);
    }
}
