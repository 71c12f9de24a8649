package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Typeface;

import io.github.obleno.ds.core.GameTheme;

/**
 * Process-level design-system configuration: theme + injected brand fonts.
 * The app provides a {@link Fonts} via {@link #install}. Without it the
 * system default is used. Components read everything from here, statically.
 */
public final class DsConfig {

 /** Injects the brand faces from the consuming app. */
 public interface Fonts {
 Typeface title(Context ctx);
 Typeface body(Context ctx);
 }

 /**
  * Used until install is called.
  */
 private static GameTheme theme = GameTheme.diablo();
 private static Fonts fonts;

 private DsConfig() {
 // Not instantiable
 }

 /**
  * A null Fonts makes title and body fall back to the system default faces.
  */
 public static void install(GameTheme t, Fonts f) {
 theme = t;
 fonts = f;
 }

 public static GameTheme theme() {
 return theme;
 }

 public static Typeface title(Context ctx) {
 // The field is read once so the null check and the call use the same instance.
 Fonts f = fonts;
 return f != null ? f.title(ctx) : Typeface.DEFAULT_BOLD;
 }

 public static Typeface body(Context ctx) {
 Fonts f = fonts;
 return f != null ? f.body(ctx) : Typeface.DEFAULT;
 }
}
