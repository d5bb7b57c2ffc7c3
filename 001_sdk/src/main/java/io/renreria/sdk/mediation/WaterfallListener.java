package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, so a lambda can implement it; the event is never null.
 */
public interface WaterfallListener {
    void onEvent(@NotNull MediationNetworks event);
}
