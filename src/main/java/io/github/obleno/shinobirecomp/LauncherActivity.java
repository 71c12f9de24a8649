/*
 * Runs the home screen that sets up the game folder and launches the game. onCreate installs the
 * theme and fonts and loads the saved folder. It then builds a root FrameLayout holding the
 * backdrop, a menu stage, the options overlay and a toast. onResume re-detects the folder, and
 * refresh derives the permission flag, the Play lock and the status card from root. Play goes
 * through startGame (save the folder, install shaders on a worker thread if needed, then the cloud
 * gate), and onActivityResult turns the gate's result into an achievements merge and GameActivity.
 * The files entry loops between importPage, the document picker and onActivityResult; importNsp
 * then imports off the UI thread while the importing flag holds refresh back.
 */
package io.github.obleno.shinobirecomp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import br.com.stationz.cloud.StationCloud;
import br.com.stationz.cloud.StationCloudGate;

import io.github.obleno.ds.android.DsConfig;
import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.HomeScreen;
import io.github.obleno.ds.android.HomeUi;
import io.github.obleno.ds.android.Notice;
import io.github.obleno.ds.android.OptionsPanel;
import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.GameTheme;
import io.github.obleno.ds.core.HomeSpec;
import io.github.obleno.ds.core.OptionSpec;
import io.github.obleno.ds.core.OptionsEngine;
import io.github.obleno.ds.core.OptionsEnv;
import io.github.obleno.ds.core.TabSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Native home launcher — configuration front-end for the game folder.
 *
 * <p>All chrome is drawn on a single {@link HomeUi} canvas (see
 * {@link VideoBackground} for the animated backdrop). The UI pieces live in
 * the {@code io.github.obleno.ds.android} core: {@link Notice} for the
 * transient messages, {@link OptionsPanel} for the Options page (driven by the
 * shared {@code OptionSpec} catalogue + {@code OptionsEngine}) and
 * {@link DsDialog} for alerts, the import page and the details card.
 */
public class LauncherActivity extends Activity {

  /**
   * Indexed by the menu position that HomeScreen reports, so the order must match the spec.item
   * calls in onCreate; position 0 is also the entry refresh locks.
   */
  private static final String[] ITEMS = {"play", "options", "files", "quit"};

  // ---- state ---------------------------------------------------------------
  private final ConfigStore config = new ConfigStore();
  /**
   * Loads, saves, validates and autodetects the path kept in root.
   */
  private GameFolder folder;
  private String root;             // current game folder (null = not selected)
  /**
   * Recomputed on every refresh, so coming back from the system settings page picks up a newly
   * granted permission.
   */
  private boolean permitted;       // have "All files access", or the folder is app-private
  /**
   * Set while an import or shader install runs on a worker thread; while it is true, refresh
   * leaves the status bar alone and importPage does nothing.
   */
  private volatile boolean importing;

  // ---- components ----------------------------------------------------------
  private HomeUi ui;
  /**
   * Follows the activity lifecycle: resumed in onResume, paused in onPause and released in
   * onDestroy.
   */
  private VideoBackground background;
  private Notice toast;                     // transient message
  private HomeScreen screen;                // shared Home scaffold
  /**
   * Root-level overlay; while open it takes keys, stick motion and Back ahead of the home menu.
   */
  private OptionsPanel options;

  // ---- nsp import state ----------------------------------------------------
  private final Uri[] nspUris = new Uri[4];
  /**
   * Parallel to nspUris, slot i naming the file in nspUris[i]: 0 base, 1 update, 2 keys, 3 title;
   * filled by onActivityResult and cleared only after a successful import.
   */
  private final String[] nspNames = new String[4];
  /**
   * Kept so pickNspFile can close the page before the picker opens; the page is rebuilt when the
   * picker returns.
   */
  private DsDialog.Handle importDialog;
  /**
   * Assigned when the card is shown, and read later by the copy action so it can close the card.
   */
  private DsDialog.Handle detailsDialog;

  // ---- activity request codes ---------------------------------------------
  private static final int REQ_CLOUD = 22273;
  /**
   * The four pick codes are consecutive, so onActivityResult turns a code into a slot with req -
   * PICK_BASE, giving 0 to 3.
   */
  private static final int PICK_BASE = 22289, PICK_UPDATE = 22290,
      PICK_PROD = 22291, PICK_TITLE = 22292;

  /* ------------------------------------------------------------------ lifecycle */

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Theme and fonts are installed before any of the ds components below are created.
    DsConfig.install(GameTheme.shinobi(), new DsConfig.Fonts() {
      @Override
      public Typeface title(Context ctx) {
        return ctx.getResources().getFont(R.font.anton);
      }

      @Override
      public Typeface body(Context ctx) {
        return ctx.getResources().getFont(R.font.barlow_semi_condensed_semibold);
      }
    });
    ui = new HomeUi(this);
    folder = new GameFolder(this);
    // May be null when nothing was saved; onResume then tries autodetect.
    root = folder.load();
    // Prefetch the achievement icons from the assets into the files dir.
    AchievementIconCache.prefetch(getAssets(), getExternalFilesDir(null));

    // From here to the end of onCreate, root names this local view and shadows the folder path
    // field.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(ui.theme.bg);

    // Layer 1: the animated backdrop.
    background = new VideoBackground(this, ui);
    // The backdrop is added first so the stage, options overlay and toast added later sit above
    // it.
    background.addTo(root, true);

    // Layer 2: the content stage.
    FrameLayout stage = ui.stage(root);

    HomeSpec spec = new HomeSpec();
    spec.kicker = getString(R.string.home_presents);
    spec.subtitle = getString(R.string.home_subtitle);
    spec.title = getString(R.string.home_title);
    spec.logoAsset = "launcher/logo.png";
    spec.version = getString(R.string.version, versionName());
    spec.hintSelect = getString(R.string.ds_hint_select);
    spec.hintBack = getString(R.string.ds_hint_back);
    spec.details = getString(R.string.ds_details);
    spec.menuRight = true;
    // The item order here must match ITEMS, because activate maps the reported index through that
    // array.
    spec.item("play", "play", getString(R.string.menu_play), "")
        .item("options", "sliders-horizontal", getString(R.string.menu_options), "")
        .item("files", "folder-open", getString(R.string.menu_files), "NSP + keys")
        .item("quit", "log-out", getString(R.string.menu_quit), "");

    // Menu selection goes to activate, the details link to showDetails, and the primary card
    // button to primaryAction.
    screen = new HomeScreen(ui, stage, spec, new HomeScreen.Listener() {
      @Override
      public void onItem(int index) { activate(index); }

      @Override
      public void onDetails() { showDetails(); }

      @Override
      public void onPrimary() { primaryAction(); }
    });

    // Layer 3: the options page (a root-level overlay).
    options = new OptionsPanel(ui, new OptionsEngine(tabs(), config, new Env()),
        getString(R.string.version, versionName()), new OptionsPanel.Host() {
          @Override
          public void onChanged(String key) {
            // Each change shows the missing-folder message while config has no folder; refresh
            // clears that folder when access is missing too.
            if (!config.hasFolder()) say(getString(R.string.card_missing));
          }

          @Override
          public boolean restartNeeded() { return false; }

          @Override
          public void say(String message) { LauncherActivity.this.say(message); }

          @Override
          public void onClosed() {}

          @Override
          public void onAction(String action) {}
        });
    root.addView(options, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Notice: quiet transient message at the bottom centre.
    toast = new Notice(DsKit.of(ui), ui, Notice.Variant.INFO).compact();
    // Starts fully transparent; say() raises it to visible and fades it out again.
    toast.setAlpha(0f);
    FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // Adds the UI's bottom gap to the standard margin so the toast clears the bottom edge.
    tp.bottomMargin = ui.gap.bottom + ui.px(DsMetrics.MARGIN);
    root.addView(toast, tp);

    setContentView(root);
    // Called after setContentView so the view can already reach its window's insets controller.
    hideSystemBars(root);
  }

  /**
   * Builds the five option tabs (image, perf, controls, audio, diag) handed to OptionsEngine with
   * config as the store. Each OptionSpec key names a setting, choice values are the strings
   * stored, and bool specs carry a def value.
   */
  private static List<TabSpec> tabs() {
    return Arrays.asList(
        new TabSpec("image", "monitor",
            // Display — resolution / docking.
            OptionSpec.choice("display_res",
                new OptionSpec.Choice("auto", "@dr_auto"),
                new OptionSpec.Choice("off", "@dr_off"),
                new OptionSpec.Choice("2560x1080", "21:9")).icon("monitor"),
            OptionSpec.bool("ui_stretch").def("1").icon("layout-grid"),
            OptionSpec.choice("handheld",
                new OptionSpec.Choice("1", "@hh_handheld"),
                new OptionSpec.Choice("0", "@hh_docked")).icon("monitor"),
            // Rendering — resolution, scale and anti-aliasing.
            OptionSpec.choice("render_height",
                new OptionSpec.Choice("540", "540p"),
                new OptionSpec.Choice("360", "360p"),
                new OptionSpec.Choice("480", "480p"),
                new OptionSpec.Choice("720", "720p"),
                new OptionSpec.Choice("900", "900p"),
                new OptionSpec.Choice("1080", "1080p"),
                new OptionSpec.Choice("", "@rh_game")).icon("scale"),
            OptionSpec.choice("render_scale",
                new OptionSpec.Choice("", "@rs_gpu"),
                new OptionSpec.Choice("0.5", "0,5x"),
                new OptionSpec.Choice("0.67", "0,67x"),
                new OptionSpec.Choice("0.75", "0,75x"),
                new OptionSpec.Choice("1", "1x")).icon("scale"),
            OptionSpec.bool("fxaa").def("0").icon("sparkles"),
            OptionSpec.bool("fsr").def("0").icon("sparkles"),
            OptionSpec.choice("fsr_sharpness",
                new OptionSpec.Choice("", "@fs_default"),
                new OptionSpec.Choice("0", "@fs_max"),
                new OptionSpec.Choice("0.5", "@fs_high"),
                new OptionSpec.Choice("1", "@fs_mid"),
                new OptionSpec.Choice("2", "@fs_soft"),
                new OptionSpec.Choice("off", "@fs_none")).icon("eye")
        ),
        new TabSpec("perf", "gauge",
            // Frame & memory.
            OptionSpec.choice("fps_cap",
                new OptionSpec.Choice("", "@cap_none"),
                new OptionSpec.Choice("30", "30"),
                new OptionSpec.Choice("40", "40"),
                new OptionSpec.Choice("45", "45"),
                new OptionSpec.Choice("60", "60")).icon("gauge"),
            OptionSpec.choice("frameskip",
                new OptionSpec.Choice("0", "@skip_off"),
                new OptionSpec.Choice("1", "@skip_1"),
                new OptionSpec.Choice("2", "@skip_2")).icon("gauge"),
            OptionSpec.choice("pipelined",
                new OptionSpec.Choice("2", "@pl_2"),
                new OptionSpec.Choice("0", "@pl_0"),
                new OptionSpec.Choice("3", "3"),
                new OptionSpec.Choice("4", "4")).icon("activity"),
            OptionSpec.choice("mem_limit",
                new OptionSpec.Choice("", "@mem_auto"),
                new OptionSpec.Choice("2", "2 GB"),
                new OptionSpec.Choice("2.5", "2,5 GB"),
                new OptionSpec.Choice("3", "3 GB"),
                new OptionSpec.Choice("4", "4 GB"),
                new OptionSpec.Choice("6", "6 GB")).icon("memory-stick"),
            // CPU affinity.
            OptionSpec.choice("affinity",
                new OptionSpec.Choice("3", "@aff_3"),
                new OptionSpec.Choice("0", "@aff_0"),
                new OptionSpec.Choice("1", "1"),
                new OptionSpec.Choice("2", "@aff_2")).icon("cpu"),
            OptionSpec.choice("chunk_draws",
                new OptionSpec.Choice("", "@chunk_def"),
                new OptionSpec.Choice("0", "@chunk_0"),
                new OptionSpec.Choice("400", "400")).icon("layout-grid"),
            // Pipeline cache (default on).
            OptionSpec.bool("pipeline_cache").def("1").icon("database-backup"),
            OptionSpec.bool("gpu_turbo").def("0").icon("flask-conical")
        ),
        new TabSpec("controls", "gamepad-2",
            OptionSpec.bool("touch").def("1").icon("gamepad-2"),
            OptionSpec.bool("xbox").def("0").icon("gamepad-2")
        ),
        new TabSpec("audio", "sliders-horizontal",
            OptionSpec.bool("mute").def("0").icon("sliders-horizontal")
        ),
        new TabSpec("diag", "activity",
            OptionSpec.bool("show_fps").def("0").icon("activity")
        )
    );
  }

  /** Static environment for the options engine: no extra choices, nothing disabled. */
  private static final class Env implements OptionsEnv {
    @Override
    public String disabledReason(String key) {
      return null;
    }

    @Override
    public String external(String key) {
      return null;
    }

    @Override
    public List<OptionSpec.Choice> choices(String key) {
      return new ArrayList<>();
    }

    @Override
    public String cardSub(String key, int index) {
      return "";
    }

    @Override
    public boolean flag(String key) {
      return true;
    }

    @Override
    public boolean restartPending(String key) {
      return false;
    }
  }

  /**
   * Shown in the home version line and the options panel; falls back to "?" if the package lookup
   * fails.
   */
  private String versionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "?";
    }
  }

  /* ------------------------------------------------------------------ actions */

  private void activate(int index) {
    // Play starts the game only when access is granted and a folder is set; otherwise it runs the
    // same step as the primary card button (grant access, then import).
    switch (ITEMS[index]) {
      case "play":
        if (permitted && root != null) startGame();
        else primaryAction();
        break;
      case "options":
        // The Options entry toggles the overlay rather than only opening it.
        if (options.isOpen()) options.dismiss();
        else options.show();
        break;
      case "files":
        filesMenu();
        break;
      case "quit":
        // Closes every activity in this task, not just the launcher.
        finishAffinity();
        break;
    }
  }

  /** Transient message — fades after a short hold. */
  private void say(String message) {
    // Each call replaces the text and restarts the timing, so a quick second message is not cut
    // short by the first one's fade.
    toast.set(message, "");
    toast.bringToFront();
    // Cancelling the running fade keeps it from lowering the alpha just set below.
    toast.animate().cancel();
    toast.setAlpha(1f);
    // Fully visible for 1600 ms, then a 300 ms fade to transparent.
    toast.animate().alpha(0f).setStartDelay(1600).setDuration(300).start();
  }

  /* ------------------------------------------------------------------ events */

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the options page is open, every key goes to it, including the d-pad and confirm keys
    // handled below.
    if (options.isOpen()) {
      // Lets the panel tell a held key from a fresh press.
      boolean repeat = event.getRepeatCount() > 0;
      return options.onKey(keyCode, repeat);
    }
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        // Up and down step the selection by one; the select call receives the raw neighbour index.
        screen.select(screen.selected() - 1);
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        screen.select(screen.selected() + 1);
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_BUTTON_A:
        activate(screen.selected());
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Last stick direction (-1, 0 or 1), so a held stick moves the menu once instead of on every
   * motion event.
   */
  private int lastStick;

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    // The options panel gets first claim; only motion it does not consume reaches the menu.
    if (options.isOpen() && options.onMotion(event)) return true;
    // Only joystick-class sources drive the menu; other motion goes to the default handler.
    boolean pad = (event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0;
    if (pad && event.getAction() == MotionEvent.ACTION_MOVE) {
      float y = event.getAxisValue(MotionEvent.AXIS_Y);
      float hat = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
      // The stick needs to pass 0.6 and the hat 0.5 in either direction. For example, y = -0.8
      // gives -1 (up), and y = 0.3 with hat = 0 gives 0.
      int dir = (y < -0.6f || hat < -0.5f) ? -1 : ((y > 0.6f || hat > 0.5f) ? 1 : 0);
      // Moves only on a change to a non-zero direction: -1, -1, 0, -1 moves up twice, once at the
      // first -1 and again after the return to 0.
      if (dir != lastStick && dir != 0) screen.select(screen.selected() + dir);
      lastStick = dir;
      // Every joystick move is consumed once it reaches this point, even when the direction stays
      // the same.
      return true;
    }
    return super.onGenericMotionEvent(event);
  }

  private void hideSystemBars(View root) {
    // Skipped entirely when the view hands back no controller.
    WindowInsetsController c = root.getWindowInsetsController();
    if (c != null) {
      c.hide(WindowInsets.Type.systemBars());
      // Bars hidden this way reappear on a swipe and hide again by themselves.
      c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
  }

  @Override
  public void onBackPressed() {
    // Back is routed to the options panel as a normal BACK key, so the panel decides what to
    // close.
    if (options.isOpen()) options.onKey(KeyEvent.KEYCODE_BACK, false);
    else super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    background.resume();
    // Autodetects when no folder is known or the remembered one no longer passes GameFolder.valid,
    // e.g. after its files were deleted.
    if (root == null || !GameFolder.valid(new File(root))) {
      root = folder.autodetect();
    }
    // Always refreshes, so a permission granted in system settings shows up on return.
    refresh();
  }

  @Override
  protected void onPause() {
    background.pause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    background.release();
    super.onDestroy();
  }

  /* ------------------------------------------------------------------ view */

  /** Re-derives everything the status card shows from {@link #root}/{@link #permitted}. */
  private void refresh() {
    // Access counts as granted with all-files access, when no folder is set yet, or when the
    // folder lies under the app's private files dir.
    permitted = Environment.isExternalStorageManager()
        || root == null
        || root.startsWith(getFilesDir().getPath());
    // The permission flag above is still updated, but the card, lock and config are left so the
    // running job's progress bar is not overwritten.
    if (importing) return;
    // Config only sees the folder when it can be reached; otherwise the options treat it as
    // missing.
    config.setFolder(permitted ? root : null);
    boolean ready = permitted && root != null;
    // Locks menu item 0 (play) with a reason, or unlocks it with null once ready.
    screen.setLocked(0, ready ? null : getString(R.string.play_locked));
    if (!permitted) {
      screen.setCard("lock", Notice.Variant.WARN,
          getString(R.string.state_perm), getString(R.string.card_perm),
          "shield-check", getString(R.string.allow_access));
    } else if (root == null) {
      screen.setCard("folder-search", Notice.Variant.WARN,
          getString(R.string.state_missing), getString(R.string.card_missing),
          "download", getString(R.string.nsp_menu));
    } else {
      // The ready bar shows the folder path as its value.
      screen.setBar(Notice.Variant.OK, getString(R.string.state_ready), root, null);
    }
    options.refresh();
  }

  /** Primary action: Allow access / Import / Details. */
  private void primaryAction() {
    if (!permitted) {
      // Opens the system all-files-access screen for this package; the result is picked up by
      // refresh in onResume.
      startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
          Uri.parse("package:" + getPackageName())));
    } else if (root == null) {
      filesMenu();
    } else {
      showDetails();
    }
  }

  /** Details card with the status row and the copyable folder path. */
  private void showDetails() {
    GameTheme t = screen.theme();
    // Three states: ready (access and folder), missing folder (access only), or no permission; the
    // status row below picks its text and colour the same way.
    boolean ok = permitted && root != null;
    DsDialog.Builder b = DsDialog.with(this)
        .icon(ok ? "info" : "triangle-alert")
        .title(getString(R.string.ds_details))
        .wide();
    b.row(getString(R.string.detail_files),
        getString(ok ? R.string.state_ready
            : permitted ? R.string.state_missing : R.string.state_perm),
        ok ? t.ok : t.warn);
    if (root != null) {
      final String copy = root;
      // The path is captured in copy at the time the card is built, so the copy action stays tied
      // to it even if root changes later.
      b.rowAction(getString(R.string.detail_folder), copy, "copy",
          getString(R.string.ds_copy), () -> {
            ClipboardManager cm =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("game folder", copy));
            // The card is closed first, so the notice shows on the home screen.
            detailsDialog.dismiss();
            say(getString(R.string.copied));
          });
    }
    // Stored so the copy action, which runs after show returns, can close this card.
    detailsDialog = b.button("x", getString(R.string.ds_close), null).show();
  }

  /* -------------------------------------------------------------- start/cloud */

  /**
   * Launch-time gate: saves the folder, installs missing shaders first if
   * needed, then goes through the cloud gate before the game.
   */
  private void startGame() {
    try {
      // The folder is saved before launching; if saving fails, an error is shown and nothing
      // starts.
      folder.save(root);
    } catch (IOException e) {
      DsDialog.alert(this, getString(R.string.error_save, e.getMessage()));
      return;
    }
    // When shaders are missing, launching waits for a background install.
    if (NspImport.shadersMissing(this, new File(root))) {
      // Install the missing shaders in the background, then launch once done.
      importing = true;
      screen.setBar(Notice.Variant.INFO, getString(R.string.nsp_phase_shaders), "", null);
      final File gameRoot = new File(root);
      // Runs the shader install on a worker thread and reports back through runOnUiThread.
      new Thread(() -> {
        String error = null;
        try {
          NspImport.installShaders(getAssets(), gameRoot);
        } catch (Exception e) {
          // String.valueOf turns a null exception message into the text "null", so failure is
          // non-null on every error.
          error = String.valueOf(e.getMessage());
        }
        final String failure = error;
        runOnUiThread(() -> {
          // Cleared on the UI thread before refresh, so refresh redraws the card normally again.
          importing = false;
          refresh();
          if (failure != null) {
            DsDialog.alert(this, getString(R.string.import_failed, failure));
          } else {
            // On success startGame runs again, re-saving and re-checking the shaders before moving
            // on to the cloud gate.
            startGame();
          }
        });
      }, "shaders").start();
      return;
    }
    try {
      // The result comes back to onActivityResult under REQ_CLOUD, which then opens the game.
      startActivityForResult(StationCloudGate.intent(this), REQ_CLOUD);
    } catch (Exception e) {
      openGame(); // no cloud gate available: launch directly
    }
  }

  private void openGame() {
    Intent game = new Intent();
    game.setClass(this, GameActivity.class);
    startActivity(game);
    // The launcher finishes itself once the game is started.
    finish();
  }

  /** Merges the newest cloud backup's achievements into the local file, keeping the earliest date. */
  private void mergeAchievements() {
    // Does nothing when there is no backup or no external files dir.
    File backup = StationCloud.lastBackup(this);
    File ext = getExternalFilesDir(null);
    if (backup == null || ext == null) return;
    // Local achievements file, rewritten in place with the merged result.
    File sav = new File(ext, "save/stationz_conquistas.txt");
    // TreeMap keeps one value per achievement name and writes the names back in sorted order.
    TreeMap<String, String> map = new TreeMap<>();
    // Local entries are loaded first, then each matching entry in the backup zip is merged over
    // them.
    readDates(sav, map);
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup))) {
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null) {
        // Any zip entry whose path ends in that file name is merged, whatever folder it sits in.
        if (!e.getName().endsWith("stationz_conquistas.txt")) continue;
        // The reader wraps the zip stream directly, so it reads only the current entry's bytes.
        BufferedReader r = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
        for (String l; (l = r.readLine()) != null; ) addDate(l, map);
      }
    } catch (Exception ignored) {
      // A read error in the backup returns before writing, so the local file stays as it was.
      return;
    }
    // Output is one "name value" line per name; lines that addDate dropped do not come back.
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> en : map.entrySet())
      out.append(en.getKey()).append(' ').append(en.getValue()).append('\n');
    // A failed write is swallowed; the file may then be incomplete.
    try (FileOutputStream os = new FileOutputStream(sav)) {
      os.write(out.toString().getBytes("UTF-8"));
    } catch (Exception ignored) {
    }
  }

  private static void readDates(File f, Map<String, String> into) {
    // A missing local file simply leaves the map as it was.
    if (!f.isFile()) return;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String l; (l = r.readLine()) != null; ) addDate(l, into);
    } catch (Exception ignored) {
    }
  }

  private static void addDate(String line, Map<String, String> into) {
    // Only lines that split into exactly two fields on single spaces are kept; anything else is
    // ignored.
    String[] a = line.trim().split(" ");
    if (a.length != 2) return;
    String old = into.get(a[0]);
    // Keeps the smaller value by String.compareTo: with "a 20" stored and "a 15" read, "15"
    // replaces it, while "a 30" is ignored.
    if (old == null || a[1].compareTo(old) < 0) into.put(a[0], a[1]);
  }

  /* ------------------------------------------------------------------ files */

  /** Files menu — opens the import page. */
  private void filesMenu() {
    // The files entry and the primary button for a missing folder both end here.
    importPage();
  }

  /**
   * Import page: pick the base NSP, the update NSP and prod.keys, then start
   * the one-shot import.
   */
  private void importPage() {
    // Ignored while a job runs, so a second import cannot start.
    if (importing) return;
    DsDialog.Builder b = DsDialog.with(this)
        .icon("download").title(getString(R.string.nsp_title)).wide();
    b.text(getString(R.string.nsp_intro));
    // Three picker rows, for slots 0 to 2; slot 3 in nspUris has no row on this page.
    int[] rows = {R.string.nsp_base, R.string.nsp_update, R.string.nsp_prod};
    int[] codes = {PICK_BASE, PICK_UPDATE, PICK_PROD};
    for (int i = 0; i < 3; i++) {
      final int code = codes[i];
      // Each row shows the chosen file's name, or a placeholder when empty; the icon switches to a
      // check once a file is chosen.
      String val = nspNames[i] != null ? nspNames[i] : getString(R.string.nsp_none);
      b.rowAction(getString(rows[i]), val,
          nspUris[i] != null ? "check" : "file-text",
          getString(R.string.nsp_choose), () -> pickNspFile(code));
    }
    b.note(getString(R.string.nsp_note));
    b.button("download", getString(R.string.nsp_start), () -> {
      // All three files are required before the import starts.
      if (nspUris[0] != null && nspUris[1] != null && nspUris[2] != null) {
        importNsp();
      } else {
        // Lists the missing rows' labels joined by ", ", e.g. base and keys missing gives "<base>,
        // <keys>".
        StringBuilder miss = new StringBuilder();
        for (int i = 0; i < rows.length; i++)
          if (nspUris[i] == null)
            miss.append(miss.length() > 0 ? ", " : "").append(getString(rows[i]));
        // importPage is handed to the alert as its callback so the page can come back after the
        // alert.
        DsDialog.alert(this, getString(R.string.nsp_missing, miss.toString()),
            "", this::importPage);
      }
    });
    b.button("x", getString(R.string.ds_close), null);
    // Kept so pickNspFile can close this page.
    importDialog = b.show();
  }

  private void pickNspFile(int code) {
    // The page is closed before the picker; onActivityResult builds a fresh one with the new
    // selection.
    if (importDialog != null) importDialog.dismiss();
    // Any file type is allowed, limited to openable documents, and the result comes back under the
    // row's pick code.
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*"), code);
  }

  private String displayName(Uri uri) {
    try (Cursor c = getContentResolver()
        .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // Takes the provider's display name when the query returns a row.
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (RuntimeException ignored) {
    }
    // Falls back to the URI's last path segment on a null or empty cursor, or when the query
    // throws.
    return uri.getLastPathSegment();
  }

  /** Runs the whole import on a background thread, progress on the status bar. */
  private void importNsp() {
    // Set before the thread starts, so refresh and importPage already see it as busy.
    importing = true;
    screen.setBar(Notice.Variant.INFO, getString(R.string.nsp_importing), "0%", null);
    // The URIs are copied into locals on the UI thread before the worker starts.
    final Uri base = nspUris[0], update = nspUris[1], keys = nspUris[2], title = nspUris[3];
    new Thread(() -> {
      // Single-element array so the progress lambda can update the time of its last post.
      final long[] last = {0};
      try {
        File out = NspImport.run(LauncherActivity.this, base, update, keys, title,
            (phase, done, total) -> {
              long now = System.currentTimeMillis();
              // The first callback always posts, since last starts at 0.
              if (now - last[0] < 500) return; // throttle UI posts
              last[0] = now;
              String label = "romfs".equals(phase) ? getString(R.string.nsp_phase_romfs)
                  : "shaders".equals(phase) ? getString(R.string.nsp_phase_shaders)
                  : getString(R.string.nsp_phase_scan);
              // Percent and megabytes come from done and total: done 52,428,800 of total
              // 104,857,600 shows "50%  (50 / 100 MB)", as the shift by 20 divides by 1,048,576.
              // When total is 0, only the phase label is shown.
              String val = total > 0
                  ? label + "  " + (100 * done / total) + "%  ("
                      + (done >> 20) + " / " + (total >> 20) + " MB)"
                  : label;
              runOnUiThread(() -> screen.setBar(Notice.Variant.INFO,
                  getString(R.string.nsp_importing), val, null));
            });
        // On success the output folder becomes the new root, back on the UI thread.
        runOnUiThread(() -> {
          root = out.getPath();
          try {
            // A save error is shown, but the steps below still run, so the new root is kept for
            // this session.
            folder.save(root);
          } catch (IOException e) {
            DsDialog.alert(this, getString(R.string.error_save, e.getMessage()));
          }
          importing = false;
          // Selections are cleared only on success; after a failure they stay, so the import can
          // be retried.
          Arrays.fill(nspUris, null);
          Arrays.fill(nspNames, null);
          refresh();
          say(getString(R.string.import_done));
        });
      } catch (Exception e) {
        // On failure, importing is cleared and the card redrawn before the error is shown.
        runOnUiThread(() -> {
          importing = false;
          refresh();
          DsDialog.alert(this, getString(R.string.import_failed,
              String.valueOf(e.getMessage())));
        });
      }
    }, "nsp-import").start();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_CLOUD) {
      // Achievements are merged only when the gate reports that a backup was restored.
      if (data != null && data.getBooleanExtra("br.com.stationz.cloud.RESTORED", false)) {
        mergeAchievements();
      }
      // The game opens after any cloud gate result, including a cancel.
      openGame();
      return;
    }
    // Turns the pick code into its slot, 0 to 3.
    if (req >= PICK_BASE && req <= PICK_TITLE) {
      int i = req - PICK_BASE;
      // A cancelled or empty pick keeps the earlier choice for that slot.
      if (res == RESULT_OK && data != null && data.getData() != null) {
        nspUris[i] = data.getData();
        nspNames[i] = displayName(data.getData());
      }
      // The import page is reopened after every pick, whether or not a file was chosen.
      importPage();
    }
  }
}
