/*
 * Builds one row of an options list in code: a fixed-width labels column holding a bold title,
 * optional trailing views and a description, next to a weighted holder that wraps the content
 * view. The constructor measures the title and the trailing views once to decide whether the
 * trailing views share the title's line or move to a line of their own beneath it. On each measure
 * pass, onMeasure narrows the labels column so the holder's natural width fits. onDraw paints
 * either the focus highlight turned on by setFocusedRow or, when the row was built with one, a top
 * divider.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

import java.util.List;

/**
 * Options list row: a labels column (title, trailing views, description) beside
 * a content holder. A focused row draws a surface fill with a focus border;
 * otherwise an optional top divider.
 */
public final class OptionRow extends LinearLayout {

    private final DsKit k;
    private final TextView title;
    private final TextView desc;
    private final View holder;
    private final LinearLayout labels;
    /**
     * Set once at construction, and drawn only while the row is not focused.
     */
    private final boolean divider;
    private boolean focused;
    /**
     * One paint reused across draws; onDraw sets its style and colour on every use.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OptionRow(DsKit kit, String titleText, String descText, List<View> trailing,
                     View content, boolean divider) {
        super(kit.context);
        this.k = kit;
        this.divider = divider;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // LinearLayout skips onDraw by default, and this turns it back on for the focus and
        // divider painting.
        setWillNotDraw(false);
        setMinimumHeight(Math.round(kit.cq(DsMetrics.ROW_MIN_H)));
        int px = Math.round(kit.cq(DsMetrics.ROW_PAD_X)), py = Math.round(kit.cq(DsMetrics.ROW_PAD_Y));
        setPadding(px, py, px, py);
        setClickable(true);
        // The row never takes framework focus; focus appears only through setFocusedRow.
        setFocusable(false);
        setDefaultFocusHighlightEnabled(false);

        labels = new LinearLayout(kit.context);
        labels.setOrientation(VERTICAL);
        LinearLayout titleRow = new LinearLayout(kit.context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        title = kit.label(titleText, DsMetrics.T_BODY, kit.t.fg);
        // Bold title.
        title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        titleRow.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Title + trailing (badges or buttons) in the same row; if too wide, the trailing stacks below.
        float pill = title.getPaint().measureText(titleText) * 1.03f;
        for (View t : trailing) {
            // measure(0, 0) is an unspecified measure, which yields each view's natural width
            // before layout.
            t.measure(0, 0);
            pill += t.getMeasuredWidth() + kit.cq(DsMetrics.ROW_BADGE_GAP);
        }
        boolean stack = pill > kit.cq(DsMetrics.ROW_STACK_AT);
        LinearLayout trail = stack ? new LinearLayout(kit.context) : titleRow;
        for (View t : trailing) {
            LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // When stacked, the first trailing view starts flush left and each later one gets a
            // gap; on the title row, every trailing view gets a gap from the view before it.
            if (stack && t != trailing.get(0)) tp.leftMargin = Math.round(kit.cq(DsMetrics.ROW_BADGE_GAP));
            else if (!stack) tp.leftMargin = Math.round(kit.cq(DsMetrics.ROW_BADGE_GAP));
            trail.addView(t, tp);
        }
        labels.addView(titleRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (stack) {
            LayoutParams sp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            sp.topMargin = Math.round(kit.cq(DsMetrics.ROW_BADGE_LINE_GAP));
            labels.addView(trail, sp);
        }
        desc = kit.label(descText, DsMetrics.T_DESC, kit.t.dim);
        desc.setLineSpacing(0f, DsMetrics.T_LINE);
        LayoutParams dp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dp.topMargin = Math.round(kit.cq(DsMetrics.ROW_DESC_GAP));
        labels.addView(desc, dp);
        // descText must not be null here, and an empty one hides the description along with its
        // top margin.
        desc.setVisibility(descText.isEmpty() ? GONE : VISIBLE);
        // labels keeps a fixed width (no weight); onMeasure narrows it so the
        // content holder still fits.
        addView(labels, new LayoutParams(Math.round(kit.cq(DsMetrics.ROW_LABEL_W)), LayoutParams.WRAP_CONTENT));

        holder = new FrameLayout(kit.context);
        ((FrameLayout) holder).addView(content, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        // The holder takes the remaining width through its weight.
        LayoutParams cp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        cp.leftMargin = Math.round(kit.cq(DsMetrics.ROW_CONTROL_GAP));
        addView(holder, cp);
    }

    /** Clamps the labels column between 14U and 31U so the holder keeps its natural width. */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int avail = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight()
                - Math.round(k.cq(DsMetrics.ROW_CONTROL_GAP));
        // Measures the content's natural width with no constraint on each pass.
        holder.measure(0, 0);
        int maxCol = Math.round(k.cq(DsMetrics.ROW_LABEL_W));
        int room = avail - holder.getMeasuredWidth();
        // Example: avail 800 px and a holder of 300 px leave room 500, which falls within the
        // bounds and becomes the column width. If room drops below the minimum, the minimum wins
        // and the holder gets squeezed.
        int col = Math.max(Math.round(k.cq(DsMetrics.ROW_LABEL_MIN)), Math.min(maxCol, room));
        LayoutParams lp = (LayoutParams) labels.getLayoutParams();
        // super.onMeasure in the same pass then lays out with the updated width.
        if (lp.width != col) lp.width = col;
        super.onMeasure(wSpec, hSpec);
    }

    public void setFocusedRow(boolean on) {
        // Redraws only when the state actually changes.
        if (focused == on) return;
        focused = on;
        invalidate();
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        if (focused) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(k.t.surface);
            // Fill first, then a border of at least 2 px inset by half the stroke width, so the
            // whole stroke stays inside the view bounds.
            k.rect(c, 0, 0, w, h, k.t.rMd, p);
            p.setStyle(Paint.Style.STROKE);
            float sw = Math.max(2f, k.cq(DsMetrics.STROKE));
            p.setStrokeWidth(sw);
            p.setColor(k.t.focus);
            k.rect(c, sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f, k.t.rMd, p);
        } else if (divider) {
            // Top divider line inside the horizontal padding.
            p.setStyle(Paint.Style.FILL);
            p.setColor(k.t.line);
            // At least 1 pixel tall, even when the scaled hairline rounds lower.
            c.drawRect(getPaddingLeft(), 0, w - getPaddingRight(), Math.max(1f, k.cq(DsMetrics.HAIRLINE)), p);
        }
    }
}
