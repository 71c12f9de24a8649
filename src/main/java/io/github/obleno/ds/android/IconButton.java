/*
 * Draws a square icon button: a rounded plate that darkens to surface2 while pressed, a centred
 * icon, and a focus ring when the caller turns it on with setFocusedLook, which is separate from
 * Android focus.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;

/** A square icon button with a pressed fill and a focus outline. */
public final class IconButton extends DsView {
    private final String icon;
    private boolean focused;

    public IconButton(DsKit kit, String icon, String label) {
        super(kit);
        this.icon = icon;
        setContentDescription(label);
    }

    public void setFocusedLook(boolean f) {
        // The view is redrawn only when the look actually changes.
        if (focused != f) {
            focused = f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        // Square, at least touch-target sized.
        int edge = k.touch(DsMetrics.M.h);
        // The parent's measure specs are ignored, so the button keeps this size whatever the
        // parent offers.
        setMeasuredDimension(edge, edge);
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), side = Math.min(w, h);
        // The plate is capped by the smaller side, so it stays square and centred in a non-square
        // view.
        float s = Math.min(side, k.cq(DsMetrics.M.h));
        float x = (w - s) / 2f, y = (h - s) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isPressed() ? k.t.surface2 : k.t.surface);
        k.rect(c, x, y, x + s, y + s, k.t.rMd, paint);
        float icon = k.cq(DsMetrics.M.icon);
        Icons.draw(c, this.icon, (w - icon) / 2f, (h - icon) / 2f,
                icon, k.t.fg, paint);
        if (focused) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, k.cq(DsMetrics.RING)));
            paint.setColor(k.t.focus);
            // A stroke is centred on its path, so insetting by half its width keeps the ring
            // inside the plate's edge.
            float half = paint.getStrokeWidth() / 2f;
            k.rect(c, x + half, y + half, x + s - half, y + s - half,
                    k.t.rMd, paint);
            // The fill style is restored so the next draw does not start in stroke mode.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
