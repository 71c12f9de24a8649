/*
 * Turns named icons into Android Path objects by finding SVG-style path strings in IconData.DATA
 * and parsing them, then strokes those paths onto a Canvas scaled from a 24-unit grid. path()
 * parses an icon on its first request and caches the result under its name, including an empty
 * Path for names that are not found. draw() configures the caller's Paint for round-capped
 * strokes, draws inside a save/restore pair and then leaves the Paint in fill style with zero
 * width. The parser moves through the string with a one-element int array used as a cursor that
 * skip, num and flag all advance, and it turns arcs into cubic curves through arc.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import io.github.obleno.ds.core.IconData;

import java.util.HashMap;
import java.util.Map;

/**
 * Icons rendered as stroked vector paths on a 24×24 grid.
 */
public final class Icons {

    /**
     * Keyed by icon name and only touched from the synchronized path(), so all access shares the
     * class lock. Callers receive the cached instance itself, so a change made to a returned Path
     * shows in every later draw.
     */
    private static final Map<String, Path> CACHE = new HashMap<>();

    private Icons() { }

    /** Path of the icon, in 24×24 grid units (cached; empty if unknown). */
    public static synchronized Path path(String name) {
        Path p = CACHE.get(name);
        if (p == null) {
            p = new Path();
            // Linear scan in which the first entry whose name matches wins; e[1] holds that
            // entry's path data.
            for (String[] e : IconData.DATA) {
                if (e[0].equals(name)) {
                    parse(e[1], p);
                    break;
                }
            }
            // Unknown names are cached too, as an empty Path, so later lookups of the same name
            // skip the scan.
            CACHE.put(name, p);
        }
        return p;
    }

    public static boolean has(String name) {
        // Reads the data directly rather than the cache, so it returns false for names that path()
        // has cached as empty.
        for (String[] e : IconData.DATA) if (e[0].equals(name)) return true;
        return false;
    }

    /** Draws an icon with its top-left corner at (cx, cy) and side `size`.
     *  `strokeW` is the width in grid units (24×24). */
    public static void draw(Canvas c, String name, float cx, float cy, float size,
                            int fg, float strokeW, Paint scratch) {
        // save/restore undoes the translate and scale, so the caller's canvas matrix is unchanged
        // after drawing.
        c.save();
        c.translate(cx, cy);
        // Example: size 48 gives s = 2, so a 24-unit glyph fills 48 pixels and a stroke of 2 grid
        // units becomes 4 pixels, because the stroke width scales with the canvas.
        float s = size / 24f;
        c.scale(s, s);
        scratch.setStyle(Paint.Style.STROKE);
        scratch.setStrokeWidth(strokeW);
        scratch.setStrokeCap(Paint.Cap.ROUND);
        scratch.setStrokeJoin(Paint.Join.ROUND);
        scratch.setColor(fg);
        c.drawPath(path(name), scratch);
        c.restore();
        // Leaves scratch as a fill paint with zero width, but its colour stays fg, so callers that
        // reuse it must set their own colour.
        scratch.setStyle(Paint.Style.FILL);
        scratch.setStrokeWidth(0f);
    }

    public static void draw(Canvas c, String name, float cx, float cy, float size, int fg, Paint scratch) {
        draw(c, name, cx, cy, size, fg, STROKE, scratch);
    }

    /** Default stroke width, in grid units. */
    public static final float STROKE = 2f;

    // ═══════ Minimal SVG path data parser (M L H V C S Q T A Z, rel) ═══════

    private static void parse(String d, Path p) {
        // A one-element array serves as a mutable cursor that skip, num and flag advance in place.
        int[] i = {0};
        int n = d.length();
        // x,y is the current point and sx,sy is the start of the current subpath, which Z
        // restores.
        float x = 0, y = 0, sx = 0, sy = 0;
        float lcx = 0, lcy = 0;            // last control point (smooth C/S, Q/T)
        char cmd = 0, pcmd = 0;
        while (true) {
            skip(d, i);
            if (i[0] >= n) break;
            char c = d.charAt(i[0]);
            char cc;
            if (Character.isLetter(c)) {
                cc = c; i[0]++;
                // After Z, pcmd 'Z' keeps a following S or T from reflecting a stale control
                // point.
                if (cc == 'z' || cc == 'Z') { p.close(); x = sx; y = sy; cmd = cc; pcmd = 'Z'; continue; }
            } else {
                // Numbers with no command before them end parsing; otherwise the previous command
                // repeats, and a repeated moveto turns into lineto, as SVG specifies.
                if (cmd == 0) break;
                cc = (cmd == 'M') ? 'L' : (cmd == 'm') ? 'l' : cmd;
            }
            boolean rel = Character.isLowerCase(cc);
            char u = Character.toUpperCase(cc);
            // Relative commands add the current point to each coordinate, while absolute ones add
            // zero.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (u) {
                case 'M': x = ox + num(d, i); y = oy + num(d, i); p.moveTo(x, y); sx = x; sy = y; break;
                case 'L': x = ox + num(d, i); y = oy + num(d, i); p.lineTo(x, y); break;
                case 'H': x = ox + num(d, i); p.lineTo(x, y); break;
                case 'V': y = oy + num(d, i); p.lineTo(x, y); break;
                case 'C': {
                    float x1 = ox + num(d, i), y1 = oy + num(d, i);
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    float x3 = ox + num(d, i), y3 = oy + num(d, i);
                    p.cubicTo(x1, y1, x2, y2, x3, y3); lcx = x2; lcy = y2; x = x3; y = y3; break;
                }
                case 'S': {
                    // The first control point is the previous cubic's second control point
                    // reflected about the current point, but only after C or S. Example: current
                    // point (10,10) and last control point (8,6) give (12,14).
                    float rx = (pcmd == 'C' || pcmd == 'S') ? 2 * x - lcx : x;
                    float ry = (pcmd == 'C' || pcmd == 'S') ? 2 * y - lcy : y;
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    float x3 = ox + num(d, i), y3 = oy + num(d, i);
                    p.cubicTo(rx, ry, x2, y2, x3, y3); lcx = x2; lcy = y2; x = x3; y = y3; break;
                }
                case 'Q': {
                    float x1 = ox + num(d, i), y1 = oy + num(d, i);
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    p.quadTo(x1, y1, x2, y2); lcx = x1; lcy = y1; x = x2; y = y2; break;
                }
                case 'T': {
                    // Same reflection as S, applied to the previous quadratic's control point and
                    // only after Q or T.
                    float x1 = (pcmd == 'Q' || pcmd == 'T') ? 2 * x - lcx : x;
                    float y1 = (pcmd == 'Q' || pcmd == 'T') ? 2 * y - lcy : y;
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    p.quadTo(x1, y1, x2, y2); lcx = x1; lcy = y1; x = x2; y = y2; break;
                }
                case 'A': {
                    // The relative origin is never added to the radii or the rotation; only the
                    // endpoint gets it.
                    float rx = num(d, i), ry = num(d, i), rot = num(d, i);
                    boolean large = flag(d, i), sweep = flag(d, i);
                    float x2 = ox + num(d, i), y2 = oy + num(d, i);
                    arc(p, x, y, rx, ry, rot, large, sweep, x2, y2);
                    x = x2; y = y2; break;
                }
                // An unknown letter stops parsing, and the segments already added stay in the
                // path.
                default: return;   // unknown: stop
            }
            // cmd keeps its case so implicit repeats stay relative or absolute, while pcmd is the
            // uppercase form that S and T test.
            cmd = cc; pcmd = u;
        }
    }

    private static void skip(String d, int[] i) {
        while (i[0] < d.length() && (d.charAt(i[0]) == ' ' || d.charAt(i[0]) == ',' || d.charAt(i[0]) == '\n')) i[0]++;
    }

    private static boolean flag(String d, int[] i) {
        skip(d, i);
        // Reads exactly one character, so flags written together like "01" parse as two flags. Any
        // character other than '1' means false, and the cursor advances even past the end.
        boolean v = i[0] < d.length() && d.charAt(i[0]) == '1';
        i[0]++;
        return v;
    }

    private static float num(String d, int[] i) {
        skip(d, i);
        // Accepts an optional sign, digits and at most one dot, so "1.5.5" reads as 1.5 and then
        // .5, and "-.5-1" reads as -0.5 and then -1. Exponents are not read.
        int p0 = i[0], n = d.length(), k = p0;
        if (k < n && (d.charAt(k) == '-' || d.charAt(k) == '+')) k++;
        boolean dot = false;
        while (k < n) {
            char ch = d.charAt(k);
            if (ch >= '0' && ch <= '9') { k++; }
            else if (ch == '.' && !dot) { dot = true; k++; }
            else break;
        }
        i[0] = k;
        // When no character was consumed, it returns 0 and leaves the cursor where it was.
        return k > p0 ? Float.parseFloat(d.substring(p0, k)) : 0f;
    }

    /** SVG `A` segment → cubic Béziers (endpoint to center parameterization). */
    private static void arc(Path path, float x1, float y1, float rxg, float ryg, float xAxis,
                            boolean large, boolean sweep, float x2, float y2) {
        double rx = Math.abs(rxg), ry = Math.abs(ryg);
        // A zero radius or coincident endpoints reduce the arc to a straight line, as the SVG arc
        // rules require.
        if (rx == 0 || ry == 0 || (x1 == x2 && y1 == y2)) { path.lineTo(x2, y2); return; }
        double phi = Math.toRadians(xAxis), cosP = Math.cos(phi), sinP = Math.sin(phi);
        double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
        // Rotates half of the chord into the ellipse's axis frame.
        double x1p = cosP * dx + sinP * dy, y1p = -sinP * dx + cosP * dy;
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // Radii too small to span the endpoints are scaled up until the ellipse just fits.
        // Example: rx = ry = 1 between (0,0) and (4,0) gives lambda 4, so both radii become 2.
        if (lambda > 1) { double s = Math.sqrt(lambda); rx *= s; ry *= s; }
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // Comparing large with sweep picks one of the two possible centres, and max(0, …) absorbs
        // small negative values from rounding.
        double coef = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / den));
        double cxp = coef * (rx * y1p / ry), cyp = coef * (-(ry * x1p / rx));
        double cx = cosP * cxp - sinP * cyp + (x1 + x2) / 2.0;
        double cy = sinP * cxp + cosP * cyp + (y1 + y2) / 2.0;
        double th1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double dth = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - th1;
        // Makes the sign of the swept angle agree with the sweep flag.
        if (!sweep && dth > 0) dth -= 2 * Math.PI;
        if (sweep && dth < 0) dth += 2 * Math.PI;
        // Uses one cubic per quarter turn or less, and the epsilon keeps an exact 90° from
        // becoming two segments. Example: dth = π gives 2 segments of π/2 each.
        int segs = (int) Math.ceil(Math.abs(dth) / (Math.PI / 2) - 1e-9);
        double step = dth / Math.max(1, segs);
        // Distance along the tangent to each control point for a cubic that approximates a
        // circular arc of angle step.
        double t = Math.tan(step / 4) * 4.0 / 3.0;
        for (int s = 0; s < segs; s++) {
            double a1 = th1 + s * step, a2 = a1 + step;
            double ca1 = Math.cos(a1), sa1 = Math.sin(a1), ca2 = Math.cos(a2), sa2 = Math.sin(a2);
            // Points on the unit circle; the loop below scales them by the radii, rotates them by
            // phi and shifts them to the centre.
            double[] d6 = {
                ca1 - t * sa1, sa1 + t * ca1,
                ca2 + t * sa2, sa2 - t * ca2,
                ca2, sa2
            };
            float[] f = new float[6];
            for (int k = 0; k < 6; k += 2) {
                double ex = d6[k], ey = d6[k + 1];
                f[k] = (float) (cx + rx * ex * cosP - ry * ey * sinP);
                f[k + 1] = (float) (cy + rx * ex * sinP + ry * ey * cosP);
            }
            path.cubicTo(f[0], f[1], f[2], f[3], f[4], f[5]);
        }
    }
}
