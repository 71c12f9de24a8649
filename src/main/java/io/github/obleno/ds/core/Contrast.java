package io.github.obleno.ds.core;

/**
 * Utilitário puro de contraste WCAG: luminância relativa por canal
 * linearizado e razão (L1+0.05)/(L2+0.05).
 */
public final class Contrast {

    private Contrast() {
    }

    /** Luminância relativa de uma cor 0xRRGGBB (WCAG 2.x). */
    public static double luminance(int rgb) {
        // Only the low 24 bits are read, so any alpha byte is ignored; white gives 1.0, black 0.
        double r = ((rgb >> 16) & 0xFF) / 255.0;
        double g = ((rgb >> 8) & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /** Razão de contraste entre duas cores (1..21), independente de ordem. */
    public static double ratio(int colorA, int colorB) {
        double la = luminance(colorA);
        double lb = luminance(colorB);
        double hi = Math.max(la, lb);
        double lo = Math.min(la, lb);
        // White on black gives 1.05 / 0.05 = 21; equal colors give 1.
        return (hi + 0.05) / (lo + 0.05);
    }
}
