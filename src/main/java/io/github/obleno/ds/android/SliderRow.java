/*
 * Draws a horizontal slider with an integer progress from 0 to max: a track, an accent fill up to
 * a round knob, and a chip showing a readout string. left() and right() give the track ends for
 * both drawing and touch, so a drag maps to the same position the knob is drawn at. Each drag that
 * changes progress repaints and reports the new value through OnChange. The readout text comes
 * only from setValue and is not derived from progress.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import io.github.obleno.ds.core.DsMetrics;

/** SliderRow: a track with accent fill and a knob, followed by a readout chip. */
public final class SliderRow extends DsView {
    public interface OnChange { void changed(int value); }

    /**
     * Progress is kept within 0..max by every setter and by touch handling; max starts at 100.
     */
    private int max = 100, progress;
    private String value = "";
    private OnChange listener;

    public SliderRow(DsKit k) { super(k); }
    public void setOnChange(OnChange l) { listener = l; }
    /**
     * max stays at least 1, so progress / max never divides by zero. Progress is clamped to it.
     */
    public void setMax(int m) { max = Math.max(1, m); progress = Math.min(progress, max); invalidate(); }
    /**
     * Clamps into 0..max, so with max 100 an input of 150 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int v) { progress = Math.max(0, Math.min(max, v)); invalidate(); }
    /**
     * A changed readout only repaints and does not request layout.
     */
    public void setValue(String v) { if (!v.equals(value)) { value = v; invalidate(); } }

    /**
     * The chip is as wide as the wider of the value and the reference "000%" in bold text, plus
     * padding on both sides, so it never shrinks below a three-digit percent; an empty value
     * measures the reference instead.
     */
    private float chipW() {
        k.text(paint, k.body, DsMetrics.T_DESC, k.t.fg);
        paint.setFakeBoldText(true);
        float w = paint.measureText(value.isEmpty() ? "000%" : value);
        paint.setFakeBoldText(false);
        return Math.max(w, paint.measureText("000%")) + k.cq(DsMetrics.SLIDER_CHIP_PAD) * 2f;
    }

    private float left() { return k.cq(DsMetrics.SLIDER_PAD); }
    private float right() {
        // The track stops short of the readout chip and is capped at 28cq.
        float r = getWidth() - chipW() - k.cq(DsMetrics.SLIDER_CHIP_GAP);
        // The end never comes closer than SLIDER_MIN to left(), so a very narrow view still keeps
        // a short track. For example, with left 8, minimum 40, cap 200 and r 230, the result is
        // max(48, 200 - 8) = 192.
        return Math.max(left() + k.cq(DsMetrics.SLIDER_MIN),
                Math.min(k.cq(DsMetrics.SLIDER_TRACK_W), r) - k.cq(DsMetrics.SLIDER_PAD));
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Matches onDraw when nothing is capped: the track ends at the cap minus padding, so the
        // chip starts at cap plus gap and ends at this width.
        float natural = k.cq(DsMetrics.SLIDER_TRACK_W) + k.cq(DsMetrics.SLIDER_CHIP_GAP) + chipW();
        // Shrink to the given width when one is set.
        int sizeW = MeasureSpec.getSize(wSpec);
        float w = MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED && sizeW > 0
                ? Math.min(natural, sizeW) : natural;
        setMeasuredDimension(Math.round(w), k.touch(DsMetrics.CONTROL_H));
    }

    @Override protected void onDraw(Canvas c) {
        float cy = getHeight() / 2f;
        float l = left(), r = right();
        float trackH = k.cq(DsMetrics.SLIDER_TRACK_H);
        float knobD = k.cq(DsMetrics.SLIDER_KNOB), kR = knobD / 2f;
        // Linear position along the track. For example, progress 25 of 100 on a track from 10 to
        // 210 puts the knob at 60.
        float kx = l + (r - l) * progress / max;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shade(k.t.surface2)); k.rect(c, l, cy - trackH/2, r, cy + trackH/2, DsMetrics.PILL, paint);
        paint.setColor(shade(k.t.accent));
        // The fill always reaches at least one track height past the start, so a small rounded cap
        // still shows at progress 0.
        k.rect(c, l, cy - trackH/2, Math.max(l + trackH, kx), cy + trackH/2, DsMetrics.PILL, paint);
        paint.setColor(shade(k.t.fg)); c.drawCircle(kx, cy, kR, paint);
        float cw = chipW(), ch = k.cq(DsMetrics.SLIDER_CHIP_H);
        // The chip sits just past the track end and gap, but is pulled left so it never runs past
        // the right edge.
        float cx = Math.min(getWidth() - cw, r + k.cq(DsMetrics.SLIDER_PAD) + k.cq(DsMetrics.SLIDER_CHIP_GAP));
        paint.setColor(shade(k.t.surface)); k.rect(c, cx, cy-ch/2, cx+cw, cy+ch/2, k.t.rSm, paint);
        k.text(paint, k.body, DsMetrics.T_DESC, shade(k.t.fg));
        paint.setFakeBoldText(true);
        c.drawText(value, cx + (cw - paint.measureText(value)) / 2f, DsKit.baseline(paint, cy), paint);
        paint.setFakeBoldText(false);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (muted()) return true;  // disabled/muted: neither tracks nor steals the scroll
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Once pressed, the parent may not intercept, so a scrolling container cannot take
                // over a horizontal drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a press also moves the knob
            case MotionEvent.ACTION_MOVE:
                float l = left(), r = right();
                // Math.max(1, r - l) keeps the divisor positive on a collapsed track. For example,
                // l 10, r 210 and x 110 give 0.5, which is 50 at max 100.
                float frac = (ev.getX() - l) / Math.max(1, r - l);
                int v = Math.round(Math.max(0f, Math.min(1f, frac)) * max);
                // The listener fires only when the rounded value actually changes, so small moves
                // within one step give no repeat callbacks.
                if (v != progress) {
                    progress = v; invalidate();
                    if (listener != null) listener.changed(v);
                }
                return true;
            case MotionEvent.ACTION_CANCEL: return true;
        }
        // Every event is consumed, including ACTION_DOWN, so the view receives the rest of the
        // gesture.
        return true;
    }
}
