/*
 * Robolectric tests for HomeScreen built from a HomeSpec with three items. Both layouts run the
 * same shared sequence of selection, locking, status bar, card and click checks. The listener
 * records each item, details and primary event in heard, so one equality checks the whole order.
 * menuRight picks the layout: only the split one accepts an extra view.
 */
package io.github.obleno.ds.android;

import static io.github.obleno.TestViews.click;
import static io.github.obleno.TestViews.labelled;
import static io.github.obleno.TestViews.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The home scaffold in both layouts (job 14). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeScreenTest {
    private final List<String> heard = new ArrayList<>();
    private HomeScreen screen;
    private View root;

    private void build(boolean menuRight) {
        // The rayman theme is installed before the activity and views are built.
        DsConfig.install(GameTheme.rayman(), null);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        HomeUi ui = new HomeUi(act);
        FrameLayout frame = new FrameLayout(act);
        HomeSpec spec = new HomeSpec();
        spec.title = "Game";
        spec.version = "v2";
        spec.details = "More";
        spec.menuRight = menuRight;
        // The three items have a null, a real and an empty hint. Their labels "Start", "Setup" and
        // "Leave" double as content descriptions for clicks.
        spec.item("a", "play", "Start", null).item("b", "cpu", "Setup", "hint").item("c", "x", "Leave", "");
        // The screen is built on a stage inside the frame, and the frame becomes the activity
        // content so clicks and texts reach it.
        screen = new HomeScreen(ui, ui.stage(frame), spec, new HomeScreen.Listener() {
            @Override public void onItem(int index) { heard.add("item" + index); }
            @Override public void onDetails() { heard.add("details"); }
            @Override public void onPrimary() { heard.add("primary"); }
        });
        act.setContentView(frame);
        root = frame;
    }

    private void stateAndSelection() {
        assertEquals(0, screen.selected());
        // With three items, selection wraps: -1 becomes 2 and 3 becomes 0.
        screen.select(-1);
        assertEquals(2, screen.selected());
        screen.select(3);
        assertEquals(0, screen.selected());
        // Clicking an item selects it and reports its index, which records "item2".
        click(root, "Leave");
        assertEquals(2, screen.selected());
        screen.setLocked(1, "Needs files");
        // A locked item's description gains the reason after a comma. Clicking it still reports
        // "item1".
        click(root, "Setup, Needs files");
        screen.setLocked(1, null);
        // Unlocking restores the plain label, and labelled throws if it does not.
        labelled(root, "Setup");

        screen.setBar(Notice.Variant.OK, "Ready", "/games/a", null);
        assertTrue(texts(root).contains("Ready | /games/a"));
        // Progress text takes the detail's place beside the bar message.
        screen.setProgress("42%", 0.42f);
        assertTrue(texts(root).contains("Ready | 42%"));
        // A non-null fourth argument is shown before the message.
        screen.setBar(Notice.Variant.INFO, "Slow", "ignored", "Careful");
        assertTrue(texts(root).contains("Careful | Slow"));
        click(root, "More");
        // Showing the card removes the bar, so "Careful" disappears. The card's "Unlock" button
        // reports primary.
        screen.setCard("lock", Notice.Variant.WARN, "Locked", "Why", "shield-check", "Unlock");
        assertFalse(texts(root).contains("Careful"));
        click(root, "Unlock");
        assertEquals("[item2, item1, details, primary]", heard.toString());
    }

    @Test
    public void splitLayoutHoldsMenuStateAndExtra() {
        build(true);
        View extra = new View(root.getContext());
        assertTrue(screen.setExtra(extra));
        stateAndSelection();
        // The extra column is hidden while a card is up and comes back once setBar replaces the
        // card.
        assertEquals("hidden under the card", View.GONE, extra.getVisibility());
        screen.setBar(Notice.Variant.OK, "Ready", "", null);
        assertEquals(View.VISIBLE, extra.getVisibility());
        assertTrue(texts(root).contains("v2"));
    }

    @Test
    public void stackedLayoutHasNoExtraColumn() {
        build(false);
        // The stacked layout refuses an extra view, so setExtra returns false.
        assertFalse(screen.setExtra(new View(root.getContext())));
        stateAndSelection();
        assertTrue(texts(root).contains("Game"));
    }
}
