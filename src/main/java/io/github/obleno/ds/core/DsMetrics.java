/*
 * Holds the design system's size constants as static fields, mostly floats with no unit in their
 * names. Most are plain literals in alphabetical order. A spacing scale S1 to S5 multiplies one
 * base unit. Three Size objects, L, M and S, each bundle a height, icon, font, horizontal padding
 * and minimum width. A block at the end gives single Size fields component names, so one edit to a
 * Size changes every name that reads it. The class is never instantiated, and callers read the
 * fields directly.
 */
package io.github.obleno.ds.core;

/**
 * Métricas canônicas do design system — fonte única.
 */
public final class DsMetrics {

    /**
     * Private, so the class serves only as a namespace of constants.
     */
    private DsMetrics() {
    }

    /**
     * A field set from a float literal is a compile-time constant, so Java copies its value into
     * each class that reads it when that class is compiled; after changing one, recompile its
     * users as well as this class.
     */
    public static final float BADGE_GAP = 0.3f;
    public static final float BADGE_H = 2.6f;
    public static final float BADGE_SPACING = 0.05f;
    public static final float BANNER_W = 26.0f;
    public static final float CARD_CHECK_INSET = 0.9f;
    public static final float CARD_GAP = 1.0f;
    public static final float CARD_ICON_GAP = 0.3f;
    public static final float CARD_LINE = 1.25f;
    public static final float CARD_PAD = 1.1f;
    public static final float CARD_TOP = 1.0f;
    public static final float CARD_W = 40.0f;
    /**
     * CARD_W_STATE is 4 larger than CARD_W, but both are separate literals, so widening one does
     * not move the other.
     */
    public static final float CARD_W_STATE = 44.0f;
    public static final float COL_CONTENT = 2.5f;
    public static final float COL_STATE = 32.5f;
    public static final float CORNER = 2.5f;
    /**
     * The FRAC values here, and NAV_ITEM_FRAC, are all below 1, unlike the absolute sizes around
     * them.
     */
    public static final float DIALOG_HEIGHT_FRAC = 0.92f;
    public static final float DIALOG_MAX_FRAC = 0.9f;
    public static final float DIALOG_MIN_SCROLL = 6.0f;
    public static final float DIALOG_MSG_TOP = 0.3f;
    public static final float DIALOG_NOTE_PAD = 0.5f;
    public static final float DIALOG_PAD = 2.5f;
    public static final float DIALOG_PROGRESS_H = 0.9f;
    public static final float DIALOG_ROW_LABEL_W = 13.0f;
    public static final float DIALOG_SCROLL_LEAD = 3.0f;
    public static final float DIALOG_STEP = 6.0f;
    public static final float DIALOG_TEXT_PAD = 0.4f;
    public static final float DIALOG_WELL_X = 0.8f;
    public static final float DIALOG_WELL_Y = 0.6f;
    public static final float DIALOG_WIDE_FRAC = 0.84f;
    public static final float DIALOG_W_M = 56.0f;
    public static final float DIALOG_W_S = 40.0f;
    public static final float EDITOR_W = 92.0f;
    public static final float ELEVATION = 4.0f;
    public static final float FPS_BAR_GAP = 0.15f;
    public static final float FPS_BAR_MIN = 0.2f;
    public static final float FPS_CARD_MIN_W = 15.0f;
    public static final float FPS_CARD_PAD = 1.2f;
    public static final float FPS_CARD_TOP = 0.9f;
    public static final float FPS_DOT = 0.45f;
    public static final float FPS_DOT_GAP = 0.8f;
    public static final float FPS_GRAPH_GAP = 0.5f;
    public static final float FPS_GRAPH_H = 2.8f;
    public static final float FPS_LABEL_GAP = 1.6f;
    public static final float FPS_LABEL_INDENT = 1.5f;
    public static final float FPS_PAD = 1.1f;
    public static final float FPS_PILL_H = 3.6f;
    public static final float FPS_ROW_H = 2.45f;
    public static final float FPS_SLOP = 0.8f;
    public static final float FPS_UNIT_GAP = 0.6f;
    public static final float HAIRLINE = 0.1f;
    public static final float HEAD_PAD_B = 0.8f;
    public static final float HEAD_PAD_T = 1.4f;
    public static final float HEAD_PAD_X = 1.2f;
    public static final float HEAD_SUB_GAP = 0.35f;
    public static final float HEAD_TAB_GAP = 1.4f;
    public static final float ICON_GAP = 1.2f;
    public static final float ITEM_BAR = 0.5f;
    public static final float ITEM_LINE = 0.3f;
    public static final float LINE_TOP = 2.2f;
    public static final float LOGO_TOP = 4.0f;
    public static final float LOGO_W = 13.0f;
    public static final float MAIN_PAD_L = 1.8f;
    public static final float MAIN_PAD_R = 2.0f;
    public static final float MARGIN = 2.5f;
    public static final float MENU_W = 26.0f;
    public static final float NAV_BRAND_PAD = 0.8f;
    public static final float NAV_INSET = 0.2f;
    public static final float NAV_ITEM_FRAC = 0.072f;
    public static final float NAV_LIST_GAP = 1.2f;
    public static final float NAV_PAD = 0.9f;
    public static final float NAV_PAD_X = 1.2f;
    public static final float NAV_PAD_Y = 1.6f;
    public static final float NAV_RIGHT = 0.4f;
    public static final float NAV_TEXT_GAP = 1.1f;
    public static final float NAV_VER_PAD = 0.9f;
    public static final float NAV_W = 17.0f;
    public static final float NOTICE_MAX_W = 60.0f;
    public static final float NOTICE_PAD_X = 1.5f;
    public static final float NOTICE_PAD_Y = 1.0f;
    public static final float PAD_BADGE = 1.7f;
    public static final float PAD_GAP = 0.4f;
    public static final float PAD_RIGHT = 1.2f;
    public static final float PAUSE_DOT = 1.0f;
    public static final float PAUSE_PILL_GAP = 0.9f;
    public static final float PILL = 9.0f;
    public static final float PROGRESS_H = 0.6f;
    public static final float RING = 0.25f;
    public static final float ROW_BADGE_GAP = 0.8f;
    public static final float ROW_BADGE_LINE_GAP = 0.2f;
    public static final float ROW_CONTROL_GAP = 2.0f;
    public static final float ROW_DESC_GAP = 0.25f;
    public static final float ROW_LABEL_MIN = 14.0f;
    public static final float ROW_LABEL_W = 31.0f;
    public static final float ROW_PAD_X = 1.2f;
    public static final float ROW_PAD_Y = 1.05f;
    public static final float ROW_STACK_AT = 30.0f;

    // Unidade de espaçamento e seus múltiplos.
    public static final float S1 = 0.5f;
    /**
     * The multipliers run 1, 2, 3, 5, 8, each the sum of the two before it, so the steps grow
     * faster than linearly: S4 is 5 × 0.5 = 2.5, not 4 × 0.5.
     */
    public static final float S2 = S1 * 2;          // 1
    public static final float S3 = S1 * 3;          // 1.5
    public static final float S4 = S1 * 5;          // 2.5
    public static final float S5 = S1 * 8;          // 4

    public static final float SEG_GAP = 0.2f;
    public static final float SEG_HIT = 0.1f;
    public static final float SEG_INSET = 0.3f;
    public static final float SEG_PAD = 1.4f;
    public static final float SELECT_ARROW_GAP = 1.6f;
    public static final float SELECT_LEAD_GAP = 0.9f;
    /**
     * S5 is itself a compile-time constant, so this product is also folded to a fixed value when
     * the code is compiled.
     */
    public static final float SELECT_MIN_W = S5 * 4;                // 16.0
    public static final float SELECT_PAD = 1.2f;
    public static final float SHADOW = 0.3f;
    /**
     * Changing S1 rescales S2 to S5, SELECT_MIN_W and SHADOW_DY together, since each is a product
     * of it.
     */
    public static final float SHADOW_DY = S1 * 0.2f;                // 0.1
    public static final float SHEET_W = 31.0f;
    public static final float SLIDER_CHIP_GAP = 1.2f;
    public static final float SLIDER_CHIP_H = 3.0f;
    public static final float SLIDER_CHIP_PAD = 1.0f;
    public static final float SLIDER_KNOB = 2.2f;
    public static final float SLIDER_MIN = 4.0f;
    public static final float SLIDER_PAD = 1.1f;
    public static final float SLIDER_TRACK_H = 0.9f;
    public static final float SLIDER_TRACK_W = 28.0f;
    public static final float SPLIT_BOTTOM = 2.2f;
    public static final float SPLIT_COL_GAP = 3.0f;
    public static final float SPLIT_COL_TOP = 5.0f;
    public static final float SPLIT_COL_W = 50.0f;
    public static final float SPLIT_GAP = 1.2f;
    public static final float SPLIT_ITEM_H = 6.2f;
    public static final float SPLIT_LOGO_MIN = 9.0f;
    public static final float SPLIT_MARGIN = 4.0f;
    public static final float SPLIT_MENU_BOTTOM = 8.0f;
    public static final float SPLIT_MENU_TOP = 5.0f;
    public static final float SPLIT_MENU_W = 28.0f;
    public static final float STAGE_H = 46.15f;
    public static final float STAGE_W = 100.0f;
    public static final float STATS_GRAPH_H = 8.0f;
    public static final float STATS_HEAD_H = 7.4f;
    public static final float STATS_LEFT_W = 52.0f;
    public static final float STATS_VALUE = 3.2f;
    public static final float STROKE = 0.2f;
    public static final float SUBTITLE_H = 1.6f;
    public static final float TOGGLE_H = 3.0f;
    public static final float TOGGLE_INSET = 0.35f;
    public static final float TOGGLE_KNOB = 2.3f;
    public static final float TOGGLE_W = 5.4f;
    /**
     * The only int constant here, and the only one whose name carries a unit.
     */
    public static final int TOUCH_DP = 48;
    public static final float T_BADGE = 1.15f;
    public static final float T_LINE = 1.12f;
    public static final float T_TITLE = 3.0f;
    public static final float WARN_PAD = 1.2f;

    // Escalas de tamanho: altura, ícone, fonte, padding horizontal, largura mínima.
    public static final Size L = new Size(7.2f, 3.0f, 2.6f, 2.0f, 0.0f);
    /**
     * M and S give a nonzero minimum width, while L passes 0 and so sets no width floor through
     * minW.
     */
    public static final Size M = new Size(5.2f, 2.4f, 1.8f, 1.8f, 12.0f);
    public static final Size S = new Size(4.2f, 2.0f, 1.5f, 1.2f, 8.0f);

    /**
     * These names read fields of L, M and S, which are objects rather than compile-time constants,
     * so they are set during class initialization in text order. They must stay below the three
     * Size declarations, or they would read null and the class would fail to load. For example,
     * T_ITEM = L.font = 2.6 and CONTROL_H = S.h = 4.2.
     */
    public static final float T_ITEM = L.font;
    public static final float T_BODY = M.font;
    public static final float T_DESC = S.font;
    public static final float ICON_S = S.icon;
    public static final float ICON_M = M.icon;
    public static final float ICON_L = L.icon;
    public static final float CONTROL_H = S.h;
    /**
     * SELECT_ARROW, SELECT_LEAD, CARD_CHECK and BADGE_ICON form one chain that ends at S.icon, so
     * all four equal 2.0 and change together. Each link must be declared after the one it reads,
     * which the compiler enforces as an illegal forward reference.
     */
    public static final float SELECT_ARROW = ICON_S;
    public static final float SELECT_LEAD = SELECT_ARROW;
    /**
     * CARD_ICON and NOTICE_ICON both resolve to M.icon, which is 2.4.
     */
    public static final float CARD_ICON = ICON_M;
    public static final float CARD_CHECK = SELECT_LEAD;
    /**
     * ROW_MIN_H and NOTICE_MIN_H both equal M.h (5.2). NAV_ITEM_H equals S.h (4.2), the same as
     * CONTROL_H.
     */
    public static final float ROW_MIN_H = M.h;
    public static final float NAV_ITEM_H = S.h;
    public static final float BADGE_ICON = CARD_CHECK;
    public static final float NOTICE_ICON = CARD_ICON;
    public static final float NOTICE_MIN_H = M.h;

    /**
     * Holds the five values that vary per size step. GameTheme.radius compares a Size by identity,
     * so a Size built elsewhere with the same numbers is not treated as S there.
     */
    public static final class Size {
        public final float h;
        public final float icon;
        public final float font;
        public final float padX;
        public final float minW;

        /**
         * All five arguments are floats, so swapping two of them still compiles; keep the order h,
         * icon, font, padX, minW that L, M and S use.
         */
        public Size(float h, float icon, float font, float padX, float minW) {
            this.h = h;
            this.icon = icon;
            this.font = font;
            this.padX = padX;
            this.minW = minW;
        }
    }
}
