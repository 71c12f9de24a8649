/*
 * Builds a home menu onto a FrameLayout stage from a HomeSpec, choosing one of two layouts by
 * spec.menuRight. The split layout uses a custom Column that stacks logo, subtitle, an optional
 * extra widget and the status area on the left, and a FitMenu that shrinks the rows to fit on the
 * right. The stacked layout places each view at fixed design-unit positions. Row clicks call
 * select, then the listener. The status area is either the one-line bar or the card: setBar and
 * setCard swap which one is visible and show or hide the extra to match.
 */
package io.github.obleno.ds.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;

import java.util.ArrayList;
import java.util.List;

/** The composed home screen built from {@link HomeSpec}. Owns its layout and
 *  selection; the host reacts to {@link Listener} callbacks. */
public final class HomeScreen {

    /** What a press means, as decided by the host. */
    public interface Listener {
        /** A menu entry was activated. */
        void onItem(int index);
        /** A details button on the bar or the card was pressed. */
        void onDetails();
        /** The card's primary (emphasis) button. */
        void onPrimary();
    }

    /**
     * Bar width cap in design units; it also sets the split column width, because Math.min(50, 61)
     * is 50.
     */
    private static final float BAR_MAX_W = 50.0f;

    private final DsKit kit;
    private final HomeUi ui;
    /**
     * Taken from spec.menuRight; it fixes the layout for the life of the screen and decides
     * whether column exists.
     */
    private final boolean split;

    /**
     * Rows in spec order, so a row's index is the index passed to onItem; FitMenu resizes this
     * same list.
     */
    private final List<HomeItem> items = new ArrayList<>();
    /**
     * The constructor ends with select(0), which takes a modulo by the row count, so spec.items
     * must hold at least one entry.
     */
    private int selected;

    /**
     * At most one of these is visible at a time; card starts hidden, so the bar is the initial
     * state.
     */
    private final Notice bar, card;
    private final GhostButton barDetails, cardPrimary, cardDetails;
    private final LinearLayout.LayoutParams primaryLp, detailsLp;
    /**
     * Null in the stacked layout, which is how setExtra knows to refuse.
     */
    private final Column column;
    /**
     * Kept so setBar and setCard can show or hide it alongside the state.
     */
    private View extra;

    /** Builds the screen into {@code stage} from {@code spec}; the first menu
     *  entry starts selected and {@code listener} receives every press. */
    public HomeScreen(HomeUi ui, FrameLayout stage, HomeSpec spec, Listener listener) {
        this.ui = ui;
        kit = DsKit.of(ui);
        split = spec.menuRight;
        GameTheme th = kit.t;
        Activity act = ui.activity;

        /* ── Context badge ───────────────────────────────────────────────── */
        float mar = split ? DsMetrics.SPLIT_MARGIN : DsMetrics.MARGIN;
        // The margin mar chosen above also sets the hints' right margin, the split column and menu
        // margins, and the footer.
        TextView kicker = ui.text(spec.kicker, DsMetrics.T_BADGE, th.dim, ui.ui);
        kicker.setLetterSpacing(0.22f);
        stage.addView(kicker, ui.at(mar, DsMetrics.LINE_TOP, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        /* ── Pad-style action hints (A select, B back) ───────────────────── */
        LinearLayout hints = new LinearLayout(act);
        hints.addView(ui.padHint("A", spec.hintSelect, GameTheme.PAD_A));
        hints.addView(ui.padHint("B", spec.hintBack, GameTheme.PAD_B));
        // Gravity END anchors the hints to the right edge, so rightMargin insets them from that
        // edge and mirrors the kicker on the left.
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        hp.rightMargin = ui.px(mar);
        hp.topMargin = ui.px(DsMetrics.LINE_TOP);
        stage.addView(hints, hp);

        /* ── Logo (image when present, title text otherwise) + subtitle ──── */
        Bitmap logo = spec.logoAsset.isEmpty() ? null : ui.loadAsset(spec.logoAsset);
        // logo is null when logoAsset is empty or when loadAsset cannot open or decode it; both
        // cases fall back to the title text.
        View logoView;
        float logoH;
        if (logo != null) {
            ImageView iv = new ImageView(act);
            iv.setImageBitmap(logo);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            logoView = iv;
            // Height in design units at width LOGO_W with the bitmap's aspect ratio; a 400×100
            // bitmap gives LOGO_W × 100 / 400, a quarter of LOGO_W. Only the stacked layout reads
            // logoH.
            logoH = DsMetrics.LOGO_W * logo.getHeight() / logo.getWidth();
        } else {
            TextView t = kit.titleLabel(spec.title, DsMetrics.T_TITLE, th.fg);
            t.setLineSpacing(0f, 0.95f);
            logoView = t;
            // A fixed height estimate for the text title, used only to place the subtitle in the
            // stacked layout.
            logoH = 6.5f;
        }
        TextView subtitle = ui.text(spec.subtitle, DsMetrics.T_BADGE, th.focus, ui.ui);
        subtitle.setLetterSpacing(0.1f);

        /* ── Menu entries ────────────────────────────────────────────────── */
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < spec.items.size(); i++) {
            HomeSpec.Item hi = spec.items.get(i);
            HomeItem it = new HomeItem(kit, hi.icon, hi.label, hi.hint);
            if (split) {
                // In the split layout FitMenu later overwrites the row's layout height, capped at
                // the touch-sized SPLIT_ITEM_H.
                it.plateHeight(DsMetrics.SPLIT_ITEM_H);
            }
            // A per-iteration copy, because the lambda needs an effectively final value rather
            // than the loop counter.
            int index = i;
            it.setOnClickListener(v -> {
                // Selecting before notifying means a host that reads selected() inside onItem sees
                // the pressed row.
                select(index);
                listener.onItem(index);
            });
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                // Same 0.5-unit gap that FitMenu subtracts when it divides the height among the
                // rows.
                lp.topMargin = ui.px(0.5f);
            }
            list.addView(it, lp);
            items.add(it);
        }

        /* ── Bar variant + its action ────────────────────────────────────── */
        bar = new Notice(kit, ui, Notice.Variant.OK)
                .compact().maxWidthUnits(BAR_MAX_W);
        // Attached to the bar only while a warning is shown; see setBar.
        barDetails = new GhostButton(kit, DsMetrics.S, false).raised();
        barDetails.set(null, spec.details);
        barDetails.setOnClickListener(v -> listener.onDetails());

        /* ── Card variant: actions stacked ───────────────────────────────── */
        card = new Notice(kit, ui, Notice.Variant.WARN)
                .stackActions().maxWidthUnits(DsMetrics.CARD_W_STATE);
        cardPrimary = new GhostButton(kit, DsMetrics.M, true);
        cardPrimary.setOnClickListener(v -> listener.onPrimary());
        cardDetails = new GhostButton(kit, DsMetrics.M, false).raised();
        cardDetails.set(null, spec.details);
        cardDetails.setOnClickListener(v -> listener.onDetails());
        /* Reused on every card activation so both card buttons share one width. */
        primaryLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Hidden first so Column.state() and the stacked layout start on the bar.
        card.setVisibility(View.GONE);

        /* ── Layout ──────────────────────────────────────────────────────── */
        if (split) {
            // Always 50 units, because BAR_MAX_W is the smaller value.
            float columnW = Math.min(BAR_MAX_W, 61f);

            /* Logo, subtitle, optional extra and state stacked in one column on
             * the left; the menu fills a column on the right. */
            column = new Column(act, logoView, subtitle, bar, card);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                    ui.px(columnW), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
            cp.leftMargin = ui.px(mar);
            cp.topMargin = ui.px(DsMetrics.SPLIT_COL_TOP);
            cp.bottomMargin = ui.px(DsMetrics.SPLIT_BOTTOM);
            stage.addView(column, cp);

            // Given the same rows and the same 0.5-unit gap as the list; the target row height is
            // SPLIT_ITEM_H raised to the touch minimum.
            FitMenu menu = new FitMenu(act, items, ui.px(0.5f),
                    kit.touch(DsMetrics.SPLIT_ITEM_H));
            // The list is centred vertically in the menu, so spare height is split above and below
            // the rows.
            menu.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                    ui.px(DsMetrics.SPLIT_MENU_W), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.TOP);
            mp.rightMargin = ui.px(mar);
            mp.topMargin = ui.px(DsMetrics.SPLIT_MENU_TOP);
            mp.bottomMargin = ui.px(DsMetrics.SPLIT_MENU_BOTTOM);
            stage.addView(menu, mp);
        } else {
            // With no column, setExtra returns false and the extra is never shown.
            column = null;
            /* Logo top-left, subtitle and menu below it. */
            if (logo != null) {
                // The image logo sits at x 2.25 instead of mar. Its height wraps, and
                // adjustViewBounds with FIT_CENTER replaces the earlier FIT_XY so the image keeps
                // its aspect ratio.
                stage.addView(logoView, ui.at(2.25f, DsMetrics.LOGO_TOP, DsMetrics.LOGO_W,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((ImageView) logoView).setAdjustViewBounds(true);
                ((ImageView) logoView).setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                stage.addView(logoView, ui.at(mar, DsMetrics.LOGO_TOP, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The subtitle goes 0.25 units below the estimated logo bottom, so an image logo or
            // the 6.5-unit text estimate sets the position of everything below it.
            float y = DsMetrics.LOGO_TOP + logoH + 0.25f;
            stage.addView(subtitle, ui.at(mar, y, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The card's top lines up with the menu top at column COL_STATE, while the bar hangs
            // from the bottom edge.
            float menuY = y + DsMetrics.SUBTITLE_H + 1.0f;
            stage.addView(list, ui.at(mar, menuY, DsMetrics.MENU_W, ViewGroup.LayoutParams.WRAP_CONTENT));

            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START);
            bp.leftMargin = ui.px(DsMetrics.COL_STATE);
            bp.bottomMargin = ui.px(DsMetrics.MARGIN);
            stage.addView(bar, bp);
            stage.addView(card, ui.at(DsMetrics.COL_STATE, menuY, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /* ── Version label ───────────────────────────────────────────────── */
        TextView footer = ui.text(spec.version, DsMetrics.T_DESC, th.fg, ui.ui);
        footer.setLetterSpacing(0.04f);
        footer.setPadding(ui.px(1.5f), ui.px(1.0f), ui.px(1.5f), ui.px(1.0f));
        footer.setBackground(pill(GameTheme.SHADE, th.radius(DsMetrics.S)));
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        fp.rightMargin = ui.px(mar);
        // In the split layout this matches the column's bottom margin, so the footer's bottom
        // lines up with the column's bottom.
        fp.bottomMargin = ui.px(split ? DsMetrics.SPLIT_BOTTOM : DsMetrics.MARGIN);
        stage.addView(footer, fp);

        // Runs last, after every row is in items, so the first row lights up.
        select(0);
    }

    /* ── Extra ───────────────────────────────────────────────────────────── */

    /** Places a widget in the column above the state (split layout only);
     *  returns false when there is no column. */
    public boolean setExtra(View v) {
        // Only the split layout can host the extra.
        if (column == null) {
            return false;
        }
        // The view becomes a child of the column, so it must not already have a parent.
        column.setExtra(v);
        extra = v;
        return true;
    }

    private GradientDrawable pill(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(kit.cq(r));
        return d;
    }

    /* ── Selection ───────────────────────────────────────────────────────── */

    public int selected() {
        return selected;
    }

    /**
     * The index wraps once in each direction: with 4 rows, -1 becomes 3 and 4 becomes 0. Values
     * below -n stay negative under Java's %, so callers step by one. Every row is updated, so
     * exactly one shows as on.
     */
    public void select(int i) {
        int n = items.size();
        selected = (i + n) % n;
        for (int j = 0; j < n; j++) {
            items.get(j).setOn(j == selected);
        }
    }

    public GameTheme theme() {
        return kit.t;
    }

    /* ── State updates ───────────────────────────────────────────────────── */

    public void setLocked(int i, String hint) {
        // A null hint unlocks the row and any other value locks it with that hint. The index is
        // not wrapped, so it must be in range.
        items.get(i).setLocked(hint != null, hint);
    }

    /** One-line system message. {@code warn} non-empty switches the bar to its
     *  warning variant — the only time its details button appears. */
    public void setBar(Notice.Variant type, String text, String detail, String warn) {
        // An empty warn string counts as no warning.
        boolean warning = warn != null && !warn.isEmpty();
        bar.setVariant(warning ? Notice.Variant.WARN : type);
        if (warning) {
            // In warning mode warn becomes the title and text the detail; the detail argument is
            // not used.
            bar.set(warn, text);
        } else {
            bar.set(text, detail);
        }
        // Passing an empty array drops barDetails from the bar outside warning mode.
        bar.actions(warning ? new View[]{barDetails} : new View[0]);
        // Hiding the card and showing the bar and the extra undoes setCard.
        card.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        if (extra != null) {
            extra.setVisibility(View.VISIBLE);
        }
    }

    /** Replaces the bar with the card. */
    public void setCard(String icon, Notice.Variant type, String title,
                        String body, String primary, String more) {
        card.icon(icon).setVariant(type);
        card.set(title, body);
        cardPrimary.set(primary, more);
        /* Both buttons take the wider of their content widths. */
        int twin = (int) Math.max(cardPrimary.contentWidth(), cardDetails.contentWidth());
        primaryLp.width = twin;
        detailsLp.width = twin;
        // Reapplying the shared params objects makes each button pick up the new width.
        cardPrimary.setLayoutParams(primaryLp);
        cardDetails.setLayoutParams(detailsLp);
        card.actions(cardPrimary, cardDetails);
        bar.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);
        /* The extra stays hidden while the card is shown. */
        if (extra != null) {
            extra.setVisibility(View.GONE);
        }
    }

    /** Update bar copy and/or progress without rebuilding the bar. */
    public void setProgress(String text, float progress) {
        // A null text keeps the current detail; the title is re-read so only the detail changes.
        if (text != null) {
            bar.set(bar.titleText(), text);
        }
        bar.setProgress(progress);
    }

    /** Stacks logo, subtitle, optional extra and the visible state (bar or
     *  card) in one column. The logo gets the height left over; the extra is
     *  dropped when keeping it would leave the logo too little room. */
    private final class Column extends ViewGroup {
        private final View logo, subtitle, bar, card;
        /**
         * Converted once when the column is built; ui is already assigned, because the constructor
         * sets it before creating the column.
         */
        private final int gapPx = ui.px(DsMetrics.SPLIT_GAP), minLogo = ui.px(DsMetrics.SPLIT_LOGO_MIN);
        private View extra;
        /**
         * Height of the logo slot from the last measure pass; onLayout uses it to centre the logo
         * and place the rest below.
         */
        private int roomPx;
        /**
         * False when the extra is absent, hidden or dropped for lack of room; onLayout reads it.
         */
        private boolean showExtra;

        Column(Context c, View logo, View subtitle, View bar, View card) {
            super(c);
            this.logo = logo;
            this.subtitle = subtitle;
            this.bar = bar;
            this.card = card;
            addView(logo);
            addView(subtitle);
            addView(bar);
            addView(card);
        }

        void setExtra(View v) {
            extra = v;
            addView(v);
        }

        /**
         * Falls back to the bar whenever the card is not visible.
         */
        private View state() {
            return card.getVisibility() == View.VISIBLE ? card : bar;
        }

        /**
         * GONE or null views take no height, so the sums below skip them.
         */
        private int heightOf(View v) {
            return v != null && v.getVisibility() != View.GONE ? v.getMeasuredHeight() : 0;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Children get AT_MOST the column's size. The logo is measured last, from what
            // remains.
            int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
            int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
            int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
            subtitle.measure(wSpec, hSpec);
            state().measure(wSpec, hSpec);
            View visibleExtra = extra != null && extra.getVisibility() != View.GONE
                    ? extra : null;
            if (visibleExtra != null) {
                visibleExtra.measure(wSpec, hSpec);
            }
            // The gaps count logo–subtitle, subtitle–state, and one more when the extra is
            // present. Example: h 600, subtitle 40, state 120, gap 16, extra 200 gives used 408.
            int text = heightOf(subtitle) + heightOf(state());
            int used = text + 2 * gapPx + (visibleExtra != null
                    ? heightOf(visibleExtra) + gapPx : 0);
            showExtra = visibleExtra != null;
            // Continuing the example with minLogo 240: 600 − 408 = 192 is too small, so the extra
            // is dropped, used becomes 192 and the logo gets 408.
            if (visibleExtra != null && h - used < minLogo) {
                showExtra = false;
                used -= heightOf(visibleExtra) + gapPx;
            }
            /* The logo takes the remaining height; image logos scale to fit
             * it while keeping their aspect ratio. */
            int room = Math.max(0, h - used);
            // Scale to whichever side limits first: a 400×200 image with w 300 and room 100 gives
            // min(0.75, 0.5) = 0.5, which is 200×100. If room is 0, Math.max keeps the image at
            // 1×1 px.
            if (logo instanceof ImageView && ((ImageView) logo).getDrawable() != null) {
                Drawable d = ((ImageView) logo).getDrawable();
                float scale = Math.min((float) w / d.getIntrinsicWidth(),
                        (float) room / d.getIntrinsicHeight());
                logo.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(d.getIntrinsicWidth() * scale)),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(d.getIntrinsicHeight() * scale)),
                                MeasureSpec.EXACTLY));
            } else {
                logo.measure(wSpec, MeasureSpec.makeMeasureSpec(room, MeasureSpec.AT_MOST));
            }
            roomPx = room;
            // The column always takes the full size it is offered, whatever its children measure.
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int y = 0;
            // The logo is centred in its slot: with a room of 408 and a logo 100 tall, its top is
            // at 154.
            logo.layout(0, y + (roomPx - logo.getMeasuredHeight()) / 2,
                    logo.getMeasuredWidth(),
                    y + (roomPx - logo.getMeasuredHeight()) / 2 + logo.getMeasuredHeight());
            y += roomPx + gapPx;
            subtitle.layout(0, y, subtitle.getMeasuredWidth(), y + subtitle.getMeasuredHeight());
            y += subtitle.getMeasuredHeight() + gapPx;
            if (extra != null) {
                if (showExtra) {
                    extra.layout(0, y, extra.getMeasuredWidth(), y + extra.getMeasuredHeight());
                    y += extra.getMeasuredHeight() + gapPx;
                } else {
                    // A dropped extra stays visible but is laid out to an empty rectangle, so it
                    // takes no space.
                    extra.layout(0, 0, 0, 0);
                }
            }
            // The inactive state gets an empty rectangle, so only one of the two is drawn in
            // place.
            View show = state(), hide = show == card ? bar : card;
            show.layout(0, y, show.getMeasuredWidth(), y + show.getMeasuredHeight());
            hide.layout(0, 0, 0, 0);
        }
    }

    /** Shrinks the menu rows so all of them fit the available height, never
     *  taller than the target row height. */
    private static final class FitMenu extends FrameLayout {
        /**
         * The same list the screen holds, so row order and count match the menu.
         */
        private final List<HomeItem> rows;
        private final int gap, target;

        FitMenu(Context c, List<HomeItem> r, int gapPx, int targetPx) {
            super(c);
            rows = r;
            gap = gapPx;
            target = targetPx;
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // At least 1, so an empty list cannot cause a division by zero.
            int n = Math.max(1, rows.size());
            int h = MeasureSpec.getSize(hs);
            // Example: h 500, gap 8 and 5 rows give (500 − 32) / 5 = 93, capped by a target of 80
            // to 80. Very short heights still give at least 1 px.
            int fit = Math.max(1, Math.min(target, (h - gap * (n - 1)) / n));
            for (HomeItem row : rows) {
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                // The height is written only when it changes, because setLayoutParams requests a
                // new layout and would otherwise trigger one on every measure.
                if (lp != null && lp.height != fit) {
                    lp.height = fit;
                    row.setLayoutParams(lp);
                }
            }
            // The rows now carry their new heights, so the normal FrameLayout pass measures them
            // at that size.
            super.onMeasure(ws, hs);
        }
    }
}
