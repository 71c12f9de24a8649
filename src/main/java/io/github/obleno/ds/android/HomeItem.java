package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

/**
 * {@code DS.item}: the menu plate. A rounded, clipped box with the selection
 * gradient, outline and optional bar when on, a translucent surface
 * otherwise; icon, title and an optional right-aligned hint on top. The title
 * shrinks to fit its line.
 */
public final class HomeItem extends DsView {
    private final String icon;
    private final String label;
    private String hint;
    private boolean on, locked;
    private float plateUnits = DsMetrics.L.h;

    private final RectF box = new RectF();
    private final Path clip = new Path();
    private LinearGradient fill;
    /**
     * -1 never equals a real width, so the first selected draw builds the gradient.
     */
    private int fillWidth = -1;

    public HomeItem(DsKit kit, String icon, String label, String hint) {
        super(kit);
        this.icon = icon;
        // Upper-cased once here; the content description keeps the original label.
        this.label = kit.t.upperTitle ? label.toUpperCase(java.util.Locale.ROOT) : label;
        this.hint = hint;
        setContentDescription(label);
    }

    /** Selected state. */
    public void setOn(boolean on) {
        if (this.on != on) {
            this.on = on;
            invalidate();
        }
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Plate height in cq units. Returns this for chaining.
     */
    public HomeItem plateHeight(float units) {
        this.plateUnits = units;
        requestLayout();
        return this;
    }

    /** Locked items show the lock icon and the reason as hint. */
    public void setLocked(boolean locked, String reason) {
        this.locked = locked;
        // Unlocking sets the hint to "", so a hint passed to the constructor is not restored.
        this.hint = locked ? reason : "";
        setContentDescription(label + (locked ? ", " + reason : ""));
        invalidate();
    }

    @Override
    protected void onMeasure(int ws, int hs) {
        int h = MeasureSpec.getMode(hs) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(hs) : k.touch(plateUnits);
        // Width is always the spec size whatever the mode, so under UNSPECIFIED it can be 0.
        setMeasuredDimension(MeasureSpec.getSize(ws), h);
    }

    @Override
    protected void onDraw(Canvas g) {
        GameTheme t = k.t;
        DsMetrics.Size size = DsMetrics.L;
        float w = getWidth(), full = getHeight();
        // Plate is capped at plateUnits and centered when the View is taller.
        float h = Math.min(full, k.cq(plateUnits));
        float y = (full - h) / 2f;
        // Converted here because the path is built directly rather than through k.rect.
        float radius = k.cq(t.radius(size));

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);

        // ── Body: rounded box clipped, variant fill ─────────────────────────
        box.set(0, y, w, y + h);
        clip.reset();
        // Radius is capped at half the plate height, so a large theme radius gives a pill.
        clip.addRoundRect(box, Math.min(radius, h / 2f), Math.min(radius, h / 2f), Path.Direction.CW);
        g.save();
        // The clip rounds the fill, outline and square selection bar to the plate shape.
        g.clipPath(clip);
        if (on) {
            // Selection gradient, cached per width.
            if (fill == null || fillWidth != (int) w) {
                fillWidth = (int) w;
                fill = new LinearGradient(0, 0, w, 0,
                        new int[] { t.selA, t.selB, t.selC },
                        new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP);
            }
            paint.setShader(fill);
            // White, so only the muted shade fades the shader.
            paint.setColor(shade(Color.WHITE));
            g.drawRect(box, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(k.cq(DsMetrics.ITEM_LINE));
            paint.setColor(GameTheme.GLINT);
            // The stroke is centered on the clipped path, so only its inner half (0.15 cq) shows.
            g.drawPath(clip, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            // A bar color of 0 means no bar.
            if (t.bar != 0) { // selection bar
                paint.setColor(shade(t.bar));
                g.drawRect(0, y, k.cq(DsMetrics.ITEM_BAR), y + h, paint);
            }
        } else {
            // Translucent surface fill.
            paint.setColor(shade(DsKit.alpha(isPressed() ? t.surface2 : t.surface, 0.82f)));
            g.drawRect(box, paint);
        }
        // Restored before the foreground so the icon and text are not clipped.
        g.restore();

        int fg = on ? t.accentFg : t.fg;
        if (locked) fg = DsKit.alpha(fg, 0.6f);
        fg = shade(fg);

        // ── Foreground: icon + title + hint ─────────────────────────────────
        float cy = y + h / 2f;
        float iconPx = k.cq(size.icon);
        float x = k.cq(size.padX);
        Icons.draw(g, locked ? "lock" : icon, x, cy - iconPx / 2f, iconPx, fg, paint);
        x += iconPx + k.cq(DsMetrics.ICON_GAP);

        float avail = w - k.cq(size.padX) - x;
        if (hint != null && !hint.isEmpty()) {
            k.text(paint, k.body, DsMetrics.T_DESC, shade(DsKit.alpha(fg, 0.85f)));
            // Hint is drawn without the title letter spacing the shared paint may carry.
            paint.setLetterSpacing(0);
            float tw = paint.measureText(hint);
            g.drawText(hint, w - k.cq(size.padX) - tw, DsKit.baseline(paint, cy), paint);
            // The hint width plus a 1 cq gap is taken from the title's space.
            avail -= tw + k.cq(1.0f);
        }
        k.text(paint, k.title, size.font, fg);
        paint.setLetterSpacing(t.titleSpacing);
        float tw = paint.measureText(label);
        // The size is scaled by avail/tw; the tw > 0 guard avoids dividing by zero. Example: tw
        // 200 and avail 150 give 0.75x.
        if (tw > avail && tw > 0) paint.setTextSize(paint.getTextSize() * avail / tw); // shrink the title to fit one line
        g.drawText(label, x, DsKit.baseline(paint, cy), paint);
        // Reset so the shared paint does not carry title spacing into other measurements.
        paint.setLetterSpacing(0);
    }
}
