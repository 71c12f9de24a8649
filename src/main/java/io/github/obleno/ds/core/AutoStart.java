package io.github.obleno.ds.core;

/**
 * Decide se a tela Inicio aparece ou se a entrada dispara direto.
 */
public final class AutoStart {

    /** Janela de confirmacao, em milissegundos. */
    public static final long CONFIRM_MS = 15_000L;

    private AutoStart() {
    }

    public enum Decision {
        HOME,
        START,
        HOME_AFTER_FAILURE
    }

    /**
     * Checks run in order: disabled, non-single or pinned home always give HOME, even when
     * blocked; START needs fresh and not blocked.
     */
    public static Decision decide(boolean enabled, boolean fresh, boolean single,
                                  boolean homePinned, boolean blocked) {
        if (!enabled || !single || homePinned) return Decision.HOME;
        if (blocked) return Decision.HOME_AFTER_FAILURE;
        return fresh ? Decision.START : Decision.HOME;
    }
}
