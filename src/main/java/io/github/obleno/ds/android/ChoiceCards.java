/*
 * Lays out a row of equal-width cards across the view's width and draws each with its surface,
 * icon, bold title and smaller sub-label. The selected card gets the raised surface, an accent
 * icon and a check circle in its top-right corner. set replaces the cards and the selection. A
 * touch release maps its x position to a card index and reports it through the listener, but it
 * does not change the selection itself.
 */
package io.github.obleno.ds.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Side-by-side choice cards: icon + title + sub-label, selection = raised
 * surface, accent icon + circular check badge. Selection via {@link #set}.
 */
public final class ChoiceCards extends DsView {

    public static final class Card {
        public final String icon, title, sub;
        Card(String icon, String title, String sub) {
            this.icon = icon; this.title = title; this.sub = sub;
        }
    }

    private final List<Card> cards = new ArrayList<>();
    /**
     * -1, or any index outside the list, draws no card as selected.
     */
    private int selected = -1;
    private Segmented.OnPick listener;

    public ChoiceCards(DsKit k) {
        super(k);
    }

    public void setOnPick(Segmented.OnPick l) {
        listener = l;
    }

    public void set(List<Card> all, int selectedIdx) {
        // Only a change in card count asks for a relayout; otherwise the view is just redrawn.
        if (cards.size() != all.size()) requestLayout();
        cards.clear();
        cards.addAll(all);
        this.selected = selectedIdx;
        invalidate();
    }

    private float cardH() {
        // Height stacks the top pad twice, the icon, two icon gaps, and one line each of title and
        // sub-label text.
        return k.cq(DsMetrics.CARD_ICON + DsMetrics.CARD_TOP + DsMetrics.CARD_ICON_GAP
                + DsMetrics.T_DESC * DsMetrics.CARD_LINE + DsMetrics.CARD_ICON_GAP + DsMetrics.T_BADGE * DsMetrics.CARD_LINE + DsMetrics.CARD_TOP);
    }

    @Override
    protected void onMeasure(int wms, int hms) {
        float base = k.cq(DsMetrics.CARD_W);
        int avail = View.MeasureSpec.getSize(wms);
        // For example, with base 300 and 250 available the width is 250; an unspecified or zero
        // width uses the base.
        int w = View.MeasureSpec.getMode(wms) == View.MeasureSpec.UNSPECIFIED || avail <= 0
                ? Math.round(base) : Math.round(Math.min(base, avail));
        setMeasuredDimension(w, Math.round(cardH()));
    }

    private float cardW() {
        int n = Math.max(1, cards.size());
        // For example, width 300, gap 12 and 3 cards give (300 - 24) / 3 = 92 per card; an empty
        // list is treated as one card.
        return (getWidth() - k.cq(DsMetrics.CARD_GAP) * (n - 1)) / n;
    }

    @Override
    protected void onDraw(Canvas c) {
        float cw = cardW(), ch = getHeight();
        float pad = k.cq(DsMetrics.CARD_PAD);
        float x = 0;
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            boolean sel = i == selected;
            GameTheme t = k.t;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(shade(sel ? t.surface2 : t.surface));
            k.rect(c, x, 0, x + cw, ch, t.rMd, paint);

            float iconY = k.cq(DsMetrics.CARD_TOP);
            Icons.draw(c, card.icon, x + pad, iconY,
                    k.cq(DsMetrics.CARD_ICON), shade(sel ? t.accent : t.dim), paint);
            float ty = iconY + k.cq(DsMetrics.CARD_ICON) + k.cq(DsMetrics.CARD_ICON_GAP);
            k.text(paint, k.body, DsMetrics.T_DESC, shade(k.t.fg));
            paint.setFakeBoldText(true);
            // Subtracting the (negative) ascent puts the top of the text at ty.
            c.drawText(fit(card.title, cw - pad * 2), x + pad, ty - paint.ascent(), paint);
            paint.setFakeBoldText(false);
            k.text(paint, k.body, DsMetrics.T_BADGE, shade(k.t.dim));
            c.drawText(fit(card.sub, cw - pad * 2), x + pad,
                    ty + k.cq(DsMetrics.T_DESC * DsMetrics.CARD_LINE + DsMetrics.CARD_ICON_GAP) - paint.ascent(), paint);

            if (sel) {
                float d = k.cq(DsMetrics.CARD_CHECK);
                float cx = x + cw - k.cq(DsMetrics.CARD_CHECK_INSET) - d / 2f;
                float cy = k.cq(DsMetrics.CARD_CHECK_INSET) + d / 2f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shade(k.t.accent));
                c.drawCircle(cx, cy, d / 2f, paint);
                Icons.draw(c, "check", cx - d * 0.35f, cy - d * 0.35f, d * 0.7f, shade(k.t.accentFg), 3.2f, paint);
            }
            x += cw + k.cq(DsMetrics.CARD_GAP);
        }
    }

    private String fit(String s, float maxW) {
        String t = s;
        while (t.length() > 2 && paint.measureText(t) > maxW) t = t.substring(0, t.length() - 2) + "…";
        return t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean r = super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !cards.isEmpty()) {
            // With card 92 and gap 12, x=200 gives 200/104 = 1. A touch in a gap maps to the card
            // on its left, and the result is clamped into range.
            int idx = (int) (e.getX() / (cardW() + k.cq(DsMetrics.CARD_GAP)));
            listener.pick(Math.max(0, Math.min(cards.size() - 1, idx)));
        }
        return r;
    }
}
