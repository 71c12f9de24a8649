package io.github.obleno.shinobirecomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import br.com.stationz.cloud.StationCloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * "Achievement unlocked" cards, painted directly on a non-interactive view.
 *
 * Cards stack down from the top-right corner, each with an icon (cached by key,
 * or downloaded from its URL, or a drawn trophy), a title, an optional text and
 * an optional footer telling where the achievement was saved.
 */
final class AchievementToast extends View {

    private static final String TAG = "shinobi";
    private static final int MAX_CARDS = 3;
    private static final long GAP_MS = 500; // stagger between card starts
    private static final long EXIT_AT = 4400; // exit fade starts here
    private static final long EXIT = 240; // exit fade length

    // Proportions, all multiplied by (screen_height / 720), so 720p = 1.0.
    private static final float CARD_W = 420f;
    private static final float CARD_PAD = 16f;
    private static final float CARD_GAP = 12f;
    private static final float CARD_RADIUS = 14f;
    private static final float ICON_SIZE = 64f;
    private static final float MARGIN_R_PCT = 0.03f; // right margin = 3% of width
    private static final float MARGIN_T_PCT = 0.035f; // top margin = 3.5% of height

    private static final long ENTER = 320; // opacity + slide
    private static final long POP = 420; // icon cubic-bezier(.3,1.6,.5,1)
    private static final long POP_AT = 120; // icon pop starts after the card begins entering
    private static final long BAR = 4000; // auto-dismiss bar
    private static final long BAR_AT = 320; // bar starts once the card has entered

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final File iconCache;
    private final boolean reducedMotion;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint title = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint body = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final List<Card> cards = new ArrayList<>();
    private final List<Card> waiting = new ArrayList<>();
    private Card compactCard;
    private long lastStart;
    // Footer mode from StationCloud.footerMode: 2 = saved to the cloud, other
    // positive values = only on this phone, 0 = no footer. -1 = not answered yet.
    private volatile int footer = -1;

    AchievementToast(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        float scale = 1f;
        try {
            scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Throwable ignored) {
        }
        reducedMotion = scale == 0f;
        // Downloaded icons, cached by URL hash.
        iconCache = new File(context.getCacheDir(), "achievement_icons");
        Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        label.setTypeface(medium);
        title.setTypeface(medium);
        body.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // The footer mode is looked up off the UI thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                footer = StationCloud.footerMode(app);
            } catch (Throwable ignored) {
                footer = 0;
            }
            Log.i(TAG, "achievement notice footer: " + footer);
        }, "achievement-footer").start();
    }

    // Tab-separated line:
    //   icon_key \t title \t text \t icon_url \t gold ("1" = gold)
    void post(String line) {
        String[] parts = line.split("\t", -1);
        if (parts.length < 5) return; // broken line: no card
        // the icon is loaded off the UI thread, since it may need the network
        new Thread(() -> {
            Bitmap icon = loadIcon(parts[0], parts[3]);
            ui.post(() -> {
                Card c = new Card();
                c.title = parts[1];
                c.text = parts[2];
                c.icon = icon;
                c.gold = "1".equals(parts[4]);
                enqueue(c);
            });
        }, "achievement-icon").start();
    }

    private void enqueue(Card c) {
        long now = SystemClock.uptimeMillis();
        prune(now);
        // With MAX_CARDS already shown or waiting, a new non-gold card is folded
        // into a compact "+N" card instead; gold cards always get their own.
        if (cards.size() + waiting.size() >= MAX_CARDS && !c.gold) {
            if (compactCard == null || now - compactCard.start > EXIT_AT) {
                compactCard = new Card();
                compactCard.compact = true;
                compactCard.extra = 0;
                schedule(compactCard, now);
            }
            compactCard.extra++;
        } else {
            schedule(c, now);
        }
        invalidate();
    }

    private void schedule(Card c, long now) {
        // Stagger: a card never starts earlier than GAP_MS after the previous one.
        c.start = Math.max(now, lastStart + GAP_MS);
        lastStart = c.start;
        waiting.add(c);
    }

    private void prune(long now) {
        for (int i = cards.size() - 1; i >= 0; i--) {
            if (now - cards.get(i).start > EXIT_AT + EXIT) cards.remove(i);
        }
        for (int i = waiting.size() - 1; i >= 0; i--) {
            Card c = waiting.get(i);
            if (now >= c.start) {
                waiting.remove(i);
                cards.add(c);
            }
        }
    }

    private Bitmap loadIcon(String key, String url) {
        // Icon cached under the achievement key first.
        File ours = AchievementIconCache.icon(getContext().getExternalFilesDir(null), key);
        if (ours.isFile()) {
            Bitmap b = BitmapFactory.decodeFile(ours.getPath());
            if (b != null) return b;
        }
        // Fallback: the icon URL, with a disk copy named after the URL's hash.
        if (url != null && url.startsWith("https://")) {
            final String hash = Integer.toHexString(url.hashCode());
            File cached = new File(iconCache, hash + ".img");
            try {
                if (cached.isFile()) {
                    try (InputStream fin = new FileInputStream(cached)) {
                        Bitmap b = BitmapFactory.decodeStream(fin);
                        if (b != null) return b;
                    }
                }
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(1000);
                con.setReadTimeout(1000);
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    byte[] data = out.toByteArray();
                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // a decoded image is kept on disk for next time
                    if (b != null && (iconCache.isDirectory() || iconCache.mkdirs())) {
                        try (FileOutputStream fos = new FileOutputStream(cached)) {
                            fos.write(data);
                        }
                    }
                    return b;
                } finally {
                    con.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "achievement icon not loaded (" + e + "): the trophy instead");
            }
        }
        return null;
    }

    private String[] texts() {
        // Portuguese, Spanish, and English for everything else.
        String lang = Locale.getDefault().getLanguage();
        if ("pt".equals(lang)) return new String[]{"CONQUISTA DESBLOQUEADA", "TODAS AS CONQUISTAS · 100%", "Salva na nuvem do Station-Z", "Só neste celular", "+%d conquistas desbloqueadas"};
        if ("es".equals(lang)) return new String[]{"LOGRO DESBLOQUEADO", "TODOS LOS LOGROS · 100%", "Guardado en la nube de Station-Z", "Solo en este teléfono", "+%d logros desbloqueados"};
        return new String[]{"ACHIEVEMENT UNLOCKED", "ALL ACHIEVEMENTS · 100%", "Saved to the Station-Z cloud", "Only on this phone", "+%d achievements unlocked"};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        prune(now);
        if (cards.isEmpty() && waiting.isEmpty()) return;
        float s = getHeight() / 720f; // screen factor: 720 px of height = 1.0
        float rightEdge = getWidth() - getWidth() * MARGIN_R_PCT;
        // Top margin as a fraction of the height.
        float topEdge = getHeight() * MARGIN_T_PCT;
        for (Card c : cards) {
            long elapsed = now - c.start;
            float h = drawCard(canvas, c, elapsed, rightEdge, topEdge, s);
            topEdge += h + 10f * s; // spacing between stacked cards
        }
        postInvalidateOnAnimation();
    }

    /** Draw one card flush to the right edge at y=top; returns the card's height. */
    private float drawCard(Canvas canvas, Card c, long elapsed, float rightEdge, float top, float s) {
        String[] strings = texts();
        int accent = c.gold ? GOLD : ACCENT;

        // Timing
        float op, slide, pop = 1f, exitY = 0f;
        if (reducedMotion) {
            // reduced motion: opacity fade only, ~200ms in and out
            if (elapsed < 200) op = elapsed / 200f;
            else if (elapsed > EXIT_AT) op = Math.max(0f, 1f - (elapsed - EXIT_AT) / 200f);
            else op = 1f;
            slide = 0f;
        } else {
            float t = Math.min(1f, elapsed / (float) ENTER);
            slide = (1f - bezier(.2f, .9f, .3f, 1.2f, t)) * (40f * s);
            op = t;
            pop = 0.6f + 0.4f * bezier(.3f, 1.6f, .5f, 1f, Math.max(0f, Math.min(1f, (elapsed - POP_AT) / (float) POP)));
            if (elapsed > EXIT_AT) { // exit takes 240ms, ease in
                float e = Math.min(1f, (elapsed - EXIT_AT) / (float) EXIT);
                op *= 1f - e * e;
                exitY = -8f * s * e * e;
            }
        }
        // Auto-dismiss bar: shrinks from full width to zero over BAR ms.
        float barT = Math.max(0f, Math.min(1f, (elapsed - BAR_AT) / (float) BAR));
        float barScale = 1f - barT;

        // Footer: only on full cards, and only once the footer mode is known and not 0.
        int footer = this.footer;
        boolean showFooter = !c.compact && footer != 0 && footer >= 0;

        // Sizes (px). Compact = a small "+N" card: small trophy and a one-line title,
        // without eyebrow or footer.
        float pad = CARD_PAD * s, gap = CARD_GAP * s, radius = CARD_RADIUS * s,
                iconSize = (c.compact ? 36 : ICON_SIZE) * s;
        label.setTextSize(11f * s);
        label.setLetterSpacing(0.10f);
        title.setTextSize((c.compact ? 14 : 17) * s);
        body.setTextSize(13f * s);

        float cardW, inset, vPad;
        StaticLayout desc = null;
        String titleStr;
        if (c.compact) {
            titleStr = String.format(Locale.US, strings[4], c.extra);
            // compact cards use the corner radius as their inner spacing
            cardW = radius + iconSize + radius + title.measureText(titleStr) + radius;
            inset = radius;
            vPad = 8f * s;
        } else {
            cardW = CARD_W * s;
            float textW = cardW - gap - iconSize - radius - pad;
            titleStr = TextUtils.ellipsize(c.title, title, textW, TextUtils.TruncateAt.END).toString();
            if (c.text != null && !c.text.isEmpty()) {
                body.setColor(0xB8FFFFFF);
                desc = StaticLayout.Builder.obtain(c.text, 0, c.text.length(), body, (int) textW)
                        .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                        .setLineSpacing(0, 1.35f).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false).build();
            }
            inset = gap;
            vPad = gap;
        }
        float eyebrowH = c.compact ? 0 : 11f * s * 1.3f;
        float titleH = (c.compact ? 14 : 17) * s * 1.25f;
        float descH = desc == null ? 0 : desc.getHeight();
        // Footer: icon 13, text 11, color at .72.
        float footerH = showFooter ? 4 * s + 11f * s * 1.3f : 0f;
        float textH = c.compact ? titleH : eyebrowH + 2 * s + titleH + (desc != null ? 2 * s + descH : 0) + footerH;
        float cardH = Math.max(c.compact ? iconSize + vPad + vPad : 88f * s, vPad + textH + vPad);

        canvas.save();
        float x = rightEdge - cardW + slide, y = top + exitY;
        int ca = Math.round(op * 255f);

        RectF rect = new RectF(x, y, x + cardW, y + cardH);
        // Card: translucent glass fill
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(GLASS);
        paint.setAlpha(Math.round(Color.alpha(GLASS) * op));
        canvas.drawRoundRect(rect, CARD_RADIUS * s, CARD_RADIUS * s, paint);
        // border: white at 12%, gold at 55% on gold cards
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, s));
        paint.setColor(c.gold ? GOLD : 0xFFFFFFFF);
        paint.setAlpha(Math.round((c.gold ? 0.55f : 0.12f) * 255f * op));
        canvas.drawRoundRect(rect, CARD_RADIUS * s, CARD_RADIUS * s, paint);

        // Auto-dismiss bar along the bottom edge, clipped to the card's round corners.
        canvas.save();
        Path rr = new Path();
        rr.addRoundRect(rect, CARD_RADIUS * s, CARD_RADIUS * s, Path.Direction.CW);
        canvas.clipPath(rr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        paint.setAlpha(ca);
        canvas.drawRect(rect.left, rect.bottom - 3 * s,
                rect.left + rect.width() * barScale, rect.bottom, paint);
        canvas.restore();

        // Icon: rounded square, image scaled to cover it.
        float ix = x + inset, iconY = y + (cardH - iconSize) / 2f;
        float r = (c.compact ? 8 : 10) * s;
        // The pop scales the icon around its own center.
        canvas.save();
        canvas.scale(pop, pop, ix + iconSize / 2f, iconY + iconSize / 2f);
        RectF icon = new RectF(ix, iconY, ix + iconSize, iconY + iconSize);
        if (c.icon != null && !c.compact) {
            BitmapShader sh = new BitmapShader(c.icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // object-fit: cover
            float k = Math.max(iconSize / c.icon.getWidth(), iconSize / c.icon.getHeight());
            Matrix m = new Matrix();
            m.setScale(k, k);
            m.postTranslate(ix + (iconSize - c.icon.getWidth() * k) / 2f, iconY + (iconSize - c.icon.getHeight() * k) / 2f);
            sh.setLocalMatrix(m);
            paint.setShader(sh);
            paint.setAlpha(ca);
            canvas.drawRoundRect(icon, r, r, paint);
            paint.setShader(null);
        } else {
            paint.setColor(ICON_BG);
            paint.setAlpha(ca);
            canvas.drawRoundRect(icon, r, r, paint);
            drawTrophy(canvas, icon.centerX(), icon.centerY(), (c.compact ? 18 : 30) * s, ca);
        }
        if (!c.compact) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * s);
            paint.setColor(accent);
            paint.setAlpha(ca);
            canvas.drawRoundRect(new RectF(icon.left - 3 * s, icon.top - 3 * s,
                    icon.right + 3 * s, icon.bottom + 3 * s), gap, gap, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restore();

        // Text
        float tx = ix + iconSize + radius, ty = y + (cardH - textH) / 2f;
        if (!c.compact) {
            // dot
            float dot = 7f * s;
            paint.setColor(accent);
            paint.setAlpha(ca);
            canvas.drawOval(new RectF(tx, ty + (eyebrowH - dot) / 2f,
                    tx + dot, ty + (eyebrowH + dot) / 2f), paint);
            // eyebrow
            label.setColor(0xFFFFFF);
            label.setAlpha(ca);
            String eyebrow = c.gold ? strings[1] : strings[0];
            canvas.drawText(eyebrow, tx + dot + 6f * s,
                    baseline(label, ty, eyebrowH), label);
            ty += eyebrowH + 2f * s;
        }
        title.setColor(0xFFFFFF);
        title.setAlpha(ca);
        canvas.drawText(titleStr, tx, baseline(title, ty, titleH), title);
        ty += titleH;
        if (desc != null) {
            ty += 2f * s;
            body.setColor(0xFFFFFF);
            body.setAlpha(Math.round(ca * 0.72f));
            canvas.save();
            canvas.translate(tx, ty);
            desc.draw(canvas);
            canvas.restore();
            ty += descH;
        }
        if (showFooter) {
            ty += 4f * s;
            float fIcon = 13f * s, fText = 11f * s * 1.3f;
            boolean cloud = footer == 2; // 2 = saved to the cloud
            drawFooterIcon(canvas, cloud, tx, ty + (fText - fIcon) / 2f, fIcon,
                    Math.round(ca * 0.72f));
            TextPaint fp = new TextPaint(body);
            fp.setTextSize(11f * s);
            fp.setColor(0xFFFFFF);
            fp.setAlpha(Math.round(ca * 0.72f));
            canvas.drawText(cloud ? strings[2] : strings[3], tx + fIcon + 6f * s,
                    baseline(fp, ty, fText), fp);
        }

        canvas.restore();
        return cardH;
    }

    /** Baseline that vertically centers the font's ascent..descent box in [top, top+height]. */
    private static float baseline(Paint p, float top, float height) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return top + (height - (fm.descent - fm.ascent)) / 2f - fm.ascent;
    }

    /**
     * Trophy outline on a 24x24 grid, scaled to size*size and centered on
     * (cx, cy); the stroke (2 grid units) scales with the size.
     */
    private void drawTrophy(Canvas canvas, float cx, float cy, float size, int alpha) {
        float k = size / 24f, left = cx - size / 2f, top = cy - size / 2f;
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setStyle(Paint.Style.STROKE);
        t.setStrokeWidth(2f * k);
        t.setStrokeCap(Paint.Cap.ROUND);
        t.setStrokeJoin(Paint.Join.ROUND);
        t.setColor(0xFFFFFF);
        t.setAlpha(alpha);
        // the cup
        Path p = new Path();
        p.moveTo(left + 6f * k, top + 2f * k);
        p.lineTo(left + 18f * k, top + 2f * k);
        p.lineTo(left + 18f * k, top + 9f * k);
        p.arcTo(new RectF(left + 6f * k, top + 3f * k,
                left + 18f * k, top + 15f * k), 0f, 180f);
        p.close();
        canvas.drawPath(p, t);
        // handles
        RectF armL = new RectF(left + 2f * k, top + 4f * k,
                left + 7f * k, top + 9f * k);
        canvas.drawArc(armL, 90f, 180f, false, t);
        RectF armR = new RectF(left + 17f * k, top + 4f * k,
                left + 22f * k, top + 9f * k);
        canvas.drawArc(armR, 270f, 180f, false, t);
        // stem
        canvas.drawLine(left + 12f * k, top + 15f * k, left + 12f * k, top + 19f * k, t);
        // base
        canvas.drawLine(left + 7f * k, top + 22f * k, left + 17f * k, top + 22f * k, t);
        canvas.drawLine(left + 9f * k, top + 19f * k, left + 15f * k, top + 19f * k, t);
    }

    /**
     * Footer icon: a cloud or a phone, on a 24-unit grid scaled to size, with a
     * stroke of 2 units.
     */
    private void drawFooterIcon(Canvas canvas, boolean cloud, float x, float y,
                                float size, int alpha) {
        float k = size / 24f;
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setStyle(Paint.Style.STROKE);
        t.setStrokeWidth(2f * k);
        t.setStrokeCap(Paint.Cap.ROUND);
        t.setColor(0xFFFFFF);
        t.setAlpha(alpha);
        if (cloud) {
            // cloud: flat bottom and two arcs on top
            Path p = new Path();
            float baseY = y + 19f * k;
            p.moveTo(x + 17.5f * k, baseY);
            p.lineTo(x + 9f * k, baseY);
            p.arcTo(new RectF(x + 2f * k, y + 5f * k, x + 16f * k, baseY), 90f, 200f);
            p.arcTo(new RectF(x + 13f * k, y + 10f * k, x + 22f * k, baseY), 250f, 200f);
            canvas.drawPath(p, t);
        } else {
            // phone: body + home dot
            canvas.drawRoundRect(new RectF(x + 5f * k, y + 2f * k, x + 19f * k, y + 22f * k),
                    2f * k, 2f * k, t);
            canvas.drawPoint(x + 12f * k, y + 18f * k, t);
        }
    }

    /** CSS cubic-bezier(x1,y1,x2,y2) evaluated at x, by bisecting bezierX(t)=x. */
    private static float bezier(float x1, float y1, float x2, float y2, float x) {
        float lo = 0f;
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        float t = x;
        float hi = 1f;
        for (int i = 0; i < 24; i++) {
            t = (lo + hi) / 2f;
            float u = 1f - t;
            float u3 = 3f * u;
            float bx = u * u3 * t * x1 + u3 * t * t * x2 + t * t * t;
            if (bx < x) lo = t; else hi = t;
        }
        float u = 1f - t;
        float u3 = 3f * u;
        return u * u3 * t * y1 + u3 * t * t * y2 + t * t * t;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false; // display only: never consumes touches
    }

    private static final class Card {
        String title, text;
        Bitmap icon;
        boolean gold, compact;
        int extra;
        long start;
    }

    private static final int GLASS = 0xE00E0A14;
    private static final int GOLD = 0xFFF2C14E;
    private static final int ACCENT = 0xFFBFFFC0;
    private static final int ICON_BG = 0xFF2A1F33;
}
