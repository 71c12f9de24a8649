package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import io.github.obleno.ds.core.DsMetrics;

import java.util.ArrayList;
import java.util.List;

/** Segmented control: label-sized segments separated by gutters. Tap → pick(i). */
public final class Segmented extends DsView {
    public interface OnPick { void pick(int index); }

    private final List<String> labels = new ArrayList<>();
    private int on;
    private OnPick listener;
    private float scale = 1f;

    public Segmented(DsKit k) { super(k); }
    public void setOnPick(OnPick l) { listener = l; }

    /** Pure-state update: relayout only on a real labels change, invalidate always
     *  (selection movement is paint-only). */
    public void set(List<String> labels, int on) {
        if (!labels.equals(this.labels)) {
            this.labels.clear();
            this.labels.addAll(labels);
            requestLayout();
        }
        if (this.on != on) this.on = on;
        invalidate();
    }

    /**
     * Segment width is the label at the current scale plus cq(1.4) padding on each side, also
     * scaled. It also sets paint's text style.
     */
    private float segW(int i) {
        k.text(paint, k.body, DsMetrics.T_DESC * scale, k.t.fg);
        return paint.measureText(labels.get(i)) + k.cq(DsMetrics.SEG_PAD) * 2f * scale;
    }

    /**
     * Resets scale to 1 so the width is always measured unscaled. The total is two cq(0.30) end
     * insets, one cq(0.20) gutter per pair of segments, and every segment. With no labels it is
     * just the two insets.
     */
    private float natural() {
        scale = 1f;
        float w = 2 * k.cq(DsMetrics.SEG_INSET) + Math.max(0, labels.size() - 1) * k.cq(DsMetrics.SEG_GAP);
        for (int i = 0; i < labels.size(); i++) w += segW(i);
        return w;
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        float w = natural();
        int mode = MeasureSpec.getMode(wSpec);
        int sizeW = MeasureSpec.getSize(wSpec);
        // Only text and segment padding shrink by this factor, so the fixed insets and gutters are
        // taken out first. For example, a natural 300px with 20px fixed in 240px gives scale
        // 220/280. Draw and touch reuse it until the next measure.
        float fixed = 2 * k.cq(DsMetrics.SEG_INSET) + Math.max(0, labels.size() - 1) * k.cq(DsMetrics.SEG_GAP);
        if (mode != MeasureSpec.UNSPECIFIED && w > sizeW && sizeW > 0) { scale = Math.max(0f, sizeW - fixed) / Math.max(1f, w - fixed); w = sizeW; }
        setMeasuredDimension(Math.round(w), k.touch(DsMetrics.CONTROL_H));
    }

    private float plateH() { return Math.min(getHeight(), k.cq(DsMetrics.CONTROL_H)); }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = plateH(), top = (getHeight() - h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shade(k.t.surface));
        k.rect(c, 0, top, w, top + h, k.t.rMd, paint);
        float x = k.cq(DsMetrics.SEG_INSET), gap = k.cq(DsMetrics.SEG_GAP), inset = k.cq(DsMetrics.SEG_INSET);
        for (int i = 0; i < labels.size(); i++) {
            float sw = segW(i);
            boolean selected = (i == on);
            if (selected) {
                paint.setColor(shade(k.t.accent));
                k.rect(c, x, top + inset, x + sw, top + h - inset, k.t.rSm, paint);
            }
            k.text(paint, k.body, DsMetrics.T_DESC * scale, shade(selected ? k.t.accentFg : k.t.dim));
            c.drawText(labels.get(i), x + (sw - paint.measureText(labels.get(i))) / 2f, DsKit.baseline(paint, top + h / 2f), paint);
            x += sw + gap;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean r = super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            float x = ev.getX();
            float ox = k.cq(DsMetrics.SEG_INSET);
            for (int i = 0; i < labels.size(); i++) {
                float sw = segW(i);
                // Each segment's hit area runs cq(0.10) past its right edge, which splits the
                // cq(0.20) gutter evenly. The last segment takes any tap further right. With no
                // labels nothing is picked.
                if (x < ox + sw + k.cq(DsMetrics.SEG_HIT) || i == labels.size() - 1) { listener.pick(i); break; }
                ox += sw + k.cq(DsMetrics.SEG_GAP);
            }
        }
        return r;
    }
}
