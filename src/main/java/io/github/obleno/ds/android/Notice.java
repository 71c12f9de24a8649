/*
 * Builds a notice card in code: a top row with a status icon, a title-and-text column and an
 * action area, with a thin progress line below, all on a translucent rounded surface. The variant
 * sets the icon's glyph and colour, and for WARN and ERROR it also sets the title colour; an icon
 * override replaces only the glyph. Setters return this so calls can be chained, and compact() and
 * stackActions() rearrange views that the constructor has already built. onMeasure limits the
 * width to a cap derived from maxUnits.
 */
package io.github.obleno.ds.android;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

/**
 * Notice: icon · title + text · actions, with a progress line below.
 * Width is capped at maxUnits (60 by default).
 *
 * `set(null, text)` hides the title.
 */
public final class Notice extends LinearLayout {

    public enum Variant { INFO, OK, WARN, ERROR, BUSY }

    private final DsKit k;
    private final IconView icon;
    private final TextView text;
    private final TextView title;
    private final LinearLayout column;
    private final LinearLayout actions;
    private final HomeUi.ProgressLine progress;
    /**
     * Changed by maxWidthUnits and read again on every measure pass.
     */
    private float maxUnits = DsMetrics.NOTICE_MAX_W;
    private Variant variant;
    /**
     * When non-null, this glyph replaces the variant's default, while the colour still follows the
     * variant.
     */
    private String iconOverride;

    public Notice(DsKit kit, HomeUi ui, Variant v) {
        super(kit.context);
        this.k = kit;
        setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(DsKit.alpha(kit.t.surface, 0.94f));
        bg.setCornerRadius(kit.cq(kit.t.radius(DsMetrics.M)));
        setBackground(bg);
        setPadding(Math.round(kit.cq(DsMetrics.NOTICE_PAD_X)), Math.round(kit.cq(DsMetrics.NOTICE_PAD_Y)),
                Math.round(kit.cq(DsMetrics.NOTICE_PAD_X)), Math.round(kit.cq(DsMetrics.NOTICE_PAD_Y)));
        setMinimumHeight(Math.round(kit.cq(DsMetrics.NOTICE_MIN_H)));

        LinearLayout top = new LinearLayout(kit.context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Starts with the "info" glyph; the setVariant call at the end of the constructor replaces
        // it.
        icon = new IconView(kit.context, "info", kit.t.fg);
        top.addView(icon, new LayoutParams(
                Math.round(kit.cq(DsMetrics.NOTICE_ICON)), Math.round(kit.cq(DsMetrics.NOTICE_ICON))));

        column = new LinearLayout(kit.context);
        column.setOrientation(VERTICAL);
        title = kit.label("", DsMetrics.T_BODY, kit.t.fg);
        title.getPaint().setFakeBoldText(true);
        text = kit.label("", DsMetrics.T_DESC, kit.t.dim);
        text.setLineSpacing(0f, DsMetrics.T_LINE);
        column.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.topMargin = Math.round(kit.cq(0.25f));
        column.addView(text, tp);
        // Zero width with weight 1 lets the column take whatever space the icon and actions leave.
        LayoutParams cp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        cp.leftMargin = Math.round(kit.cq(DsMetrics.ICON_GAP));
        top.addView(column, cp);

        actions = new LinearLayout(kit.context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams ap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ap.leftMargin = Math.round(kit.cq(1.5f));
        top.addView(actions, ap);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ProgressLine is an inner class of HomeUi, so it has to be created through the ui
        // instance.
        progress = ui.new ProgressLine();
        LayoutParams pp = new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.max(2, Math.round(kit.cq(0.4f))));
        pp.topMargin = Math.round(kit.cq(1.0f));
        addView(progress, pp);
        progress.set(-1f);
        setVariant(v);
    }

    public Notice setVariant(Variant v) {
        this.variant = v;
        // INFO and BUSY both use the focus colour; BUSY differs from INFO only in its glyph.
        int c = v == Variant.OK ? k.t.ok : v == Variant.WARN ? k.t.warn
                : v == Variant.ERROR ? k.t.danger : k.t.focus;
        String name = iconOverride != null ? iconOverride
                : v == Variant.OK ? "circle-check" : v == Variant.WARN ? "triangle-alert"
                : v == Variant.ERROR ? "circle-x" : v == Variant.BUSY ? "refresh-cw" : "info";
        icon.set(name, c);
        // OK, BUSY and INFO titles keep the foreground colour; the icon carries the hue.
        title.setTextColor(v == Variant.OK || v == Variant.BUSY || v == Variant.INFO ? k.t.fg : c);
        return this;
    }

    public Variant variant() {
        return variant;
    }

    /** Headline text ("" when titleless). */
    public String titleText() {
        return title.getText().toString();
    }

    /** Icon override: null = the variant's glyph. */
    public Notice icon(String name) {
        this.iconOverride = name;
        // Reapplies the current variant so the new glyph shows at once; passing null brings back
        // the variant's glyph.
        setVariant(variant);
        return this;
    }

    /** Sets the copy; a null/empty title or text hides that line. */
    public Notice set(String t, String body) {
        // A null title leaves the TextView empty, which is why titleText() then returns "".
        title.setText(t);
        title.setVisibility(t == null || t.isEmpty() ? GONE : VISIBLE);
        text.setText(body);
        text.setVisibility(body == null || body.isEmpty() ? GONE : VISIBLE);
        return this;
    }

    /** Single-line layout: title and text side by side. */
    public Notice compact() {
        column.setOrientation(HORIZONTAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        // With title and text side by side, the text's top margin becomes a left gap instead.
        LayoutParams tp = (LayoutParams) text.getLayoutParams();
        tp.topMargin = 0;
        tp.leftMargin = Math.round(k.cq(1.5f));
        return this;
    }

    /** Actions below the message instead of beside it, aligned on its left. */
    public Notice stackActions() {
        ((ViewGroup) actions.getParent()).removeView(actions);
        // Inserted at index 1, between the top row and the progress line, and indented by the icon
        // width plus its gap so the actions line up under the message column. A second call moves
        // the view again without duplicating it.
        LayoutParams ap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ap.topMargin = Math.round(k.cq(1.5f));
        ap.leftMargin = Math.round(k.cq(DsMetrics.NOTICE_ICON + DsMetrics.ICON_GAP));
        addView(actions, 1, ap);
        return this;
    }

    public Notice maxWidthUnits(float u) {
        this.maxUnits = u;
        return this;
    }

    public Notice actions(View... vs) {
        // Replaces any previous actions, and calling it with no views hides the area.
        actions.removeAllViews();
        actions.setVisibility(vs.length == 0 ? GONE : VISIBLE);
        for (int i = 0; i < vs.length; i++) {
            // Any parent is detached before the view is re-added.
            if (vs[i].getParent() instanceof ViewGroup) {
                ((ViewGroup) vs[i].getParent()).removeView(vs[i]);
            }
            // Keep the caller's width/height when it supplied LinearLayout params.
            LayoutParams p = vs[i].getLayoutParams() instanceof LayoutParams
                    ? new LayoutParams(vs[i].getLayoutParams())
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Puts a gap only between actions, never before the first one.
            if (i > 0) p.leftMargin = Math.round(k.cq(1.0f));
            actions.addView(vs[i], p);
        }
        return this;
    }

    public void setProgress(float f) {
        progress.set(f);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Example with a cap of 900 px: AT_MOST 2000 becomes AT_MOST 900, EXACTLY 2000 becomes
        // EXACTLY 900, UNSPECIFIED becomes AT_MOST 900, and any offered size of 900 or less passes
        // through unchanged.
        int cap = Math.round(k.cq(maxUnits));
        int mode = MeasureSpec.getMode(wSpec);
        int size = MeasureSpec.getSize(wSpec);
        int w = mode == MeasureSpec.UNSPECIFIED || size > cap
                ? MeasureSpec.makeMeasureSpec(cap, mode == MeasureSpec.EXACTLY
                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST) : wSpec;
        super.onMeasure(w, hSpec);
    }
}
