package io.github.obleno.ds.core;

/** Persistence port: the only way the engine touches storage. */
public interface ValueStore {

    /**
     * May return null for a missing key. The engine reads that as "", off or 0.
     */
    String get(String key);

    void set(String key, String value);

    /** Resets every stored value of one tab itself. TRUE = handled (the engine then skips
     *  its per-row default loop for this tab); FALSE = the engine applies the row defaults. */
    boolean resetTab(String tabKey);
}
