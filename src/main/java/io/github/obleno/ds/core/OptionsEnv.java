package io.github.obleno.ds.core;

import java.util.List;

/** Game-side environment: the engine asks instead of importing. */
public interface OptionsEnv {

    /** Visibility: a row with a non-empty flag only enters the tree when this is true. */
    boolean flag(String flag);

    /** Subtitle of a cards tile. */
    String cardSub(String key, int index);

    /** Live set of a {@link OptionSpec#dynamic} choice row, in display order. */
    List<OptionSpec.Choice> choices(String key);

    /** Non-null = the row is disabled with this caption. */
    String disabledReason(String key);

    /** Non-null and non-empty = shown as the row's value text instead of the stored value. */
    String external(String key);

    /** True while this row's restart-required setting differs from the one the game is
     *  currently running with. */
    boolean restartPending(String key);
}
