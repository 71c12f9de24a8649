/*
 * Draws a two-state switch: a pill track in accent or surface colour with a knob held at the left
 * when off and at the right when on. A press draws an overlay on top. The size comes only from
 * metrics, so setOn just repaints.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/** Toggle: rounded track with a sliding knob. */
public final class Toggle extends DsView {
    private boolean on;

    public Toggle(DsKit k) { super(k); }
    public void setOn(boolean v) { if (on != v) { on = v; invalidate(); } }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The touch height can exceed the drawn track, so onDraw centres the TOGGLE_H track
        // vertically in the view.
        setMeasuredDimension(Math.round(k.cq(DsMetrics.TOGGLE_W)), k.touch(DsMetrics.TOGGLE_H));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = k.cq(DsMetrics.TOGGLE_H), top = (getHeight() - h) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(shade(on ? k.t.accent : k.t.surface2));
        k.rect(c, 0, top, w, top + h, DsMetrics.PILL, paint);
        float d = k.cq(DsMetrics.TOGGLE_KNOB), pad = k.cq(DsMetrics.TOGGLE_INSET);
        paint.setColor(shade(on ? k.t.accentFg : k.t.dim));
        // When on, the knob sits at w - pad - d. For example, w 40, pad 2 and d 16 put it at 22;
        // when off it sits at pad.
        float kx = on ? w - pad - d : pad;
        c.drawCircle(kx + d/2f, h/2f + top, d/2f, paint);
        // The press overlay is drawn last, so it tints both the track and the knob.
        if (isPressed()) { paint.setColor(GameTheme.PRESS); k.rect(c, 0, top, w, top + h, DsMetrics.PILL, paint); }
    }
}
