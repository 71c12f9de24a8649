/*
 * Draws a select-style box: a rounded plate, an optional leading icon, the value in fake-bold body
 * text, and a chevron held at the right edge. onMeasure and onDraw set up the text the same way
 * through textW's style, so the measured width matches what is drawn. setValue and setIcon request
 * relayout because both change that width.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;

/** SelectBox: bold value with an optional leading icon and a trailing chevron. */
public final class SelectBox extends DsView {
    /**
     * Starts as an empty string, so measuring and drawing have text to use before setValue is
     * called.
     */
    private String value = "";
    /**
     * Null means no leading icon, and both measure and draw then leave out the icon slot and its
     * gap.
     */
    private String icon;

    public SelectBox(DsKit k) { super(k); }
    public void setIcon(String name) { icon = name; requestLayout(); }
    /**
     * Relayout only when the text differs, since width depends on it, but the box repaints either
     * way.
     */
    public void setValue(String v) { if (!v.equals(value)) { value = v; requestLayout(); } invalidate(); }

    /**
     * Uses the same body size and fake bold as onDraw so the width matches the drawn text, then
     * turns bold off because paint is shared with the drawing code.
     */
    private float textW() {
        k.text(paint, k.body, DsMetrics.T_BODY, k.t.fg);
        paint.setFakeBoldText(true);
        float w = paint.measureText(value);
        paint.setFakeBoldText(false);
        return w;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // +1px headroom against float rounding slop.
        float w = k.cq(DsMetrics.SELECT_PAD) * 2 + textW() + k.cq(DsMetrics.SELECT_ARROW_GAP)
                + k.cq(DsMetrics.SELECT_ARROW)
                + (icon != null ? k.cq(DsMetrics.SELECT_LEAD) + k.cq(DsMetrics.SELECT_LEAD_GAP) : 0);
        // SELECT_MIN_W is a floor, so a short or empty value still gives a box at least that wide.
        w = Math.max(w, k.cq(DsMetrics.SELECT_MIN_W));
        setMeasuredDimension((int) Math.ceil(w) + 1, k.touch(DsMetrics.CONTROL_H));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = Math.min(getHeight(), k.cq(DsMetrics.CONTROL_H)), top = (getHeight() - h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isPressed() ? k.t.surface2 : k.t.surface);
        // A muted box keeps its rest or pressed colour but at 60% alpha.
        if (muted()) paint.setColor(DsKit.alpha(paint.getColor(), 0.6f));
        k.rect(c, 0, top, w, top + h, k.t.rSm, paint);
        float pad = k.cq(DsMetrics.SELECT_PAD), arrow = k.cq(DsMetrics.SELECT_ARROW), x = pad;
        if (icon != null) {
            float sz = k.cq(DsMetrics.SELECT_LEAD);
            Icons.draw(c, icon, x, top + (h - sz) / 2f, sz, shade(k.t.dim), paint);
            x += sz + k.cq(DsMetrics.SELECT_LEAD_GAP);
        }
        k.text(paint, k.body, DsMetrics.T_BODY, shade(k.t.fg));
        paint.setFakeBoldText(true);
        c.drawText(value, x, DsKit.baseline(paint, top + h / 2f), paint);
        paint.setFakeBoldText(false);
        // The chevron is anchored to the right edge minus padding, not to the end of the text, so
        // any extra width from the minimum shows as space between value and chevron.
        Icons.draw(c, "chevron-down", w - pad - arrow, top + (h - arrow) / 2f, arrow, shade(k.t.dim), paint);
    }
}
