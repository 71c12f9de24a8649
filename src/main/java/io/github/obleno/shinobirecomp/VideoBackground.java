/*
 * Puts a full-screen background behind the launcher content and adds a dark gradient overlay on
 * top of it. `addTo` picks the first layer: a looping muted asset video when `launcher/bg.mp4`
 * opens, otherwise the still image, otherwise a theme-colour gradient. For the video, the
 * TextureView's surface callbacks drive the player's life cycle: `start` on available, `fit` on
 * resize, `release` on destroy. `player` and `surface` are shared between those callbacks and the
 * public `resume`/`pause`/`release`.
 */
package io.github.obleno.shinobirecomp;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import io.github.obleno.ds.android.HomeUi;

import java.io.IOException;

final class VideoBackground {
    private final Activity activity;
    private final HomeUi ui;

    /**
     * Both stay null until a video surface becomes available, and are set back to null by
     * `release`, so every other method checks for null first.
     */
    private MediaPlayer player;
    private Surface surface;
    private TextureView video;

    VideoBackground(Activity activity, HomeUi ui) {
        this.activity = activity;
        this.ui = ui;
    }

    /**
     * Stacks exactly two full-size children on `root` in order, the background first and the shade
     * last, so the shade draws over it. `rightRail` only changes how the shade is drawn.
     */
    void addTo(FrameLayout root, boolean rightRail) {
        boolean hasVideo = false;
        try {
            // Opening the descriptor only probes whether the asset exists. It is closed at once
            // and reopened in `start`. Any IOException leaves `hasVideo` false.
            AssetFileDescriptor fd = activity.getAssets().openFd("launcher/bg.mp4");
            if (fd != null) fd.close();
            hasVideo = true;
        } catch (IOException ignored) {}
        // The still image is loaded only when there is no video.
        Bitmap still = hasVideo ? null : ui.loadAsset("launcher/background.jpg");

        if (hasVideo) {
            video = new TextureView(activity);
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) { start(st); }
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { fit(); }
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    release();
                    // Returning true lets the TextureView release its SurfaceTexture itself after
                    // our player and Surface are freed.
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
            root.addView(video, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (still == null) {
            // Reached when there is no video and `loadAsset` returned null. A diagonal gradient
            // from `bg` to `surface` and back to `bg` stands in for the artwork.
            View art = new View(activity);
            art.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{ui.theme.bg, ui.theme.surface, ui.theme.bg}));
            root.addView(art, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ImageView art = new ImageView(activity);
            art.setImageBitmap(still);
            // CENTER_CROP fills the whole frame and cuts off whatever overflows, instead of
            // letterboxing.
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(art, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View shade = new View(activity);
        shade.setBackground(new Shade(rightRail));
        root.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Playback is prepared asynchronously, so the callback returns immediately. Any IO or runtime
     * failure tears down whatever was already created, and the screen then just shows the shade
     * over an empty TextureView.
     */
    private void start(SurfaceTexture texture) {
        try (AssetFileDescriptor fd = activity.getAssets().openFd("launcher/bg.mp4")) {
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            surface = new Surface(texture);
            player.setSurface(surface);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            // `fit` runs here because the video dimensions are only known once the player is
            // prepared. Calling it earlier would return early on zero width or height.
            player.setOnPreparedListener(mp -> {
                fit();
                mp.start();
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    /**
     * The TextureView stretches the video to its own size. This matrix undoes that stretch and
     * applies a centre crop. Example: a 1000×1000 view with 1920×1080 video gives scale =
     * max(0.52, 0.926) = 0.926, so sx = 1920·0.926/1000 ≈ 1.78 and sy = 1.0. The width is enlarged
     * about the centre and the sides are cut off.
     */
    private void fit() {
        // A zero width means the view has not been laid out yet. The size-changed callback calls
        // this again later.
        if (player == null || video == null || video.getWidth() == 0) return;
        float vw = player.getVideoWidth();
        float vh = player.getVideoHeight();
        if (vw <= 0 || vh <= 0) return;
        float w = video.getWidth();
        float h = video.getHeight();
        float scale = Math.max(w / vw, h / vh);
        Matrix m = new Matrix();
        m.setScale(vw * scale / w, vh * scale / h, w / 2f, h / 2f);
        video.setTransform(m);
    }

    /**
     * Does nothing when no player exists, for example when the background is a still image or the
     * video failed to start.
     */
    void resume() {
        if (player != null) player.start();
    }

    void pause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    /**
     * Can be called repeatedly. Each resource is released once and then nulled, so later calls and
     * the destroy callback skip it.
     */
    void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * A translucent overlay made of up to three gradients: a left-to-right darkening, a right-edge
     * vignette drawn only when `rightRail` is true, and a darkening over the bottom 30%.
     */
    static final class Shade extends Drawable {
        private final boolean rightRail;
        private final Paint side = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint right = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds the last bounds size. Shaders are rebuilt only when the size changes, and the
         * initial −1 forces a build on the first draw.
         */
        private int lastWidth = -1, lastHeight = -1;

        Shade(boolean rightRail) { this.rightRail = rightRail; }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (lastWidth != b.width() || lastHeight != b.height()) {
                lastWidth = b.width();
                lastHeight = b.height();
                // The left fade reaches 50% of the width when the menu is on the right, or 62% and
                // darker when it is not.
                side.setShader(rightRail
                        ? new LinearGradient(b.left, 0, b.left + lastWidth * 0.5f, 0,
                                new int[]{0xb0000000, 0x50000000, 0x00000000},
                                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP)
                        : new LinearGradient(b.left, 0, b.left + lastWidth * 0.62f, 0,
                                new int[]{0xc0000000, 0x60000000, 0x00000000},
                                new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
                // Vinheta na borda direita, desenhada só com o menu na direita.
                right.setShader(new LinearGradient(b.right, 0, b.right - lastWidth * 0.42f, 0,
                        new int[]{0xe0000000, 0xa0000000, 0x00000000},
                        new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                foot.setShader(new LinearGradient(0, b.bottom - lastHeight * 0.3f,
                        0, b.bottom, new int[]{0x00000000, 0x90000000}, null, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(b, side);
            if (rightRail) canvas.drawRect(b, right);
            // The bottom band starts at 70% of the height. Example: with a height of 1000 it
            // covers the last 300 px, fading from transparent to the darkest shade.
            canvas.drawRect(b.left, b.bottom - lastHeight * 0.3f, b.right, b.bottom, foot);
        }

        /**
         * Alpha and colour filters are ignored, so the overlay always draws at its fixed shades.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
