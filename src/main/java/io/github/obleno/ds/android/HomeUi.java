package io.github.obleno.ds.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.io.IOException;
import java.io.InputStream;

/** Home-screen environment: display metrics, stage construction and the
 *  shared style primitives. */
public final class HomeUi {
    /** Margins around the stage: display-cutout insets plus the horizontal
     *  slack left when the stage is narrower than the safe area. */
    public final Rect gap = new Rect();
    public final Activity activity;
    public final GameTheme theme;
    public final Typeface display, ui;

    /** Design-units→px factor: the 100 × 46.15 design base fitted into the
     *  safe area. */
    public final float u;

    /** Landscape display size and the stage size, in px. */
    public final int screenW, screenH, stageW, stageH;

    public HomeUi(Activity a) {
        activity = a;
        theme = DsConfig.theme();
        display = DsConfig.title(a);
        ui = DsConfig.body(a);

        DisplayMetrics fullSize = a.getResources().getDisplayMetrics();
        // Assumes landscape: the longer display side is always treated as the width.
        int dw = Math.max(fullSize.widthPixels, fullSize.heightPixels);
        int dh = Math.min(fullSize.widthPixels, fullSize.heightPixels);
        int el = 0, er = 0, et = 0, eb = 0;
        WindowMetrics metrics = a.getWindowManager().getCurrentWindowMetrics();
        Rect sz = metrics.getBounds();
        // Window bounds and cutout insets are used only when the window is landscape. Otherwise
        // the display metrics apply, with no insets.
        boolean live = sz.width() >= sz.height();
        if (live) {
            dw = sz.width();
            dh = sz.height();
            Insets ins = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
            // Each side uses the larger of the opposing insets, so the safe area stays centred.
            el = er = Math.max(ins.left, ins.right);
            et = eb = Math.max(ins.top, ins.bottom);
        }
        screenW = dw;
        screenH = dh;

        int aw = Math.max(1, dw - el - er), ah = Math.max(1, dh - et - eb);
        // Example: aw = 2400 and ah = 1080 give 24 vs ~23.40, so u ≈ 23.40 and stageW = 2340,
        // leaving 30 px of slack on each side.
        u = Math.min(aw / DsMetrics.STAGE_W, ah / DsMetrics.STAGE_H);
        stageW = Math.min(aw, Math.round(DsMetrics.STAGE_W * u));
        // The stage always spans the full safe height, not 46.15 × u.
        stageH = ah;
        int left = el + (aw - stageW) / 2;
        // The right gap takes the rounding remainder, so left + stageW + right == dw.
        gap.set(left, et, dw - (left + stageW), eb);
    }

    /** The centred stage that holds the artboard, anchored in {@code root}. */
    public FrameLayout stage(FrameLayout root) {
        FrameLayout stage = new FrameLayout(activity);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(stageW, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = gap.left;
        lp.topMargin = gap.top;
        lp.bottomMargin = gap.bottom;
        root.addView(stage, lp);
        return stage;
    }

    /* ── Unit → px ───────────────────────────────────────────────────────── */

    public int px(float units) {
        return Math.round(units * u);
    }

    /** Base size in px, raised to the 48dp touch minimum. */
    public int touch(float units) {
        // Converts 48dp to px using the display density.
        return Math.max(px(units),
                Math.round(DsMetrics.TOUCH_DP * activity.getResources().getDisplayMetrics().density));
    }

    /** Rect positioned TOP_START at absolute (x,y) base units, w×h base units;
     *  negative sizes pass through as layout constants. */
    public FrameLayout.LayoutParams at(float x, float y, float w, float h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                w < 0 ? (int) w : px(w), h < 0 ? (int) h : px(h), Gravity.TOP | Gravity.START);
        lp.leftMargin = px(x);
        lp.topMargin = px(y);
        return lp;
    }

    /* ── Primitives ──────────────────────────────────────────────────────── */

    /* Text sized in design units (set in px) with a soft legibility shadow. */
    public TextView text(String s, float sizeU, int color, Typeface tf) {
        TextView t = new TextView(activity);
        t.setText(s);
        // Sized in raw px, so the system font scale does not change it.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeU * u);
        t.setTextColor(color);
        t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        t.setShadowLayer(DsMetrics.SHADOW * u, 0,
                u * DsMetrics.SHADOW_DY, GameTheme.TEXT_SHADOW);
        return t;
    }

    /** Translucent-surface rounded plate. */
    public Drawable plate() {
        GameTheme t = theme;
        GradientDrawable d = new GradientDrawable();
        d.setColor(DsKit.alpha(t.surface, 0.94f));
        d.setCornerRadius(u * t.rLg);
        return d;
    }

    /** "(A) accept" — a filled round button badge in the given color, then
     *  its label. */
    public View padHint(String button, String label, int colorArgb) {
        LinearLayout l = new LinearLayout(activity);
        l.setGravity(Gravity.CENTER_VERTICAL);
        TextView key = text(button, DsMetrics.T_BADGE, GameTheme.WHITE, ui);
        key.setGravity(Gravity.CENTER);
        // The badge drops the default text shadow.
        key.setShadowLayer(0f, 0f, 0f, 0);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(colorArgb);
        key.setBackground(circle);
        l.addView(key, new LinearLayout.LayoutParams(px(DsMetrics.PAD_BADGE), px(DsMetrics.PAD_BADGE)));
        TextView verb = text(label, DsMetrics.T_BADGE, theme.fg, ui);
        verb.setPadding(px(DsMetrics.PAD_GAP), 0, px(DsMetrics.PAD_RIGHT), 0);
        l.addView(verb);
        return l;
    }

    /** Decoded art asset, or null when absent — callers own the fallback. */
    public Bitmap loadAsset(String name) {
        try (InputStream in = activity.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A missing asset or a read failure gives null. An undecodable stream also gives null,
            // from decodeStream.
            return null;
        }
    }

    /* Progress strip: a lit segment on a dark track; negative values hide it. */
    public final class ProgressLine extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float value = -1f;

        ProgressLine() {
            super(activity);
        }

        public void set(float v) {
            value = v;
            // A negative value hides the strip; any other value shows it.
            setVisibility(v < 0f ? GONE : VISIBLE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            float h = getHeight(), r = h / 2f;
            p.setColor(GameTheme.TRACK);
            c.drawRoundRect(0, 0, getWidth(), h, r, r, p);
            p.setShader(new LinearGradient(0, 0, 0, h, theme.selB, theme.selA,
                    Shader.TileMode.CLAMP));
            // The fill is clamped to at most the full width, and to at least h, so a zero value
            // still draws a round dot.
            c.drawRoundRect(0, 0, Math.max(h, getWidth() * Math.min(1f, value)),
                    h, r, r, p);
            p.setShader(null);
        }
    }

}
