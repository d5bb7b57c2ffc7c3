package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, so a lambda can implement it; the mediator is never null.
 */
public interface WaterfallListener {
    void onWaterfallChanged(@NotNull AdMediator mediator);
}
