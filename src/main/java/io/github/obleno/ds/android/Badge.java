/*
 * Draws a single-colour marker: an icon at the left edge, then the label in uppercase, vertically
 * centred. Both measuring and drawing call setup first, so the shared Paint always carries the
 * badge text style before it is used.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import io.github.obleno.ds.core.DsMetrics;

import java.util.Locale;

/** Small icon + uppercase letter-spaced label marker. */
public final class Badge extends View {

    private final DsKit k;
    private final String icon;
    private final String text;
    private final int color;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Badge(DsKit kit, String iconName, String label, int color) {
        super(kit.context);
        this.k = kit;
        this.icon = iconName;
        // Locale.ROOT keeps the uppercasing the same on every device locale, while the content
        // description keeps the label as given.
        this.text = label.toUpperCase(Locale.ROOT);
        this.color = color;
        setContentDescription(label);
    }

    private void setup() {
        k.text(p, k.body, DsMetrics.T_BADGE, color);
        p.setFakeBoldText(true);
        p.setLetterSpacing(DsMetrics.BADGE_SPACING);
    }

    @Override
    protected void onMeasure(int w, int h) {
        setup();
        // Ignores the measure specs; the width is icon + gap + text + 1px slack.
        float width = k.cq(DsMetrics.BADGE_ICON) + k.cq(DsMetrics.BADGE_GAP) + p.measureText(text) + 1F;
        setMeasuredDimension(Math.round(width), Math.round(k.cq(DsMetrics.BADGE_H)));
    }

    @Override
    protected void onDraw(Canvas c) {
        setup();
        float icon = k.cq(DsMetrics.BADGE_ICON);
        float cy = getHeight() / 2f;
        Icons.draw(c, this.icon, 0, cy - icon / 2f, icon, color, p);
        // Text settings are applied again because the same Paint was just handed to Icons.draw.
        setup();
        c.drawText(text, icon + k.cq(DsMetrics.BADGE_GAP), DsKit.baseline(p, cy), p);
    }
}
