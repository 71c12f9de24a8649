/*
 * Holds one colour and shape palette per visual theme. Colour tokens shared by every theme are
 * static constants. Each theme's own colours, three corner radii, title casing and letter spacing
 * are final instance fields. Five instances are built once in static fields and listed in ALL.
 * Callers get a theme through a factory method or by id, and radius maps a DsMetrics.Size to one
 * of the theme's radii.
 */
package io.github.obleno.ds.core;

/**
 * Tema. Identidade = {@link #brand} + acento.
 */
public final class GameTheme {

    public static final int WHITE = 0xFFFFFFFF;

    /* Tokens: scrim, trilho/realce neutro e sombra de texto. */
    public static final int SCRIM = 0x73000000;
    public static final int SCRIM_DEEP = 0xD0000000;
    public static final int TRACK = 0x66000000;
    public static final int GLINT = 0x38FFFFFF;
    public static final int SHADE = 0x80000000;
    public static final int TEXT_SHADOW = 0xAA000000;
    public static final int PRESS = 0x22FFFFFF;
    public static final int PAD_A = 0xFF3E9A3A;
    public static final int PAD_B = 0xFFC8321E;

    public static final int CRITICAL = -42401;
    public static final int CAUTION   = 0xFFFFD34D;

    /** Raio por tamanho. */
    public float radius(DsMetrics.Size s) { return s == DsMetrics.S ? rSm : rMd; }

    /**
     * id is the key that byId matches; byId never reads brand.
     */
    public final String id;
    public final String brand;
    /**
     * These are packed int colours; Contrast.luminance reads only their low 24 bits, so the top
     * byte has no effect on a contrast ratio.
     */
    public final int bg, side, surface, surface2, line;
    public final int fg, dim, accent, accentFg, focus, warn, danger;
    /**
     * radius returns only rSm and rMd: DsMetrics.S gets rSm, and every other Size, including L,
     * gets rMd.
     */
    public final float rSm, rMd, rLg;
    public final boolean upperTitle;
    public final float titleSpacing;
    public final int selA, selB, selC;
    public final int bar;
    public final int ok;

    /**
     * Package-private, so themes can be created only inside this package. The 24 arguments are
     * positional, and many share the int type, so a swapped pair still compiles.
     */
    GameTheme(String id, String brand, int bg, int side, int surface, int surface2, int line, int fg,
              int dim, int accent, int accentFg, int focus, int warn, int danger, float rSm,
              float rMd, float rLg, boolean upperTitle, float titleSpacing,
              int selA, int selB, int selC, int bar, int ok) {
        this.id = id; this.brand = brand; this.bg = bg; this.side = side; this.surface = surface; this.surface2 = surface2;
        this.line = line; this.fg = fg; this.dim = dim; this.accent = accent;
        this.accentFg = accentFg; this.focus = focus; this.warn = warn; this.danger = danger;
        this.rSm = rSm; this.rMd = rMd; this.rLg = rLg; this.upperTitle = upperTitle;
        this.titleSpacing = titleSpacing;
        this.selA = selA; this.selB = selB; this.selC = selC; this.bar = bar; this.ok = ok;
    }

    /* ───── shinobi ───── */
    public static GameTheme shinobi() { return SHINOBI; }

    /* ───── dmc ───── */
    public static GameTheme dmc() { return DMC; }

    /* ───── diablo ───── */
    public static GameTheme diablo() { return DIABLO; }

    /* ───── street ───── */
    public static GameTheme street() { return STREET; }

    /* ───── rayman ───── */
    public static GameTheme rayman() { return RAYMAN; }

    /**
     * Scans ALL in order, comparing id exactly and case-sensitively. An unknown id returns DMC
     * instead of failing, and so does null, since String.equals(null) is false.
     */
    public static GameTheme byId(String id) {
        for (GameTheme t : ALL) if (t.id.equals(id)) return t;
        return DMC;
    }

    // Registro único por tema: identidade + cores, na ordem dos campos.
    // Raios: sm = chip · md = item · lg = dialog.
    private static final GameTheme DMC = new GameTheme("dmc", "Aurora Labs",
        -15988213, -15593968, -15002345, -14214113, -13885148, -790802, -6582383, -2087377, -1,
        -10835969, -26052, -38324, 0.25f, 0.5f, 0.8f, true, 0.04f, -7466984, -2087377, -5040353, -10835969, -9709942);

    /**
     * bar is passed as 0 here, as in RAYMAN and SHINOBI, while DMC and DIABLO reuse their focus
     * value for it.
     */
    private static final GameTheme STREET = new GameTheme("street", "Ultra Street Fighter IV",
        -15856111, -15527145, -14935006, -14013902, -13948109, -592914, -5922400, -24806, -15069952,
        -7558, -34244, -42436, 0.5f, 0.9f, 1.3f, true, 0.05f, -42496, -24806, -15795, 0, -8462230);

    /**
     * The only theme with upperTitle false and zero title spacing, and the only one whose selB
     * does not repeat its accent.
     */
    private static final GameTheme RAYMAN = new GameTheme("rayman", "Rayman Origins",
        -15920872, -15657182, -15195856, -14471100, -14273974, -854273, -7102022, -14275, -14017280,
        -8600321, -30117, -38324, 0.8f, 1.4f, 2.2f, false, 0.0f, -49781, -26081, -12242, 0, -9441112);

    /**
     * accentFg repeats bg here, and ok repeats focus and bar.
     */
    private static final GameTheme DIABLO = new GameTheme("diablo", "Diablo III",
        -16378349, -16179942, -15784670, -15190733, -14598084, -1443078, -7359567, -792880, -16378349,
        -11731458, -1530550, -38315, 0.25f, 0.5f, 0.8f, true, 0.04f, -3558260, -792880, -1649746, -11731458, -11731458);

    /**
     * ALL is declared below the five instances because static fields initialize in text order;
     * placing it above them would store five nulls.
     */
    private static final GameTheme SHINOBI = new GameTheme("shinobi", "Shinobi",
        -16054263, -15660019, -15068652, -14083299, -13819870, -659474, -6057069, -1755605, -1,
        -19641, -26052, -42420, 0.5f, 0.9f, 1.3f, true, 0.05f, -6415598, -1755605, -38357, 0, -9709942);

    /** Variantes de tema registradas. */
    public static final GameTheme[] ALL = { DMC, STREET, RAYMAN, DIABLO, SHINOBI };
}
