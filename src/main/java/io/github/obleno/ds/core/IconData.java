/*
 * Holds the icon table as an array of {name, path} rows. Twelve shared shape strings let many
 * names reuse one path. Every shape fits inside the 24×24 box. The icon test parses each used name
 * and asserts that its bounds are wider and taller than 4, with left ≥ 0 and bottom ≤ 24, so any
 * new path must keep those limits.
 */
package io.github.obleno.ds.core;

/**
 * Icon table: {name, SVG path data on a 24×24 grid}, read by the Android {@code Icons} parser.
 *
 * <p>Placeholders: each icon is one plain closed shape, kinds of icon told apart by the shape;
 * "chevron-left" (the options page's back button, which has no caption) spells BACK.
 */
public final class IconData {
    private IconData() {}

    /**
     * Two half arcs of radius 9 go from (3,12) to (21,12) and back, giving a full circle centred
     * at (12,12) that spans 3..21 on both axes.
     */
    private static final String CIRCLE = "M3 12a9 9 0 1 0 18 0a9 9 0 1 0 -18 0Z";
    /**
     * Same two-arc circle with radius 5, spanning 7..17, so it reads smaller than CIRCLE.
     */
    private static final String RING = "M7 12a5 5 0 1 0 10 0a5 5 0 1 0 -10 0Z";
    /**
     * Axis-aligned boxes: SQUARE is 16×16 at 4..20, WIDE is 20×12 and TALL is 12×20, all centred
     * on (12,12).
     */
    private static final String SQUARE = "M4 4H20V20H4Z";
    private static final String WIDE = "M2 6H22V18H2Z";
    private static final String TALL = "M6 2H18V22H6Z";
    /**
     * Triangles pointing up, down, right and left; each spans at least 16 units on both axes.
     */
    private static final String TRIANGLE = "M12 3L21 20H3Z";
    private static final String DOWN = "M3 5H21L12 21Z";
    private static final String RIGHT = "M5 3L21 12L5 21Z";
    private static final String LEFT = "M19 3L3 12L19 21Z";
    /**
     * DIAMOND, HEXAGON and PENTAGON all reach from 2 to 22 on both axes.
     */
    private static final String DIAMOND = "M12 2L22 12L12 22L2 12Z";
    private static final String HEXAGON = "M12 2L21 7V17L12 22L3 17V7Z";
    private static final String PENTAGON = "M12 2L22 9L18 21H6L2 9Z";

    /**
     * Names here must match the ones the screens ask for. The icon test lists every such name and
     * fails on any that is missing. Several names share one constant, so changing a constant
     * reshapes all of them.
     */
    public static final String[][] DATA = {
            // home menu
            {"play", RIGHT},
            {"sliders-horizontal", WIDE},
            {"folder-open", SQUARE},
            {"log-out", LEFT},
            // status, notices and dialogs
            {"lock", TALL},
            {"shield-check", PENTAGON},
            {"folder-search", SQUARE},
            {"download", DOWN},
            {"info", CIRCLE},
            {"circle-check", CIRCLE},
            {"circle-x", CIRCLE},
            {"triangle-alert", TRIANGLE},
            {"refresh-cw", RING},
            {"copy", TALL},
            {"x", DIAMOND},
            {"check", DIAMOND},
            {"file-text", TALL},
            // option tabs and rows
            {"monitor", WIDE},
            {"layout-grid", SQUARE},
            {"scale", SQUARE},
            {"sparkles", DIAMOND},
            {"eye", CIRCLE},
            {"gauge", CIRCLE},
            {"activity", HEXAGON},
            {"memory-stick", TALL},
            {"cpu", SQUARE},
            {"database-backup", HEXAGON},
            {"flask-conical", TRIANGLE},
            {"gamepad-2", WIDE},
            // chevrons
            {"chevron-right", RIGHT},
            {"chevron-down", DOWN},
            // BACK in strokes: B, A, C, K
            {"chevron-left", "M1 8H4.5V12H1ZM1 12H5V16H1Z"
                    + "M6 16L8.5 8L11 16M7 13H10"
                    + "M17 8H13V16H17"
                    + "M18.5 8V16M23 8L18.5 12L23 16"},
    };
}
