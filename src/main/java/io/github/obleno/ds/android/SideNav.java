package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * SideNav: a column of icon + label rows above a caption; the selected row
 * gets a plate and, with the focused look, a focus ring.
 */
public final class SideNav extends LinearLayout {
    public interface OnSelect { void select(int index); }

    private final DsKit k;
    private final float padV;
    private final LinearLayout list;
    private final List<Item> items = new ArrayList<>();
    private int selected;
    private boolean focused;
    private OnSelect listener;

    /** navItems: {iconName, label} pairs in display order. */
    public SideNav(DsKit k, String title, String[][] navItems) {
        super(k.context);
        this.k = k;
        setOrientation(VERTICAL);
        setBackgroundColor(k.t.side);
        padV = DsMetrics.NAV_PAD_Y;
        setPadding(Math.round(k.cq(DsMetrics.NAV_PAD_X)), Math.round(k.cq(DsMetrics.NAV_PAD_Y)),
                   Math.round(k.cq(DsMetrics.NAV_PAD_X)), Math.round(k.cq(DsMetrics.NAV_PAD_Y)));
        list = new LinearLayout(k.context);
        list.setOrientation(VERTICAL);
        // The row list takes the remaining height (weight 1).
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        lp.bottomMargin = Math.round(k.cq(DsMetrics.NAV_LIST_GAP));
        addView(list, lp);
        for (int i = 0; i < navItems.length; i++) {
            final int idx = i;
            // Each navItems entry needs at least two elements: the icon name, then the label.
            Item it = new Item(navItems[i][0], navItems[i][1], idx);
            items.add(it);
            // Rows start at the nominal height; onMeasure may shrink them.
            list.addView(it, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(k.cq(DsMetrics.NAV_ITEM_H))));
        }
        // Caption below the list.
        TextView caption = k.label(title, DsMetrics.T_BADGE, k.t.dim);
        caption.setPadding(Math.round(k.cq(DsMetrics.NAV_VER_PAD)), 0, 0, 0);
        addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds the given insets to the left, top and bottom padding. */
    public void extend(Rect f) {
        // Adds to the current padding, so each call stacks on earlier ones. Right padding is
        // unchanged.
        setPadding(getPaddingLeft() + f.left, getPaddingTop() + f.top,
                   getPaddingRight(), getPaddingBottom() + f.bottom);
    }
    public void setOnSelect(OnSelect l) { listener = l; }
    /**
     * There is no range check: an index matching no row leaves every row unselected. The listener
     * is not called.
     */
    public void setSelected(int i) { selected = i; for (Item it : items) it.invalidate(); }
    /** Draws a focus ring around the selected row. */
    public void setFocusedLook(boolean focused) { this.focused = focused; for (Item it : items) it.invalidate(); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int h = MeasureSpec.getSize(hSpec);
        // Skips resizing when no height is given (size 0) or there are no rows, which also avoids
        // dividing by zero.
        if (h > 0 && !items.isEmpty()) {
            float fixed = getPaddingTop() + getPaddingBottom()
                    + k.cq(DsMetrics.T_BADGE * 1.3f) + k.cq(DsMetrics.NAV_LIST_GAP) * 2f; // caption + margins
            float rowH = k.cq(DsMetrics.NAV_ITEM_H);
            // Row height: the nominal height, capped at 7.2% of the available
            // height and by an even share of what is left after the fixed parts.
            rowH = Math.min(rowH, DsMetrics.NAV_ITEM_FRAC * h);
            // Both caps only ever shrink rows. For example, h = 1000px allows at most 72px by the
            // 7.2% cap. With 200px fixed and 10 rows the share is 80px, so rows are 72px unless
            // the nominal height is smaller.
            rowH = Math.min(rowH, (h - fixed) / items.size());
            for (Item it : items) {
                LayoutParams lp = (LayoutParams) it.getLayoutParams();
                // setLayoutParams requests a new layout, so it runs only when the rounded height
                // really changes. Heights are set before super.onMeasure so this pass already uses
                // them.
                if (lp.height != Math.round(rowH)) { lp.height = Math.round(rowH); it.setLayoutParams(lp); }
            }
        }
        super.onMeasure(wSpec, hSpec);
    }

    private final class Item extends DsView {
        private final String icon, label;
        private final int index;
        Item(String icon, String label, int index) {
            super(SideNav.this.k); this.icon = icon; this.label = label; this.index = index;
            setOnClickListener(v -> { if (listener != null) listener.select(index); });
        }
        @Override protected void onDraw(Canvas c) {
            boolean sel = index == selected;
            float w = getWidth(), h = getHeight(), g = k.cq(DsMetrics.NAV_INSET);
            paint.setStyle(Paint.Style.FILL);
            if (sel || isPressed()) {
                paint.setColor(sel ? k.t.surface2 : k.t.surface);
                k.rect(c, 0, g, w, h - g, k.t.rMd, paint);
            }
            if (sel && focused) {
                // Focus ring, at least 2px wide.
                paint.setStyle(Paint.Style.STROKE);
                float sw = Math.max(2f, k.cq(DsMetrics.STROKE));
                paint.setStrokeWidth(sw);
                paint.setColor(k.t.focus);
                // The stroke is centred on the path; insetting by half its width keeps the ring
                // inside the plate.
                k.rect(c, sw / 2f, g + sw / 2f, w - sw / 2f, h - g - sw / 2f, k.t.rMd, paint);
            }
            float i = k.cq(DsMetrics.ICON_M), x = k.cq(DsMetrics.NAV_PAD);
            Icons.draw(c, icon, x, (h - i) / 2f, i, sel ? k.t.accent : k.t.dim, paint);
            k.text(paint, k.body, DsMetrics.T_BODY, sel ? k.t.fg : k.t.dim);
            paint.setFakeBoldText(true);
            float lx = x + i + k.cq(DsMetrics.NAV_TEXT_GAP);
            float avail = w - lx - k.cq(DsMetrics.NAV_RIGHT);
            // A long label is scaled down to fit instead of overflowing the right margin.
            float tw = paint.measureText(label);
            // For example, 100px free for a 125px label gives 0.8 of the text size.
            if (tw > avail) paint.setTextSize(paint.getTextSize() * avail / tw);
            c.drawText(label, lx, DsKit.baseline(paint, h / 2f), paint);
            paint.setFakeBoldText(false);
        }
    }
}
