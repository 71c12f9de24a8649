/*
 * Builds one Android control per option row and keeps it in step with the OptionsEngine model.
 * make picks a factory from the row kind, then from spec.control, then from the number of choice
 * tokens. Each factory wires the widget's input to the Sink and returns a Control whose update
 * pulls the current value, label and muted state back from the model. Widgets never change their
 * own display on input: the Sink changes the model, and the panel must then call update to redraw.
 * Card and segmented taps go through pick, which turns a clicked index into a signed step.
 */
package io.github.obleno.ds.android;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.OptionsEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * OptionsControls — fabrique le controle Android adapte a chaque ligne d'option
 * (toggle / segmented / cards / select / slider / ghost / info). Chaque controle est synchronise sur l'etat du modele via {@link Control#update()}.
 */
public final class OptionsControls {

    private OptionsControls() {}

    /** Callback d'interaction tactile vers le panneau (repasse dans la mécanique du panel) */
    public interface Sink {
        /**
         * delta is a signed number of steps, not only ±1: pick passes the distance between the
         * clicked choice and the current one.
         */
        void step(OptionsEngine.Row row, int delta);     // changer la valeur (+1/-1)
        void range(OptionsEngine.Row row, int value);    // slider
        void focus(OptionsEngine.Row row);               // simple focus
        String text(String key);                         // résoudre une clé i18n
    }

    /** Un controle Android synchronisable avec l'etat */
    public interface Control {
        View view();
        /**
         * Reads the model and redraws the widget; input listeners do not redraw, so this must run
         * after every model change.
         */
        void update();
    }

    /** Construit le controle pour une ligne (les autres genres retombent sur cards / select / segmented) */
    public static Control make(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        switch (opt.kind) {
            case BOOL: return toggle(kit, m, opt, s);
            case RANGE: return slider(kit, m, opt, s);
            case ACTION: return ghost(kit, m, opt, s);
            case INFO: return info(kit, m, opt, s);
            default:
                break;
        }
        // spec.control is consulted only for kinds not handled by the switch above.
        if (opt.spec.control.equals("cards")) return cards(kit, m, opt, s);
        if (opt.spec.control.equals("select")) return select(kit, m, opt, s);
        // segmented si un petit nombre d'options, select sinon (seuil = 4)
        int n = m.choiceTokens(opt).size();
        // Example: 3 tokens give a segmented control, while 1 or 5 tokens fall back to a select
        // box.
        return (n >= 2 && n <= 4) ? segmented(kit, m, opt, s) : select(kit, m, opt, s);
    }

    private static Control toggle(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        Toggle v = new Toggle(kit);
        // A tap always sends +1, so the model decides how the value flips.
        v.setOnClickListener(x -> s.step(opt, 1));
        return new Control() {
            public View view() { return v; }
            public void update() { v.setOn(m.boolValue(opt)); v.setMuted(m.disabled(opt)); }
        };
    }

    private static Control slider(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        SliderRow v = new SliderRow(kit);
        // maxIndex = (max - min) / pas
        v.setMax((opt.max - opt.min) / opt.step);
        // Turns the slider index back into a value: index 3 with min 0 and step 10 sends 30.
        v.setOnChange(idx -> s.range(opt, opt.min + idx * opt.step));
        return new Control() {
            public View view() { return v; }
            public void update() {
                // Inverse of the mapping above: value 30 with min 0 and step 10 puts the thumb at
                // index 3.
                v.setProgress((m.intValue(opt) - opt.min) / opt.step);
                v.setValue(s.text(m.valueText(opt)));
            }
        };
    }

    private static Control ghost(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        GhostButton v = new GhostButton(kit);
        v.setOnClickListener(x -> s.step(opt, 1));
        return new Control() {
            public View view() { return v; }
            public void update() {
                // An action row with no icon shows chevron-right.
                v.set(opt.spec.icon.isEmpty() ? "chevron-right" : opt.spec.icon, s.text(m.valueText(opt)));
                v.setMuted(m.disabled(opt));
            }
        };
    }

    private static Control info(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        // Read-only: no listener is attached, and update only rewrites the text.
        TextView v = kit.label("", DsMetrics.T_BODY, kit.t.fg);
        v.setTypeface(kit.body, Typeface.BOLD);
        return new Control() {
            public View view() { return v; }
            public void update() { v.setText(s.text(m.valueText(opt))); }
        };
    }

    private static Control cards(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        ChoiceCards v = new ChoiceCards(kit);
        v.setOnPick(idx -> pick(m, opt, s, idx));
        return new Control() {
            public View view() { return v; }

            public void update() {
                List<ChoiceCards.Card> cards = new ArrayList<>();
                // Clamping to the shorter list keeps both get(i) calls in range when the spec has
                // fewer cards than tokens, or the reverse.
                int n = Math.min(opt.spec.cards.size(), m.choiceTokens(opt).size());
                List<String> tok = m.choiceTokens(opt);
                for (int i = 0; i < n; i++)
                    cards.add(new ChoiceCards.Card(opt.spec.cards.get(i).icon, s.text(tok.get(i)), s.text(m.env().cardSub(opt.key, i))));
                int built = m.choiceIndex(opt);
                // Example: with 3 cards built, a choice index of 3 shows no selected card (-1).
                v.set(cards, built >= n ? -1 : built);
                v.setMuted(m.disabled(opt));
            }
        };
    }

    private static Control segmented(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        Segmented v = new Segmented(kit);
        v.setOnPick(idx -> pick(m, opt, s, idx));
        return new Control() {
            public View view() { return v; }
            public void update() {
                List<String> labels = new ArrayList<>();
                for (String t : m.choiceTokens(opt)) labels.add(s.text(t));
                v.set(labels, m.choiceIndex(opt));
                v.setMuted(m.disabled(opt));
            }
        };
    }

    private static Control select(DsKit kit, OptionsEngine m, OptionsEngine.Row opt, Sink s) {
        SelectBox v = new SelectBox(kit);
        v.setIcon(opt.spec.icon.isEmpty() ? null : opt.spec.icon);
        // A tap steps forward by one, so the box cycles through values rather than opening a list.
        v.setOnClickListener(x -> s.step(opt, 1));
        return new Control() {
            public View view() { return v; }
            public void update() { v.setValue(s.text(m.valueText(opt))); v.setMuted(m.disabled(opt)); }
        };
    }

    /** Clic sur un choix : ligne grisee = un pas ; sinon modifier vers l'option cliquee (si deja active, simple focus) */
    private static void pick(OptionsEngine m, OptionsEngine.Row opt, Sink s, int idx) {
        // On a muted row, any pick sends a single +1 step, and the model's answer to that step is
        // left to the panel.
        if (m.disabled(opt)) { s.step(opt, 1); return; }
        // Example: current index 1 and a click on 3 send step(opt, 2); a click on 0 sends -1; a
        // click on 1 only focuses the row.
        int d = idx - m.choiceIndex(opt);
        if (d == 0) s.focus(opt); else s.step(opt, d);
    }
}
