package io.github.obleno.ds.android;

import android.graphics.Paint;
import android.view.View;

/**
 * Base for every Design System component View: kit binding, muted tint and
 * press feedback. Components are drawn custom on a plain {@link View}.
 */
public abstract class DsView extends View {
    public final DsKit k;
    /** Reused paint: one allocation for the View's whole life, drawn into many. */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean muted;

    public DsView(DsKit k) {
        super(k.context);
        this.k = k;
        // Clickable so the View gets pressed-state changes and clicks; it never takes focus
        // itself, and components show focus through their own state.
        setClickable(true);
        setFocusable(false);
        setDefaultFocusHighlightEnabled(false);
    }

    /** Dim the whole widget: components draw through {@link #shade}, so one
     * flag re-colors them. */
    public void setMuted(boolean muted) {
        // Redraws only on a real change.
        if (this.muted != muted) {
            this.muted = muted;
            invalidate();
        }
    }

    public boolean muted() {
        return muted;
    }

    /** Apply the muted overlay to a concrete color at draw time. */
    public int shade(int color) {
        // Replaces the color's own alpha with 0.45 rather than multiplying it.
        return muted ? DsKit.alpha(color, 0.45f) : color;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Fills depend on isPressed() in onDraw, so each press change must redraw.
        super.setPressed(pressed);
        invalidate();
    }
}
