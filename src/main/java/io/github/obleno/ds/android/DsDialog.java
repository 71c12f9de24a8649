package io.github.obleno.ds.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Themed, gamepad-aware modal dialogs, with no system dialog chrome.
 *
 * <p>It has two layers. The <b>primitives</b> cover the common shapes in
 * one line each: {@link #alert}, {@link #confirm}, {@link #confirmDestructive},
 * {@link #choose}, {@link #progress}. The <b>{@link Builder}</b> covers
 * everything else — texts, notes, key/value rows, choice lists, buttons —
 * in a one-column flow.</p>
 *
 * <p>Every dialog button is a shared {@link GhostButton} control
 * ({@link DsMetrics#M}), so a dialog's actions match the buttons used
 * elsewhere.</p>
 *
 * <p>Controls: a hardware D-pad/stick walks the buttons; A / Enter / Space
 * "presses" (runs the callback and dismisses); B / Back / Escape cancels,
 * when the dialog is configured cancelable (the {@link Builder#onBack}
 * hook also runs). Mouse and touch click directly.</p>
 *
 * <p>The dialog is full-window and consumes keys via
 * {@code dispatchKeyEvent}, so nothing leaks to the screen beneath.</p>
 */
public final class DsDialog {

    private DsDialog() {}

    // ------------------------------------------------------------------
    // Result handles
    // ------------------------------------------------------------------

    /**
     * Returned by {@link #progress} and by {@link Builder#show()}: the hook
     * to keep updating or dismissing the dialog while work runs elsewhere.
     * All calls must come from the UI thread.
     */
    public static final class Handle {

        private final Dialog dialog;
        private HomeUi.ProgressLine line;

        /** Dynamic body text updated via {@link #setMessage}. */
        private TextView message;
        private ValueAnimator sweep;

        private Handle(Dialog dialog) {
            this.dialog = dialog;
        }

        /** Whether the dialog is currently on screen. */
        public boolean showing() {
            return dialog.isShowing();
        }

        /** Swaps the body message text (no-op if no message was set). */
        public void setMessage(String text) {
            if (message != null) message.setText(text);
        }

        /**
         * Drives the progress line: a value in {@code [0,1]} for
         * determinate progress, or any negative value for an indefinite
         * looping sweep.
         */
        public void setProgress(float fraction) {
            if (line == null) return;
            if (fraction < 0f) {
                // Repeated negative values keep the running sweep instead of stacking new
                // animators.
                if (sweep == null) {
                    sweep = ValueAnimator.ofFloat(0f, 1f);
                    sweep.setDuration(1100);
                    sweep.setRepeatCount(ValueAnimator.INFINITE);
                    // The sweep runs 0 to 1 over 1100 ms and back, repeating until a fraction or
                    // dismiss() stops it.
                    sweep.setRepeatMode(ValueAnimator.REVERSE);
                    sweep.addUpdateListener(a -> line.set((Float) a.getAnimatedValue()));
                    sweep.start();
                }
            } else {
                // A fraction of 0 or more stops the sweep first, so the animator cannot overwrite
                // the fixed value on its next frame.
                if (sweep != null) {
                    sweep.cancel();
                    sweep = null;
                }
                line.set(fraction);
            }
        }

        /** Dismisses the dialog and stops any animation. */
        public void dismiss() {
            // The animator is cancelled first so it stops updating the line, whether or not the
            // dialog is still showing.
            if (sweep != null) {
                sweep.cancel();
                sweep = null;
            }
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (RuntimeException ignored) {
                // window already gone (activity torn down)
            }
        }
    }

    // ------------------------------------------------------------------
    // Builder — texts, rows, browsable lists, buttons, progress; any layout
    // ------------------------------------------------------------------

    /**
     * Fluent dialog builder. Call the content methods in order, then
     * {@link #show()}.
     *
     * The first button is the default focus unless {@link #defaultButton}
     * says otherwise.
     */
    public static final class Builder {

        /** One focusable unit: a button, or a full-width list row-button. */
        private static final class Item {
            View view;
            Runnable act;
            /** Sets this item's highlighted state. */
            Consumer<Boolean> mark;
        }

        private final Activity act;
        private final HomeUi ui;
        private final DsKit kit;
        private final float sw, sh;
        private final Typeface display, face;

        private String title, icon;
        private LinearLayout rowsBox;
        private boolean wide;
        private float dialogWidth = DsMetrics.DIALOG_W_M;
        private Runnable onBack;
        private boolean cancelable = true;
        private Dialog dialog;
        private Handle handle;

        /** Built content parts in order; the one at {@code scrollAt} goes into the scroll view. */
        private final List<View> parts = new ArrayList<>();
        private int scrollAt = -1;

        /** Focusable item groups in vertical order; each group is one cursor row. */
        private final List<List<Item>> groups = new ArrayList<>();
        private final List<Runnable> actions = new ArrayList<>();
        private final List<String> labels = new ArrayList<>();
        private final List<String> icons = new ArrayList<>();
        private int defaultButton;
        private boolean stackButtons;

        /** Progress flag and live views used by show() and the handle. */
        private boolean progress;
        private MaxScroll scrollView;
        private TextView messageView;

        /** Initial cursor target, set by choices() or show(). */
        private int initialGroup = -1, initialIndex;

        private Builder(Activity act) {
            this.act = act;
            this.ui = new HomeUi(act);
            this.kit = DsKit.of(ui);
            this.sw = ui.stageW;
            this.sh = ui.stageH;
            this.display = ui.display;
            this.face = ui.ui;
        }

        private int px(float cq) {
            return ui.px(cq);
        }

        private TextView label(String text, float cq, int color, Typeface face) {
            TextView t = new TextView(act);
            t.setText(text);
            // The size is in raw pixels, computed from units times ui.u, so text scales with the
            // stage and not with the system font setting.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, cq * ui.u);
            t.setTextColor(color);
            t.setTypeface(face);
            t.setIncludeFontPadding(false);
            return t;
        }

        /** Dialog title (optional). */
        public Builder title(String t) {
            title = t;
            return this;
        }

        /** Icon name shown before the title (optional). */
        public Builder icon(String name) {
            icon = name;
            return this;
        }

        // -- rows ------------------------------------------------------

        private LinearLayout rows() {
            if (rowsBox == null) {
                rowsBox = new LinearLayout(act);
                rowsBox.setOrientation(LinearLayout.VERTICAL);
                // The box is created lazily and claims the scroll slot only once, when the first
                // row is added.
                scrollAt = parts.size();
                parts.add(rowsBox);
            }
            return rowsBox;
        }

        /** One key/value line: fixed-width muted key, wrapping value, optional
         *  trailing button — aligned properly even for multi-line values. */
        private LinearLayout rowView(String key, String value, int color, GhostButton trailing) {
            GameTheme t = kit.t;
            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, px(1f), 0, px(1f));

            TextView k = kit.label(key, DsMetrics.T_DESC, t.dim);
            // The key column has a fixed 13-unit width, so values line up across rows. The value
            // takes the remaining width through weight 1 and wraps there.
            row.addView(k, new LinearLayout.LayoutParams(px(DsMetrics.DIALOG_ROW_LABEL_W),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView v = kit.label(value, DsMetrics.T_BODY, color);
            v.setLineSpacing(0f, 1.08f);
            LinearLayout.LayoutParams pv = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(v, pv);

            if (trailing != null) {
                LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pb.leftMargin = px(1.5f);
                row.addView(trailing, pb);
            }
            return row;
        }

        private void hairline() {
            View h = new View(act);
            h.setBackgroundColor(kit.t.line);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(kit.cq(DsMetrics.HAIRLINE))));
            rows().addView(h, p);
        }

        /** Aligned non-focusable key/value line (hairline below). */
        public Builder row(String key, String value, int valueColor) {
            rows().addView(rowView(key, value, valueColor, null));
            hairline();
            return this;
        }

        public Builder row(String key, String value) {
            return row(key, value, kit.t.fg);
        }

        /** Key/value line with a trailing focusable button (d-pad + click). */
        public Builder rowAction(String key, String value, String iconName,
                                 String label, Runnable onClick) {
            GhostButton b = new GhostButton(kit, DsMetrics.S, false).raised();
            b.set(iconName, label);
            rows().addView(rowView(key, value, kit.t.fg, b));
            hairline();
            // The trailing button becomes its own navigation stop, in row order.
            addGroup(buttonItem(b, onClick));
            return this;
        }

        // -- width shapes ------------------------------------------------

        /** Wide shape: 84% of the stage width. Default is 56 units. */
        public Builder wide() {
            this.wide = true;
            return this;
        }

        /** Small 40-unit shape (alerts, confirmations). */
        public Builder small() {
            this.dialogWidth = DsMetrics.DIALOG_W_S;
            return this;
        }

        /** Whether B / Back / Escape cancels the dialog (default: yes). */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Runs after a cancel (B / Back / Escape) — not after a
         *  button press. */
        public Builder onBack(Runnable onBack) {
            this.onBack = onBack;
            return this;
        }

        /** Zero-based index of the button that gets default focus
         *  (default: the first). */
        public Builder defaultButton(int index) {
            this.defaultButton = index;
            return this;
        }

        /** One button per line, full width, instead of the default row. */
        public Builder stackButtons() {
            this.stackButtons = true;
            return this;
        }

        // -- content ---------------------------------------------------

        /** Body message — wrapping text in the scrollable body,
         *  mutable afterwards via {@link Handle#setMessage}. Skipped
         *  when null. */
        public Builder message(String text) {
            if (text == null) return this;
            messageView = label(text, DsMetrics.T_BODY, kit.t.fg, face);
            messageView.setLineSpacing(0f, 1.08f);
            setScroll(messageView, px(DsMetrics.DIALOG_MSG_TOP), 0);
            return this;
        }

        /** Framed scrollable text — the body grows within the dialog's
         *  height cap and scrolls when longer. */
        public Builder scrollText(String text) {
            TextView body = label(text, DsMetrics.T_DESC, kit.t.fg, face);
            body.setLineSpacing(0f, 1.05f);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(kit.t.bg);
            bg.setCornerRadius(kit.cq(kit.t.rSm));
            body.setBackground(bg);
            body.setPadding(px(DsMetrics.DIALOG_WELL_X), px(DsMetrics.DIALOG_WELL_Y),
                    px(DsMetrics.DIALOG_WELL_X), px(DsMetrics.DIALOG_WELL_Y));
            setScroll(body, px(DsMetrics.DIALOG_NOTE_PAD), px(DsMetrics.DIALOG_NOTE_PAD));
            return this;
        }

        /** Wraps a view in a padded host and makes it the scrolled part. */
        private void setScroll(View v, int pt, int pb) {
            LinearLayout host = new LinearLayout(act);
            host.addView(v, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            host.setPadding(0, pt, 0, pb);
            // Only one part scrolls: whichever of message, scrollText, choices or the first row
            // most recently claimed the slot. Earlier candidates are laid out unscrolled.
            scrollAt = parts.size();
            parts.add(host);
        }

        /** Wrapping body text in the ui font (instructions, prompts). */
        public Builder text(String text) {
            TextView t = label(text, 1.15f, kit.t.fg, face);
            t.setPadding(0, px(DsMetrics.DIALOG_TEXT_PAD), 0, px(DsMetrics.DIALOG_TEXT_PAD));
            parts.add(t);
            return this;
        }

        /** Muted explainer text (hints, footnotes). */
        public Builder note(String text) {
            TextView t = label(text, 1.15f, kit.t.dim, face);
            t.setPadding(0, px(DsMetrics.DIALOG_NOTE_PAD), 0, 0);
            parts.add(t);
            return this;
        }

        /**
         * Browsable full-width choice list. Joins the navigation flow:
         * long lists scroll inside a capped scroll view (d-pad keeps the
         * active row visible); the {@code selectedIndex} row starts active.
         * Picking a row closes the dialog and reports it.
         */
        public Builder choices(String[] labels, int selectedIndex, IntConsumer onChosen) {
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < labels.length; i++) {
                GhostButton b = new GhostButton(kit, DsMetrics.M, false).raised();
                b.set(i == selectedIndex ? "check" : null, labels[i]);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p.topMargin = px(0.5f);
                box.addView(b, p);

                final int pick = i;
                // The dialog closes before onChosen runs, so the callback may open another dialog.
                addGroup(buttonItem(b, () -> { close(); onChosen.accept(pick); }));
                // A selectedIndex outside the list (for example -1) preselects no row, and the
                // cursor falls back to the default button.
                if (i == selectedIndex) {
                    initialGroup = groups.size() - 1;
                    initialIndex = 0;
                }
            }
            LinearLayout host = new LinearLayout(act);
            host.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The list takes the scroll slot, so a long list scrolls inside the capped card.
            scrollAt = parts.size();
            parts.add(host);
            return this;
        }

        /** Adds a live, indeterminate progress line between content and
         *  buttons; drive it through the {@link Handle#setProgress}
         *  returned by {@link #show()}. */
        public Builder progressBar() {
            progress = true;
            return this;
        }

        // -- actions ---------------------------------------------------

        /** A button, with optional leading icon (fluent across calls). The
         *  first button gets default focus. */
        public Builder button(String icon, String label, Runnable onClick) {
            icons.add(icon);
            labels.add(label);
            actions.add(onClick);
            return this;
        }

        public Builder button(String label, Runnable onClick) {
            return button(null, label, onClick);
        }

        private void addGroup(Item it) {
            List<Item> g = new ArrayList<>();
            g.add(it);
            groups.add(g);
        }

        private Item buttonItem(GhostButton b, Runnable act) {
            Item it = new Item();
            it.view = b;
            it.act = act;
            it.mark = b::setOn;
            // Touch and mouse clicks run the same action as a pad press.
            b.setOnClickListener(v -> act.run());
            return it;
        }

        private void close() {
            if (handle != null) handle.dismiss();
        }

        // -- show --------------------------------------------------------

        /** Builds the dialog, wires the controls, shows it and returns the
         *  {@link Handle} (progress / message updates / dismiss). */
        public Handle show() {
            int theme = DsText.style(act, "ds_DialogTheme");
            // A style id of 0 means the resource is absent, so the dialog falls back to the
            // platform fullscreen theme without an action bar.
            if (theme == 0) theme = android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen;
            dialog = new Dialog(act, theme) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // keys() runs first so the keys it claims never reach default dialog handling
                    // or the screen beneath.
                    return keys(event) || super.dispatchKeyEvent(event);
                }

                @Override
                public boolean onGenericMotionEvent(MotionEvent motion) {
                    // Joystick motion is routed to stick() before the dialog's default handling.
                    return stick(motion) || super.onGenericMotionEvent(motion);
                }
            };
            handle = new Handle(dialog);
            // Framework cancelling is turned off. B, Back and Escape are caught in keys(), so
            // cancel() is the only cancel path, and it honours the cancelable flag and runs
            // onBack.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            FrameLayout backdrop = new FrameLayout(act);
            backdrop.setBackgroundColor(kit.t.bg);
            // A clickable backdrop swallows taps, so a tap outside the card neither dismisses the
            // dialog nor passes through.
            backdrop.setClickable(true);

            Panel panel = new Panel(act);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(kit.t.surface);
            bg.setCornerRadius(kit.cq(kit.t.rLg));
            bg.setStroke(Math.max(1, Math.round(kit.cq(DsMetrics.HAIRLINE))), kit.t.line);
            panel.setBackground(bg);
            panel.setPadding(px(DsMetrics.DIALOG_PAD), px(2f), px(DsMetrics.DIALOG_PAD), px(2f));
            panel.setClickable(true); // swallow taps so they can't reach the backdrop
            panel.setElevation(kit.cq(DsMetrics.ELEVATION));

            if (title != null && !title.isEmpty()) {
                LinearLayout header = new LinearLayout(act);
                header.setGravity(Gravity.CENTER_VERTICAL);
                if (icon != null) {
                    IconView glyph = new IconView(act, icon, kit.t.accent);
                    header.addView(glyph, new LinearLayout.LayoutParams(
                            px(DsMetrics.M.icon + 0.4f), px(DsMetrics.M.icon + 0.4f)));
                }
                TextView t = kit.titleLabel(title, DsMetrics.T_ITEM, kit.t.fg);
                t.setPadding(icon != null ? px(DsMetrics.ICON_GAP) : 0, 0, 0, 0);
                header.addView(t);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hp.bottomMargin = px(1.5f);
                panel.addView(header, hp);
            }

            // Content in insertion order; only the scroll host scrolls.
            MaxScroll scroll = null;
            for (int i = 0; i < parts.size(); i++) {
                View part = parts.get(i);
                if (i == scrollAt) {
                    scroll = new MaxScroll(act);
                    scroll.addView(part, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    panel.addView(scroll, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    scrollView = scroll;
                } else if (part.getLayoutParams() != null) {
                    panel.addView(part);
                } else {
                    panel.addView(part, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            if (progress) {
                HomeUi.ProgressLine line = ui.new ProgressLine();
                line.set(0f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, px(DsMetrics.DIALOG_PROGRESS_H));
                lp.topMargin = px(1f);
                panel.addView(line, lp);
                handle.line = line;
                // The progress line starts as an indefinite sweep until the caller sets a
                // fraction.
                handle.setProgress(-1f);
            }
            // This is null when message() was never called, which makes Handle.setMessage a no-op.
            handle.message = messageView;

            if (!labels.isEmpty()) {
                LinearLayout buttons = new LinearLayout(act);
                buttons.setOrientation(stackButtons ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                // A lone button in a row hugs the end edge at its natural width. Two or more
                // buttons share the width equally through weight 1.
                if (labels.size() == 1 && !stackButtons) {
                    buttons.setGravity(Gravity.END);
                }
                List<Item> row = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    Runnable a = actions.get(i);

                    // The first button is built with the primary flag; the others are raised.
                    GhostButton b = new GhostButton(kit, DsMetrics.M, i == 0);
                    // Only the first button gets the primary look; every later one is raised.
                    if (i > 0) b.raised();
                    b.set(icons.get(i), labels.get(i));
                    LinearLayout.LayoutParams bp = stackButtons
                            ? new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            : (labels.size() == 1
                               ? new LinearLayout.LayoutParams(
                                       ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                               : new LinearLayout.LayoutParams(
                                       0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    if (stackButtons) bp.topMargin = px(0.5f);
                    else { bp.leftMargin = px(0.5f); bp.rightMargin = px(0.5f); }
                    buttons.addView(b, bp);
                    // The dialog is dismissed before the caller's action runs, and a null action
                    // only dismisses, as with Cancel in confirm.
                    Item item = buttonItem(b, () -> { close(); if (a != null) a.run(); });
                    if (stackButtons) {
                        addGroup(item); // each stacked button is its own vertical stop
                    } else {
                        row.add(item);
                    }
                }
                // In a row layout all buttons form one group, so left and right walk them and up
                // or down leaves the belt.
                if (!stackButtons) groups.add(row);
                LinearLayout.LayoutParams by = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                by.topMargin = px(1.5f);
                panel.addView(buttons, by);

                // Default focus: the default button, unless content already picked a target.
                int beltBase = groups.size() - (stackButtons ? labels.size() : 1);
                // The button belt is always the last group or groups. With stacked buttons there
                // is one group per button, otherwise the whole row is one group. Example: two
                // content groups plus 3 stacked buttons gives 5 groups and a belt base of 2, so
                // defaultButton 1 starts on group 3. A defaultButton past the last button is
                // clamped to the last one. A target already set by choices() takes priority.
                if (initialGroup < 0) {
                    initialGroup = stackButtons
                            ? beltBase + Math.min(defaultButton, labels.size() - 1) : beltBase;
                    initialIndex = stackButtons ? 0 : Math.min(defaultButton, labels.size() - 1);
                }
            }
            // With no buttons and no choice preselected, the cursor starts on the first focusable
            // group, if there is any.
            if (initialGroup < 0 && !groups.isEmpty()) {
                initialGroup = 0;
                initialIndex = 0;
            }

            panel.scroll = scroll;
            // The card cap is 92% of the stage height, which Panel enforces on the scroll view.
            panel.screenH = Math.round(sh * DsMetrics.DIALOG_HEIGHT_FRAC);
            panel.minScroll = px(DsMetrics.DIALOG_MIN_SCROLL);

            // The wide shape is 84% of the stage width. Otherwise the width in units is used, but
            // never more than 90% of the stage width.
            int w = wide ? Math.round(sw * DsMetrics.DIALOG_WIDE_FRAC)
                         : Math.min(px(dialogWidth), Math.round(sw * DsMetrics.DIALOG_MAX_FRAC));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.setMargins(ui.gap.left, ui.gap.top, ui.gap.right, ui.gap.bottom);
            backdrop.addView(panel, lp);

            dialog.setContentView(backdrop);
            Window win = dialog.getWindow();
            if (win != null) {
                // The window fills the screen so the backdrop covers the entire app.
                win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Backdrop + opaque backing: the app can't bleed through the dialog.
                win.setBackgroundDrawable(new ColorDrawable(kit.t.bg));
            }
            // If the activity is finishing or destroyed, nothing is shown and no item is
            // highlighted. The handle is still returned, so callers can always call dismiss() or
            // setProgress() on it.
            if (!act.isFinishing() && !act.isDestroyed()) {
                // initialGroup stays -1 when there is nothing to navigate; clamp it so current()
                // never sees a negative group.
                group = Math.max(0, initialGroup);
                index = initialIndex;
                try {
                    dialog.show();
                } catch (RuntimeException activityGone) {
                    return handle;
                }
                // Immersive mode and the first highlight are applied only after show(), once the
                // window and its decor view exist.
                immersive();
                mark(true);
            }
            return handle;
        }

        // -- cursor state machine ------------------------------------------

        /**
         * Hides the system bars for the dialog window; an edge swipe
         * shows them transiently.
         */
        private void immersive() {
            Window win = dialog.getWindow();
            if (win == null) return;
            WindowInsetsController ic = win.getDecorView().getWindowInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                ic.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        /** Cursor position: the group and the item within it. */
        private int group, index;

        /** The item under the cursor, clamping the position to the live
         *  flow; null when there is nothing to navigate. */
        private Item current() {
            if (groups.isEmpty()) return null;
            // Clamp on every read, so a stale or out-of-range position (for example -1 or a
            // defaultButton past the end) lands on a real item.
            group = Math.max(0, Math.min(groups.size() - 1, group));
            List<Item> g = groups.get(group);
            index = Math.max(0, Math.min(g.size() - 1, index));
            return g.get(index);
        }

        /** Engages or releases the item under the cursor. Scrolls it into
         *  view on engage when it sits inside the scroll view. */
        private void mark(boolean engage) {
            Item item = current();
            if (item == null) return;
            item.mark.accept(engage);
            // Only items that sit inside the scroll view are scrolled to. The host check covers
            // both rows inside the content box and a list host placed directly in the scroll view.
            if (engage && scrollView != null && item.view.getParent() != null) {
                View host = (View) item.view.getParent();
                if (host.getParent() == scrollView.getChildAt(0) || host.getParent() == scrollView) {
                    // The item's top is relative to its host, so the host's offset is added to get
                    // a position in the scroll content.
                    int y = item.view.getTop() + host.getTop();
                    // The scroll is posted so it runs after any pending layout, when the top
                    // offsets are final. It stops 3 units above the item so the row is not flush
                    // with the edge.
                    scrollView.post(() ->
                            scrollView.smoothScrollTo(0, Math.max(0, y - px(DsMetrics.DIALOG_SCROLL_LEAD))));
                }
            }
        }

        /**
         * Moves the cursor: {@code dx} walks within the current group
         * (horizontal belts), {@code dy} walks between groups. On a
         * content-only scroll view with scroll room, vertical motion
         * scrolls instead.
         */
        private void move(int dx, int dy) {
            Item item = current();
            if (dy != 0) {
                // When the scroll view holds only text, up and down scroll it by 60% of its
                // height, but at least 6 units. Cursor moves between groups resume only once it
                // can no longer scroll that way.
                if (scrollView != null && scrollHasNoItems()
                        && scrollView.canScrollVertically(dy)) {
                    // Pure-content scroll view (no items inside it): page-scroll it.
                    scrollView.smoothScrollBy(0,
                            dy * Math.max(px(DsMetrics.DIALOG_STEP), scrollView.getHeight() * 6 / 10));
                    return;
                }
                if (item == null) return;
                // Vertical motion stops at the first and last group; it does not wrap.
                int g = Math.max(0, Math.min(groups.size() - 1, group + dy));
                if (g == group) return;
                mark(false);
                group = g;
                // The column is kept where possible when changing groups, but clamped to the new
                // group's width, for example from a 3-button row to a single list item.
                index = Math.min(index, groups.get(g).size() - 1);
                mark(true);
            } else if (dx != 0 && item != null) {
                // Horizontal motion stays inside the current group and stops at its ends.
                int i = Math.max(0, Math.min(groups.get(group).size() - 1, index + dx));
                if (i == index) return;
                mark(false);
                index = i;
                mark(true);
            }
        }

        /** Whether the scroll view holds only plain content (no item
         *  groups inside it). */
        private boolean scrollHasNoItems() {
            for (List<Item> g : groups)
                for (Item it : g) {
                    // A parent's parent is the scroll view or its content box when the item sits
                    // inside scrolled content; either counts as an item in the scroll view.
                    View host = (View) it.view.getParent();
                    if (host == null || host.getParent() == null) continue;
                    if (host.getParent().getParent() == scrollView) return false;
                    if (host.getParent() == scrollView) return false;
                }
            return true;
        }

        /** Dismisses and runs onBack, if the dialog cancels at all. */
        private void cancel() {
            // A non-cancelable dialog ignores B, Back and Escape completely, and onBack does not
            // run either.
            if (!cancelable) return;
            // The dialog is dismissed before onBack runs, so onBack may open another dialog.
            close();
            if (onBack != null) onBack.run();
        }

        private boolean keys(KeyEvent event) {
            int kc = event.getKeyCode();
            boolean ours = kc == KeyEvent.KEYCODE_BUTTON_A || kc == KeyEvent.KEYCODE_ENTER
                    || kc == KeyEvent.KEYCODE_NUMPAD_ENTER || kc == KeyEvent.KEYCODE_SPACE
                    || kc == KeyEvent.KEYCODE_DPAD_CENTER
                    || kc == KeyEvent.KEYCODE_BUTTON_B || kc == KeyEvent.KEYCODE_BACK
                    || kc == KeyEvent.KEYCODE_ESCAPE
                    || kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN
                    || kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (!ours) return false;
            // Release and other non-down events of claimed keys are still consumed, so an up event
            // never arrives alone at another window.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

            if (kc == KeyEvent.KEYCODE_BUTTON_B || kc == KeyEvent.KEYCODE_BACK
                    || kc == KeyEvent.KEYCODE_ESCAPE) {
                // Only the first down event cancels. A held Back key does not fire again, which
                // could otherwise reach a second dialog.
                if (event.getRepeatCount() == 0) cancel();
            } else {
                switch (kc) {
                    case KeyEvent.KEYCODE_DPAD_UP:    move(0, -1); break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:  move(0, 1); break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:  move(-1, 0); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: move(1, 0); break;
                    default:
                        // Pressing acts only on the first down event; a held A or Enter does not
                        // press repeatedly. D-pad repeats above do move the cursor repeatedly.
                        if (event.getRepeatCount() == 0) {
                            Item item = current();
                            if (item != null && item.act != null) item.act.run();
                        }
                        break;
                }
            }
            return true;
        }

        /** Last stick direction state, so each push moves only once. */
        private int lastStick;

        /**
         * Left-stick / hat navigation: a push past 0.6 on the stick (or
         * 0.5 on the hat) moves one stop per change of direction, so
         * holding the stick doesn't repeat. Consumes joystick move events.
         */
        private boolean stick(MotionEvent ev) {
            if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) return false;
            if (ev.getAction() != MotionEvent.ACTION_MOVE) return false;
            float sy = ev.getAxisValue(MotionEvent.AXIS_Y);
            float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float sx = ev.getAxisValue(MotionEvent.AXIS_X);
            float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            int vy = sy < -0.6f || hy < -0.5f ? -1
                    : sy > 0.6f || hy > 0.5f ? 1 : 0;
            int hz = sx < -0.6f || hx < -0.5f ? -1
                    : sx > 0.6f || hx > 0.5f ? 1 : 0;
            // One number encodes the direction: vertical as ±10, horizontal as ±1, and centred as
            // 0. Up and right therefore never compare equal. When both axes are pushed, vertical
            // wins.
            int state = vy != 0 ? vy * 10 : hz;
            // The cursor moves only when the encoded direction changes. Returning to centre (0)
            // re-arms the stick for the next push.
            if (state != lastStick) {
                if (vy != 0) move(0, vy);
                else if (hz != 0) move(hz, 0);
            }
            lastStick = state;
            // Every joystick move event is consumed, including small drifts below the thresholds.
            return true;
        }
    }

    /**
     * The dialog card is capped at 92% of the screen height: beyond that
     * the scroll view shrinks so the title stays above and the button row
     * below, whatever the content length. Two passes: measure free, and
     * only when the panel exceeds the cap, re-measure with the scroll view
     * capped to what's left (never smaller than {@code minScroll}).
     */
    private static final class Panel extends LinearLayout {
        MaxScroll scroll;          // present only when some content scrolls
        int screenH, minScroll;

        Panel(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            if (scroll == null) {
                super.onMeasure(wSpec, hSpec);
                return;
            }
            // Reset the cap before every measure pass. A cap left over from an earlier, taller
            // layout would otherwise shrink the scroll view even after its content got shorter.
            scroll.max = Integer.MAX_VALUE;
            // First pass: measure with no height limit so the panel reports its full natural
            // height, scroll content included.
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Example: natural height 1200 px with screenH 1000 px gives an excess of 200 px.
            int excess = getMeasuredHeight() - screenH;
            if (excess > 0) {
                // Take the excess out of the scroll view only, so the title and buttons keep their
                // full size. Continuing the example, a scroll view measured at 800 px is capped at
                // 600 px, bringing the panel to 1000 px. minScroll wins if it is larger, and then
                // the panel can still end up taller than screenH.
                scroll.max = Math.max(minScroll, scroll.getMeasuredHeight() - excess);
                // Second pass: the same measure, but MaxScroll now applies the lowered max.
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    /** Scroll view whose height wants its content but never exceeds {@code max}. */
    private static final class MaxScroll extends ScrollView {
        int max = Integer.MAX_VALUE;

        MaxScroll(Context c) {
            super(c);
            setFocusable(false); // the flow drives it; view focus stays inert
            setVerticalScrollBarEnabled(false);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int given = MeasureSpec.getSize(hSpec);
            int mode = MeasureSpec.getMode(hSpec);
            // An unbounded parent spec falls back to max. Panel measures with UNSPECIFIED, so max
            // alone decides the height there, and at Integer.MAX_VALUE the view simply wraps its
            // content.
            int h = mode == MeasureSpec.UNSPECIFIED
                    ? max : Math.min(max, given);
            // AT_MOST lets the scroll view take less than h when its content is shorter, so short
            // content never leaves empty space.
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        }
    }

    // ------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------

    /** Small informational dialog with a single OK. The activity must be
     *  alive (not finishing/destroyed) when this is called. */
    public static void alert(Activity act, String msg) {
        alert(act, null, msg, null);
    }

    /** Titled alert; {@code onOk} runs after OK has dismissed the dialog.
     *  The activity must be alive (not finishing/destroyed) when called. */
    public static void alert(Activity act, String title, String msg, Runnable onOk) {
        with(act).small()
                .title(title)
                .message(msg)
                .button(act.getString(android.R.string.ok), onOk)
                .show();
    }

    /**
     * Confirmation with OK / Cancel (B). Cancel always dismisses; OK
     * dismisses first, then runs {@code onOk}. The activity must be alive
     * (not finishing/destroyed) when this is called.
     */
    public static void confirm(Activity act, String title, String msg, String ok, Runnable onOk) {
        with(act).small()
                .title(title)
                .message(msg)
                .button(ok, onOk)
                .button(act.getString(android.R.string.cancel), null)
                .show();
    }

    /** Like {@link #confirm} for destructive actions: Cancel is the focused
     *  (safe) button. The activity must be alive (not finishing/destroyed)
     *  when this is called. */
    public static void confirmDestructive(Activity act, String title, String msg,
                                          String ok, Runnable onOk) {
        with(act).small()
                .title(title)
                .message(msg)
                .button(ok, onOk)
                .button(act.getString(android.R.string.cancel), null)
                .defaultButton(1)
                .show();
    }

    /** Titled list of options; the current one carries a check. */
    public static void choose(Activity act, String title, String[] options,
                              int checked, IntConsumer onChoose) {
        with(act).small().title(title).choices(options, checked, onChoose).show();
    }

    /** Indeterminate progress dialog — non-cancelable, no buttons. Keep
     *  the returned {@link Handle}; call {@link Handle#dismiss()} on
     *  completion. The activity must be alive (not finishing/destroyed)
     *  when this is called. */
    public static Handle progress(Activity act, String title, String msg) {
        // The dialog cannot be cancelled and has no buttons, so only Handle.dismiss() closes it.
        return with(act).title(title).message(msg).progressBar().cancelable(false).show();
    }

    /** Fluent builder entry point for custom dialogs. */
    public static Builder with(Activity act) {
        return new Builder(act);
    }
}
