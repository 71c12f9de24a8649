/*
 * Tests the achievement overlay: the launcher copying bundled icons to external storage, the game
 * screen reading tab-separated notices from the queue file into its AchievementToast, and the
 * toast folding a burst of notices. Private state of the toast and its cards is read by
 * reflection. cards() waits for the icon threads, advances the main looper and draws once, so that
 * waiting cards have started before they are checked.
 */
package io.github.obleno.shinobirecomp;

import static io.github.obleno.TestViews.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import br.com.stationz.cloud.StationCloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The game screen's achievement notices (job 9) and the icons prefetched for them (job 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class GameScreenTest {
    private Context app;

    @Before
    public void setUp() {
        // Gives Robolectric an external storage root, so getExternalFilesDir returns a folder.
        ShadowEnvironment.addExternalDir("emulated0");
        app = RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The cards, in start order, once the icon threads have handed in count of them; drawn once. */
    private static List<Object> cards(AchievementToast toast, int count) throws Exception {
        List<Object> shown = field(toast, "cards"), waiting = field(toast, "waiting");
        // Polls at most 300 times 10 ms while the icon threads hand cards to shown or waiting,
        // running posted main-thread work between naps.
        for (int i = 0; i < 300 && shown.size() + waiting.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        // Three seconds of looper time let waiting cards start, and draw then runs once on a
        // full-screen bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        toast.layout(0, 0, 1280, 720);
        toast.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        assertTrue("every card started", waiting.isEmpty());
        List<Object> out = new ArrayList<>(shown);
        // Cards come back ordered by their start time.
        out.sort(Comparator.comparingLong(c -> (Long) field(c, "start")));
        return out;
    }

    private static Object titled(List<Object> cards, String title) {
        for (Object c : cards) if (title.equals(field(c, "title"))) return c;
        throw new AssertionError("no card " + title);
    }

    private static void queue(String lines) throws Exception {
        // The queue file is the one named by the SHINOBI_NOTICES environment variable.
        Files.write(new File(System.getenv("SHINOBI_NOTICES")).toPath(), lines.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void launcherPrefetchesAchievementIcons() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        File icon = AchievementIconCache.icon(app.getExternalFilesDir(null), "first_blood");
        // Launcher setup has already copied the first_blood asset byte for byte.
        assertArrayEquals(Files.readAllBytes(icon.toPath()), app.getAssets().open("achievements/first_blood.png").readAllBytes());
        Files.write(icon.toPath(), new byte[] {7});
        // A second prefetch keeps an existing file, and a null folder must not throw.
        AchievementIconCache.prefetch(app.getAssets(), app.getExternalFilesDir(null));
        assertArrayEquals("what is there is kept", new byte[] {7}, Files.readAllBytes(icon.toPath()));
        AchievementIconCache.prefetch(app.getAssets(), null);
    }

    @Test
    public void gameScreenTurnsQueuedNoticesIntoCards() throws Exception {
        AchievementIconCache.prefetch(app.getAssets(), app.getExternalFilesDir(null));
        // The fields are key, title, description, an empty field and the gold flag; the two-field
        // line is rejected, and the unknown key has no bundled icon.
        queue("first_blood\tFirst blood\tDefeat a foe\t\t0\n"
                + "broken\tline\n"
                + "unknown\tGold\t\t\t1\n");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        AchievementToast toast = field(game, "toast");
        assertNotNull("overlay attached", toast);
        // 150 ms of looper time lets the activity pick up the queue before cards waits for two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        List<Object> shown = cards(toast, 2);
        assertEquals("the broken line makes no card", 2, shown.size());
        assertNotNull("prefetched icon", field(titled(shown, "First blood"), "icon"));
        assertNull("the trophy", field(titled(shown, "Gold"), "icon"));
        assertTrue((Boolean) field(titled(shown, "Gold"), "gold"));
        assertEquals("footer mode from the cloud", StationCloud.footerMode(app), (int) (Integer) field(toast, "footer"));
        // Polling again finds nothing once the queue has been read.
        assertNull("queue drained", GameActivity.nativeAchievementPoll());
        game.finish();
    }

    @Test
    public void noticesPastThreeFoldIntoACompactCardButGoldStaysApart() throws Exception {
        AchievementToast toast = new AchievementToast(app);
        // Five plain notices and then a gold one: the first three stay full cards, the fourth is
        // compact with extra 2, and the gold notice still gets its own card last.
        for (int i = 0; i < 5; i++) toast.post("k" + i + "\tT" + i + "\t\t\t0");
        toast.post("g\tGold\t\t\t1");
        List<Object> shown = cards(toast, 5);
        assertEquals(5, shown.size());
        Object compact = shown.get(3);
        assertTrue((Boolean) field(compact, "compact"));
        assertEquals(2, (int) (Integer) field(compact, "extra"));
        assertTrue((Boolean) field(shown.get(4), "gold"));
        assertFalse((Boolean) field(shown.get(2), "compact"));
    }
}
