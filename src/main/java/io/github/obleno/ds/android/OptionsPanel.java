package io.github.obleno.ds.android;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.OptionsEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * OptionsPanel — le panneau d'options plein ecran : rail d'onglets (SideNav) a gauche, en-tete (bouton retour, titre, bandeau de relance)
 * et liste de lignes OptionRow + controles.
 *
 * Le panneau recoit les codes de touche de l'activite hote via {@link #onKey} et le stick via {@link #onMotion}.
 *
 * L'etat de focus (tabIndex, rowIndex et focusOnRows) vit dans le modele {@link OptionsEngine} ; seul le focus du bouton retour est local.
 *
 * Le panneau est un overlay LOCAL ; sa racine intercepte les taps, et {@link #isOpen()} alimente la garde de l'Activity.
 */
public final class OptionsPanel extends FrameLayout {

    private final DsKit kit;

    private final OptionsEngine model;
    private final String versionText;
    private final Host host;
    private final HomeUi ui;

    private final OptionsControls.Sink sink;

    private final SideNav nav;
    private final TextView titleView;
    private final TextView subView;
    private final LinearLayout rowList;
    private final ScrollView rowScroll;
    private final Notice banner;
    private final IconButton back;
    /** true quand le focus est sur le bouton retour de l'en-tete, hors model.focusOnRows */
    private boolean backFocused;
    /** dernier état du stick gauche (±10 haut/bas, ±1 gauche/droite, 0 neutre) — front montant */
    private int lastStick;

    /** une ligne + son controle, alignes sur l'index du modele (resynchronises a chaque onglet) */
    private static final class Entry {
        final OptionRow view;
        final OptionsControls.Control control;
        final OptionsEngine.Row row;
        Entry(OptionRow v, OptionsControls.Control c, OptionsEngine.Row r) { view = v; control = c; row = r; }
    }

    /**
     * Entries holds only option rows, one per row of the shown tab and in the same order. Refresh
     * uses an entry's index as the model row index.
     */
    private final List<Entry> entries = new ArrayList<>();
    private int shownTab = -1;

    public OptionsPanel(HomeUi ui, OptionsEngine model, String versionText, Host host) {
        super(ui.activity);
        this.ui = ui;
        this.host = host;
        this.model = model;
        kit = DsKit.of(ui);
        this.versionText = versionText;
        this.sink = new OptionsControls.Sink() {
            // The row is focused first because stepSelected acts on the model's selected row, not
            // on the row passed in.
            public void step(OptionsEngine.Row row, int delta) { focusRow(row); handle(model.stepSelected(delta)); }
            // Only a range change the model accepts (setRange returns true) is reported to the
            // host. The panel refreshes either way.
            public void range(OptionsEngine.Row row, int value) { focusRow(row); if (model.setRange(row, value)) host.onChanged(row.key); refresh(); }
            public void focus(OptionsEngine.Row row) { focusRow(row); refresh(); }
            public String text(String key) { return DsText.token(getContext(), key); }
        };
        GameTheme t = kit.t;
        setVisibility(GONE);
        setClickable(true);     // ne laisse pas passer le tap a la page en dessous
        setFocusable(false);    // le focus est gere par le modele, PAS par focus Android
        setDefaultFocusHighlightEnabled(false);
        setBackgroundColor(t.bg);

        LinearLayout shell = new LinearLayout(ui.activity);
        shell.setOrientation(LinearLayout.HORIZONTAL);
        addView(shell, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // navigation laterale : items (icone, titre) mappes depuis les onglets du modele
        List<OptionsEngine.Tab> tabs = model.tabs();
        String[][] navItems = new String[tabs.size()][];
        for (int i = 0; i < navItems.length; i++) navItems[i] = new String[]{ tabs.get(i).icon, res(tabs.get(i).title) };
        nav = new SideNav(kit, versionText, navItems);
        nav.extend(ui.gap); // barre etendue jusqu'a la marge de securite
        nav.setOnSelect(idx -> { backFocused = false; model.selectTab(idx); refresh(); });
        // The rail width is 17 cq plus the left safe margin.
        shell.addView(nav, new LinearLayout.LayoutParams(Math.round(kit.cq(DsMetrics.NAV_W)) + ui.gap.left,
                LayoutParams.MATCH_PARENT));

        // corps : marge droite = 2cq + marge de securite
        LinearLayout body = new LinearLayout(ui.activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int gright = Math.round(kit.cq(DsMetrics.MAIN_PAD_R)) + ui.gap.right;
        body.setPadding(Math.round(kit.cq(DsMetrics.MAIN_PAD_L)), ui.gap.top, gright, ui.gap.bottom);
        // Width 0 with weight 1 gives the body all the width left after the rail.
        shell.addView(body, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        // en-tete : bouton retour (a gauche, le clic ferme le panel) + titre d'onglet + bandeau de relance.
        LinearLayout header = new LinearLayout(ui.activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Math.round(kit.cq(DsMetrics.HEAD_PAD_X)), Math.round(kit.cq(DsMetrics.HEAD_PAD_T)),
                Math.round(kit.cq(DsMetrics.HEAD_PAD_X)), Math.round(kit.cq(DsMetrics.HEAD_PAD_B)));
        back = new IconButton(kit, "chevron-left", res("ds_back"));
        back.setOnClickListener(v -> close());
        header.addView(back, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout titlebox = new LinearLayout(ui.activity);
        titlebox.setOrientation(LinearLayout.VERTICAL);
        titleView = kit.titleLabel("", DsMetrics.T_TITLE, t.fg);
        subView = kit.label("", DsMetrics.T_DESC, t.dim);
        titlebox.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subLp.topMargin = Math.round(kit.cq(DsMetrics.HEAD_SUB_GAP));
        titlebox.addView(subView, subLp);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = Math.round(kit.cq(DsMetrics.HEAD_TAB_GAP));
        header.addView(titlebox, tlp);
        banner = new Notice(kit, ui, Notice.Variant.WARN).icon("refresh-cw").compact().maxWidthUnits(DsMetrics.BANNER_W);
        banner.set(res("ds_restart_banner"), "");
        banner.setVisibility(GONE);
        header.addView(banner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        body.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // liste des options (scrollable).
        // Padding BAS = 4% de la hauteur de scene, arrondi.
        rowList = new LinearLayout(ui.activity);
        rowList.setOrientation(LinearLayout.VERTICAL);
        // This is 4% of the stage height; for example, 1080 px gives 43.2, rounded to 43.
        int tail = Math.round(ui.stageH * 0.04f);
        rowList.setPadding(0, 0, 0, tail);
        rowScroll = new ScrollView(ui.activity);
        rowScroll.setVerticalScrollBarEnabled(false);
        rowScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        // pas de surbrillance de focus par défaut, ni ici ni sur les ancêtres
        rowScroll.setFocusable(false);
        rowScroll.setDefaultFocusHighlightEnabled(false);
        rowList.setDefaultFocusHighlightEnabled(false);
        shell.setDefaultFocusHighlightEnabled(false);
        body.setDefaultFocusHighlightEnabled(false);
        header.setDefaultFocusHighlightEnabled(false);
        nav.setDefaultFocusHighlightEnabled(false);
        rowScroll.addView(rowList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        body.addView(rowScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Place le focus du modele sur la ligne donnee de l'onglet courant (quitte le bouton retour). */
    private void focusRow(OptionsEngine.Row row) {
        backFocused = false;
        // The row must belong to the current tab; otherwise indexOf gives -1.
        model.selectRow(model.tabIndex(), model.tab().rows.indexOf(row));
    }

    /** Traduit une clé i18n du modèle ([OptionsEngine]). */
    private String res(String key) {
        return DsText.get(getContext(), key);
    }

    /** Résout un jeton de valeur. */
    private String text(String key) {
        return DsText.token(getContext(), key);
    }

    private String labelOf(OptionsEngine.Row row) { return res(row.label()); }
    private String subOf(OptionsEngine.Row row) { return res(row.sub()); }

    /** true si overlay visible — pour la garde du routage des touches de l'activite. */
    public boolean isOpen() { return getVisibility() == VISIBLE; }

    public void show() {
        model.reset();
        backFocused = false;
        shownTab = -1;         // force le reconstruct d'onglet
        setVisibility(VISIBLE);
        refresh();
    }

    /**
     * This hides the panel without calling host.onClosed, unlike close().
     */
    public void dismiss() { setVisibility(GONE); }

    /** Ferme le panel et previent l'hote. */
    public void close() {
        // This guard keeps host.onClosed to one call per opening.
        if (!isOpen()) return;
        setVisibility(GONE);
        host.onClosed();
    }

    /** Resynchronise TOUT le panneau sur le modele d'options (reconstruit la liste au changement d'onglet). */
    public void refresh() {
        // The list is rebuilt only when the tab changes. Otherwise the existing views and controls
        // are kept and just updated below.
        if (shownTab != model.tabIndex()) { shownTab = model.tabIndex(); rebuild(); }
        boolean onRows = model.focusOnRows() && !backFocused; // sinon le focus est sur la barre de nav ou le bouton retour:
        // sans ligne ciblee, aucune ligne n'est mise en avant.
        nav.setSelected(model.tabIndex());
        nav.setFocusedLook(!model.focusOnRows() && !backFocused); // la rail montre le survol seulement quand le focus y est
        back.setFocusedLook(backFocused);  // … et le bouton retour montre son état actif
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            e.view.setFocusedRow(onRows && model.rowIndex() == i);
            // Les lignes grisées ont un titre atténué, sauf une INFO qui reste à pleine intensité.
            boolean isInfo = e.row.kind == OptionsEngine.Kind.INFO;
            e.view.setTitleColor(model.disabled(e.row) && !isInfo ? kit.t.dim : kit.t.fg);
            e.control.update();
        }
        boolean show = host.restartNeeded();
        banner.setVisibility(show ? VISIBLE : GONE);
        // quand le focus est dans la liste, garde la carte ciblée DANS la fenêtre visible
        if (onRows && model.rowIndex() < entries.size()) {
            final View target = entries.get(model.rowIndex()).view;
            // This is posted so it runs after layout, because right after a rebuild the new rows
            // have no position yet.
            rowScroll.post(() -> {
                int top = target.getTop(), bot = target.getBottom();
                int vis = rowScroll.getScrollY(), viewH = rowScroll.getHeight();
                if (top < vis) rowScroll.smoothScrollTo(0, top);
                else if (bot + rowList.getPaddingBottom() > vis + viewH)
                    rowScroll.smoothScrollTo(0, bot + rowList.getPaddingBottom() - viewH);
            });
        }
    }

    /** (Re)construit la liste d'options de l'onglet courant en lignes + controles, depuis le modele. */
    private void rebuild() {
        String key = model.tab().key;
        String tabTitle = res(model.tab().title);
        // Locale.ROOT keeps upper-casing independent of the device language.
        titleView.setText(kit.t.upperTitle ? tabTitle.toUpperCase(Locale.ROOT) : tabTitle);
        subView.setText(res(model.tab().sub));
        // Entries is cleared together with the views so that entry i stays model row i. The
        // warning notice is a child of rowList but not an entry, so child index and entry index
        // can differ.
        rowList.removeAllViews();
        entries.clear();

        // bandeau d'avertissement de l'onglet, s'il en a un.
        if (!model.tab().warning.isEmpty()) {
            Notice w = new Notice(kit, ui, Notice.Variant.WARN).maxWidthUnits(100f);
            w.set("", res(model.tab().warning));
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            wlp.bottomMargin = Math.round(kit.cq(DsMetrics.WARN_PAD));
            rowList.addView(w, wlp);
        }
        // lignes de l'onglet
        List<OptionsEngine.Row> rows = model.tab().rows;
        for (int i = 0; i < rows.size(); i++) {
            OptionsEngine.Row row = rows.get(i);
            List<View> badges = new ArrayList<>();
            // badges sur le titre de la ligne : relance puis experimental.
            if (row.restart) badges.add(new Badge(kit, "refresh-cw", res("ds_badge_restart"), kit.t.warn));
            if (row.experimental) badges.add(new Badge(kit, "triangle-alert", res("ds_badge_experimental"), kit.t.danger));
            OptionsControls.Control c = OptionsControls.make(kit, model, row, sink);
            OptionRow view = new OptionRow(kit, labelOf(row), subOf(row), badges, c.view(), i > 0);
            view.setOnClickListener(x -> sink.focus(row)); // focus tactile ; la modification passe par le controle
            entries.add(new Entry(view, c, row));
            rowList.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        rowScroll.scrollTo(0, 0);  // remonte en haut a chaque changement d'onglet
    }

    /** onKey — recoit les codes de touche Android de l'activite hote (repeat = auto-repetition).
     * Navigation rail <-> lignes, voir {@link OptionsEngine}. HAUT sur le premier onglet de la rail place le focus sur le bouton retour. */
    public boolean onKey(int key, boolean repeat) {
        // When the panel is closed, returning false lets the activity route the key elsewhere.
        if (!isOpen()) return false;
        // ---- FOCUS SUR LE BOUTON RETOUR (hors model.focusOnRows) :
        // validation / retour = fermer ; BAS = revenir à la rail ; changement d'onglet = quitte le bouton puis change d'onglet ; le reste est avalé.
        if (backFocused) {
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_DOWN: // bas -> revenir sur la rail
                    backFocused = false;
                    refresh();
                    return true;
                case KeyEvent.KEYCODE_BACK:   // retour
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_ESCAPE: // centre / entree / echap
                case KeyEvent.KEYCODE_SPACE:  // espace
                case KeyEvent.KEYCODE_BUTTON_A:  // bouton A
                case KeyEvent.KEYCODE_BUTTON_B:  // bouton B
                    // A held key must not close the panel, but the repeat is still consumed.
                    if (!repeat) close();
                    return true;
                case KeyEvent.KEYCODE_TAB: // tab
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_R1: // épaules
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN: // page préc./suiv.
                    backFocused = false;
                    // This leaves the switch so the same key then runs the tab-change code below.
                    break; // joue ensuite l'action onglet
                default: // autres touches avalées
                    return true;
            }
        } else if (key == KeyEvent.KEYCODE_DPAD_UP && !model.focusOnRows() && model.tabIndex() == 0) {
            backFocused = true; // HAUT à l'onglet du haut -> bouton retour
            refresh();
            return true;
        }
        // Validation : centre / entree / espace / A, ignorée en auto-répétition.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_SPACE || key == KeyEvent.KEYCODE_BUTTON_A) {
            // Repeats are consumed without acting, so a held key validates only once.
            if (repeat) return true;
            handle(model.nav(OptionsEngine.Nav.SELECT));
            return true;
        }
        // Retour / B / Échap
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE || key == KeyEvent.KEYCODE_BUTTON_B) {
            if (repeat) return true; // ignoré en auto-répétition
            handle(model.nav(OptionsEngine.Nav.BACK));
            return true;
        }
        // onglet préc./suiv. : page préc./suiv., épaules, touche Tab
        if (key == KeyEvent.KEYCODE_PAGE_UP || key == KeyEvent.KEYCODE_BUTTON_L1) {
            handle(model.nav(OptionsEngine.Nav.PREV_TAB));
            return true;
        }
        if (key == KeyEvent.KEYCODE_PAGE_DOWN || key == KeyEvent.KEYCODE_BUTTON_R1 || key == KeyEvent.KEYCODE_TAB) {
            handle(model.nav(OptionsEngine.Nav.NEXT_TAB));
            return true;
        }
        // Flèches
        if (key == KeyEvent.KEYCODE_DPAD_UP) { handle(model.nav(OptionsEngine.Nav.UP)); return true; }      // vers le haut
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) { handle(model.nav(OptionsEngine.Nav.DOWN)); return true; }      // vers le bas
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) { handle(model.nav(OptionsEngine.Nav.LEFT)); return true; }   // vers la gauche (valeur préc.)
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { handle(model.nav(OptionsEngine.Nav.RIGHT)); return true; }   // vers la droite (valeur suiv.)
        return true;  // tout le reste est avalé : PAS de passage à la page sous l'overlay
    }

    /** onMotion — le stick et la croix analogique (hat) d'une manette naviguent comme les flèches :
     *  un pas par front montant, vertical prioritaire. */
    public boolean onMotion(MotionEvent ev) {
        if (!isOpen()) return false;
        // Only joystick-class motion is handled here; any other source is returned to the caller
        // unhandled.
        if ((ev.getSource() & android.view.InputDevice.SOURCE_JOYSTICK) == 0) return false;
        if (ev.getAction() != MotionEvent.ACTION_MOVE) return false;
        // seuils : 0.6 pour le stick, 0.5 pour la croix.
        float sy = ev.getAxisValue(MotionEvent.AXIS_Y), hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        float sx = ev.getAxisValue(MotionEvent.AXIS_X), hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        // Y is negative upward: a push past its threshold gives -1 for up and 1 for down.
        int v = sy < -0.6f || hy < -0.5f ? -1 : sy > 0.6f || hy > 0.5f ? 1 : 0;
        int h = sx < -0.6f || hx < -0.5f ? -1 : sx > 0.6f || hx > 0.5f ? 1 : 0;
        // Vertical is encoded as ±10 and horizontal as ±1 so every direction has its own value.
        // Going from up (-10) straight to left (-1) is then a new edge and fires LEFT.
        int st = v != 0 ? v * 10 : h; // un pas par front montant, vertical prioritaire
        // Holding a direction keeps st equal to lastStick, so it fires once. The stick must change
        // direction or pass through neutral (0) to fire again.
        if (st != lastStick) {
            if (v != 0) onKey(v < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, false);
            else if (h != 0) onKey(h < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, false);
        }
        // This is updated even when no key was sent, so a return to neutral re-arms the edge.
        lastStick = st;
        return true;
    }

    /** Rejoue le résultat d'un pas de {@link OptionsEngine} : ferme / rafraîchit et signale le changement / déclenche une action /
     *  rafraîchit et dit le motif du grisé. */
    private void handle(OptionsEngine.Outcome o) {
        // This is read before the switch. It is null when the model reports no row, and each
        // branch checks for that.
        OptionsEngine.Row row = model.lastRow();
        switch (o) {
            case CLOSE:
                close();
                break;
            case CHANGED:
                refresh();
                // The host hears about the change after the panel already shows the new value.
                if (row != null) host.onChanged(row.key);
                break;
            case ACTION:
                refresh();
                if (row != null) fire(row);
                break;
            default:
                refresh();
                // Motif du grisé dit par l'hôte, seulement pour un CHOICE/BOOL.
                if (row != null && (row.kind == OptionsEngine.Kind.CHOICE || row.kind == OptionsEngine.Kind.BOOL))
                    sayWhy(row);
                break;
        }
    }

    /** Dit le motif du grisé, s'il y en a un. */
    private void sayWhy(OptionsEngine.Row row) {
        String reason = model.disabledReason(row);
        if (reason != null && !reason.isEmpty()) host.say(res(reason));
    }

    /** Activation d'une ACTION : gardée par son motif de grisage (muette si grisée), le Reset d'onglet passant par une confirmation avant d'effacer,
     *  toute autre clé allant à l'hébergeur ({@link Host#onAction}). */
    private void fire(OptionsEngine.Row row) {
        String reason = model.disabledReason(row);
        // A non-null reason blocks the action, and an empty one blocks it silently. In sayWhy, by
        // contrast, an empty reason just means there is nothing to say.
        if (reason != null) {
            if (!reason.isEmpty()) host.say(res(reason));
            return;
        }
        // The tab reset is handled here behind a confirmation, so the host never receives "reset"
        // through onAction.
        if (row.key.equals("reset")) confirmReset(); else host.onAction(row.key);
    }

    /** Demande confirmation avant de remettre l'onglet courant à ses valeurs par défaut. */
    private void confirmReset() {
        // The tab key is captured now, so the confirmation resets the tab it named even if the tab
        // changes while the dialog is open.
        String key = model.tab().key;
        DsDialog.confirm(ui.activity, res("ds_reset_title"),
                String.format(res("ds_reset_message"), res(model.tab().title)),
                res("ds_cap_restore"), () -> {
            model.resetTab(key);
            refresh();
            host.say(res("ds_say_reset"));
            // The host gets "reset:" plus the tab key rather than a single setting key.
            host.onChanged("reset:" + key);
        });
    }

    /** Frontière vers l'hébergeur : un réglage modifié ({@link #onChanged}), une action ({@link #onAction}),
     *  le drapeau de relance requise pour le bandeau, et les messages parlés. */
    public interface Host {
        void onChanged(String key);
        void onAction(String key);
        boolean restartNeeded();
        void say(String text);
        /** Fermeture demandée par le panneau (bouton retour ou touche Retour). */
        void onClosed();
    }
}
