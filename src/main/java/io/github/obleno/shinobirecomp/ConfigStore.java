/*
 * Keeps settings as NAME=value lines in config.txt inside a chosen folder, using the KEYS table to
 * map each setting key to its file name, seeded default and type. setFolder points the store at a
 * folder and appends any missing defaults. After that, get and set re-read the whole file on every
 * call, so nothing parsed is cached. get normalizes the raw text by type. set rewrites the file
 * without the old lines for that name and appends the new value, where an empty stored value means
 * the line is removed. Read and write errors are swallowed, so a failed read looks like an empty
 * file.
 */
package io.github.obleno.shinobirecomp;

import io.github.obleno.ds.core.ValueStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** Settings rows persisted as NAME=value lines in config.txt. */
final class ConfigStore implements ValueStore {
    /**
     * Type drives normalization: "choice" passes text through, "bool_default_on" reads anything
     * but "0" as "1", and every other type reads only "1" as "1". A null default makes get fall
     * back to "".
     */
    private static final String[][] KEYS = {
            // key, config.txt name, seeded default (null = not written), type
            {"display_res", "NX_DISPLAY_RES", "auto", "choice"},
            {"ui_stretch", "NX_UI_STRETCH", "1", "bool"},
            // Rendering
            {"handheld", "NX_HANDHELD", "1", "choice"},
            {"render_height", "render_height", "540", "choice"},
            {"render_scale", "render_scale", null, "choice"},
            {"fxaa", "fxaa", "0", "bool"},
            {"fsr", "fsr", "0", "bool"},
            {"fsr_sharpness", "fsr_sharpness", null, "choice"},
            {"fps_cap", "NX_FPS_CAP", null, "choice"},
            {"frameskip", "NX_FRAMESKIP", "0", "choice"},
            // GPU pipelining depth.
            {"pipelined", "NX_PIPELINED", "2", "choice"},
            {"mem_limit", "NX_MEM_LIMIT_GB", null, "choice"},
            {"affinity", "NX_AFFINITY", "3", "choice"},
            {"chunk_draws", "NX_SUBMIT_CHUNK_DRAWS", null, "choice"},
            // On unless the file holds 0; only written when turned off.
            {"pipeline_cache", "NX_PIPELINE_CACHE", null, "bool_default_on"},
            {"gpu_turbo", "NX_GPU_TURBO", "0", "bool"},
            // Touchscreen
            {"touch", "NX_TOUCH_OVERLAY", "1", "bool"},
            {"xbox", "NX_XBOX_LAYOUT", null, "bool"},
            // Output
            {"mute", "NX_MUTE", null, "bool"},
            {"show_fps", "NX_SHOW_FPS", "0", "bool"},
            // Not shown as a row, but seeded "1".
            {null, "NX_NATIVE", "1", "hidden"},
    };

    /**
     * Null until setFolder gets a non-null folder; while null, get returns table defaults and set
     * does nothing.
     */
    private File dir;

    /**
     * Seeds defaults on each non-null call, so switching folders also fills the new folder's
     * config.txt.
     */
    void setFolder(String folder) {
        dir = folder == null ? null : new File(folder);
        if (dir != null) writeDefaults();
    }

    boolean hasFolder() { return dir != null; }

    private File file() { return dir == null ? null : new File(dir, "config.txt"); }

    /**
     * Linear scan by key; the hidden NX_NATIVE row has a null key and so is never returned here.
     */
    private static String[] entry(String key) {
        for (String[] e : KEYS) if (key.equals(e[0])) return e;
        return null;
    }

    /**
     * Any read error empties the partial result, so callers cannot tell a failed read from a
     * missing file.
     */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        File f = file();
        if (f == null || !f.isFile()) return out;
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) out.add(line);
        } catch (Exception ignored) {
            out.clear();
        }
        return out;
    }

    /**
     * The first trimmed line starting with name + "=" wins; e.g. "  fxaa=1 " yields "1".
     */
    private String raw(String name) {
        for (String line : lines()) {
            String t = line.trim();
            if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
        }
        return null;
    }

    /**
     * Replaces the whole file, one '\n'-terminated UTF-8 line per entry; failures are dropped
     * silently.
     */
    private void write(List<String> lines) {
        File f = file();
        if (f == null) return;
        try (FileOutputStream out = new FileOutputStream(f)) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) sb.append(line).append('\n');
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    /** Appends every seeded default not already in the file. */
    private void writeDefaults() {
        List<String> lines = lines();
        boolean dirty = false;
        // A stored NX_NATIVE=0 is dropped so the seeded "1" is written below.
        if ("0".equals(raw("NX_NATIVE"))) {
            List<String> kept = new ArrayList<>();
            for (String line : lines) if (!line.trim().startsWith("NX_NATIVE=")) kept.add(line);
            lines = kept;
            dirty = true;
        }
        for (String[] e : KEYS) {
            if (e[2] == null) continue;
            boolean present = false;
            // A name counts as present on a prefix match anywhere, even with an empty value like
            // "fxaa=".
            for (String line : lines) present |= line.trim().startsWith(e[1] + "=");
            if (!present) {
                lines.add(e[1] + "=" + e[2]);
                dirty = true;
            }
        }
        // The file is only rewritten when a line was dropped or appended.
        if (dirty) write(lines);
    }


    @Override
    public String get(String key) {
        String[] e = entry(key);
        // Unknown keys read as "0" rather than null.
        if (e == null) return "0";
        String v = raw(e[1]);
        // e.g. fps_cap absent gives "" (choice), while pipeline_cache absent gives "" and then
        // "1".
        if (v == null) v = e[2] != null ? e[2] : "";
        switch (e[3]) {
            case "choice":
                return v;
            case "bool_default_on":
                return v.equals("0") ? "0" : "1";
            default:
                return v.equals("1") ? "1" : "0";
        }
    }

    @Override
    public void set(String key, String value) {
        String[] e = entry(key);
        if (e == null || file() == null) return;
        String stored;
        switch (e[3]) {
            case "choice":
                stored = value == null ? "" : value;
                break;
            case "bool_default_on":
                // Turning it on stores "" so the line is deleted, because absence already reads as
                // on.
                stored = "1".equals(value) ? "" : "0";
                break;
            default:
                stored = "1".equals(value) ? "1" : "0";
                break;
        }
        // Drops every line for this name, duplicates included, and keeps the rest in order, so the
        // new value lands at the end.
        List<String> kept = new ArrayList<>();
        for (String line : lines()) {
            if (!line.trim().startsWith(e[1] + "=")) kept.add(line);
        }
        // A null or empty choice removes the line, so get falls back to the table default.
        if (!stored.isEmpty()) kept.add(e[1] + "=" + stored);
        write(kept);
    }

    @Override
    public boolean resetTab(String tab) {
        // No per-tab reset exists here; always reports false.
        return false;
    }
}
