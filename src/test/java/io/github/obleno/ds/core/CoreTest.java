package io.github.obleno.ds.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The pure-Java parts: texts, JSON, contrast, auto start and themes (jobs 15-19). */
public class CoreTest {
    @Test
    public void textBundleFallsBackFromRegionToLanguageToEnglish() {
        TextBundle b = new TextBundle();
        b.put("hi", "pt_BR", "Oi");
        b.put("hi", "pt-PT", "Olá");
        b.put("hi", "en", "Hi");
        assertEquals("Olá", b.get("hi", "pt-pt"));
        assertEquals("the first region fills its language", "Oi", b.get("hi", "pt-AO"));
        assertEquals("Hi", b.get("hi", "de-AT"));
        assertEquals("Hi", b.get("hi", null));
        assertEquals("", b.get("bye", "en"));
        assertTrue(b.has("hi") && !b.has("bye"));
        TextBundle.install(null);
        assertEquals(0, TextBundle.active().size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void miniJsonParsesAndWrites() {
        Map<String, Object> o = MiniJson.parseObject(
                " {\"a\": [1, 2.5, -3e2, true, false, null], \"s\": \"q\\\"\\\\\\/\\n\\u00e9\\ud83d\\ude00\", \"o\": {}, \"a\": 7} ");
        assertEquals(Arrays.asList("a", "s", "o"), Arrays.asList(o.keySet().toArray()));
        assertEquals(7.0, o.get("a"));
        assertEquals("q\"\\/\né\ud83d\ude00", o.get("s"));
        assertEquals(Arrays.asList(1.0, 2.5, -300.0, true, false, null),
                MiniJson.parse("[1,2.5,-3e2,true,false,null]"));
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("n", 800.0);
        w.put("f", 1.5);
        w.put("big", 1e20);
        w.put("l", Arrays.asList("x\ty", null, true, 3));
        w.put("m", new LinkedHashMap<>());
        String json = MiniJson.write(w);
        assertEquals("{\"n\":800,\"f\":1.5,\"big\":1.0E20,\"l\":[\"x\\u0009y\",null,true,3],\"m\":{}}", json);
        assertEquals("x\ty", ((List<Object>) MiniJson.parseObject(json).get("l")).get(0));
        assertEquals(800.0, MiniJson.num(o, "missing", 800), 0);
        assertEquals("d", MiniJson.str(o, "a", "d"));
        assertTrue(MiniJson.bool(o, "a", true));
    }

    @Test
    public void miniJsonRejectsBrokenText() {
        for (String bad : new String[] {"", "{} x", "{a:1}", "{\"a\" 1}", "{\"a\":1 \"b\":2}",
                "[1 2]", "\"open", "[-]", "1-2", "[1, @]", "[1]"}) {
            try {
                if (bad.equals("[1]")) MiniJson.parseObject(bad); else MiniJson.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void contrastFollowsWcag() {
        assertEquals(1.0, Contrast.luminance(0xFFFFFF), 1e-9);
        assertEquals(0.0, Contrast.luminance(0xFF000000), 1e-9);
        assertEquals(21.0, Contrast.ratio(0x000000, 0xFFFFFF), 1e-9);
        assertEquals(Contrast.ratio(0x777777, 0xFFFFFF), Contrast.ratio(0xFFFFFF, 0x777777), 0);
        assertEquals(4.48, Contrast.ratio(0x777777, 0xFFFFFF), 0.01);
        assertEquals(0.2126, Contrast.luminance(0xFF0000), 1e-4);
    }

    @Test
    public void autoStartDecides() {
        assertEquals(AutoStart.Decision.START, AutoStart.decide(true, true, true, false, false));
        assertEquals(AutoStart.Decision.HOME, AutoStart.decide(true, false, true, false, false));
        assertEquals(AutoStart.Decision.HOME_AFTER_FAILURE, AutoStart.decide(true, true, true, false, true));
        assertEquals(AutoStart.Decision.HOME, AutoStart.decide(false, true, true, false, true));
        assertEquals(AutoStart.Decision.HOME, AutoStart.decide(true, true, false, false, true));
        assertEquals(AutoStart.Decision.HOME, AutoStart.decide(true, true, true, true, true));
    }

    @Test
    public void themesByIdFallBackToTheDefault() {
        for (GameTheme t : GameTheme.ALL) assertSame(t, GameTheme.byId(t.id));
        assertSame(GameTheme.shinobi(), GameTheme.byId("shinobi"));
        assertSame(GameTheme.dmc(), GameTheme.byId("nope"));
        assertSame(GameTheme.dmc(), GameTheme.byId(null));
        assertEquals(GameTheme.street().rSm, GameTheme.street().radius(DsMetrics.S), 0);
        assertEquals(GameTheme.street().rMd, GameTheme.street().radius(DsMetrics.L), 0);
        assertFalse(GameTheme.rayman().upperTitle);
    }
}
