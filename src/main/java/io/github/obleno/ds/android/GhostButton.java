/*
 * Draws a themed button on a plain canvas. `set()` stores the icon and caption and requests a new
 * layout. `onMeasure` takes its width from `contentWidth()` unless the width is exact, and its
 * height is always the touch-floored size height. `onDraw` picks a fill from the primary, raised,
 * focused and pressed states, then centers the icon and the bold caption. Measuring and drawing
 * both use the one inherited paint.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/**
 * {@code DS.ghostBtn}: surface fill at rest, a stronger fill on press/focus,
 * accent fill when primary. {@link #raised()} uses the raised surface at rest.
 *
 * <p>Unless the width is exact, it measures to {@link #contentWidth()},
 * computed from text and metrics.
 */
public final class GhostButton extends DsView {
    private DsMetrics.Size size;

    private String icon, caption = "";
    private boolean primary, raised, focused;

    public GhostButton(DsKit kit) {
        this(kit, DsMetrics.S, false);
    }

    public GhostButton(DsKit kit, DsMetrics.Size size, boolean primary) {
        super(kit);
        this.size = size;
        this.primary = primary;
    }

    public void set(String icon, String caption) {
        // An unchanged caption and icon (null-safe icon compare) only repaints and skips the
        // relayout; caption must be non-null, since equals is called on it.
        if (caption.equals(this.caption) && (icon == null ? this.icon == null : icon.equals(this.icon))) {
            invalidate();
            return;
        }
        this.icon = icon;
        this.caption = caption;
        setContentDescription(caption);
        // Relayout is needed because the measured width depends on caption and icon.
        requestLayout();
        invalidate();
    }

    public GhostButton raised() {
        this.raised = true;
        return this;
    }

    public void setOn(boolean on) {
        if (this.focused != on) {
            this.focused = on;
            invalidate();
        }
    }

    private float textW() {
        k.text(paint, k.body, size.font, k.t.fg);
        // Fake bold widens glyphs, so the width is measured the same way the caption is drawn; it
        // is turned off again because the paint is shared.
        paint.setFakeBoldText(true);
        float w = paint.measureText(caption);
        paint.setFakeBoldText(false);
        return w;
    }

    /** Width driven by text + padding (+ icon), floored at {@code minW}. */
    public float contentWidth() {
        float content = textW() + k.cq(size.padX) * 2f
                + (icon != null ? k.cq(size.icon) + k.cq(DsMetrics.ICON_GAP) : 0f);
        // Example: content 37.2px with minW 30px gives ceil 38 plus 1, so 39px.
        return (float) Math.ceil(Math.max(content, k.cq(size.minW))) + 1f;
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        // Only EXACTLY is honored; AT_MOST and UNSPECIFIED both take the content width, even past
        // an AT_MOST limit.
        int w = MeasureSpec.getMode(ws) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(ws) : (int) contentWidth();
        setMeasuredDimension(w, k.touch(size.h));
    }

    @Override
    protected void onDraw(Canvas g) {
        GameTheme t = k.t;
        // The view may be taller than the plate because of the touch floor; for a 48px view and a
        // 40px plate, y is 4.
        float w = getWidth(), h = Math.min(getHeight(), k.cq(size.h));
        float y = (getHeight() - h) / 2f;

        paint.setStyle(Paint.Style.FILL);
        // Primary wins over raised, and raised wins over plain; focus changes the fill only on
        // plain buttons, though the ring below is drawn for every variant.
        int surface = primary
                ? (isPressed() ? DsKit.alpha(t.accent, 0.8f) : t.accent)
                : raised
                ? (isPressed() ? t.line : t.surface2)
                : (focused || isPressed() ? t.surface2 : t.surface);
        paint.setColor(muted() ? DsKit.alpha(surface, 0.6f) : surface);
        float r = t.radius(size);
        k.rect(g, 0, y, w, y + h, r, paint);
        if (focused) { // focus ring in the theme's focus color, inset half a stroke
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(k.cq(DsMetrics.RING));
            paint.setColor(t.focus);
            float f = k.cq(DsMetrics.RING / 2f);
            k.rect(g, f, y + f, w - f, y + h - f, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }

        float iw = icon != null ? k.cq(size.icon) : 0;
        float gap = icon != null ? k.cq(DsMetrics.ICON_GAP) : 0;
        float tw = textW(), total = iw + gap + tw;
        // The icon, gap and text are centered as one group; x goes negative when they are wider
        // than w.
        float x = (w - total) / 2f;
        int fg = primary ? t.accentFg : t.fg;
        if (icon != null) {
            Icons.draw(g, icon, x, y + (h - iw) / 2f, iw,
                    shade(primary ? fg : t.dim), paint);
            x += iw + gap;
        }
        k.text(paint, k.body, size.font, shade(fg));
        paint.setFakeBoldText(true);
        g.drawText(caption, x, DsKit.baseline(paint, y + h / 2f), paint);
        paint.setFakeBoldText(false);
    }
}
