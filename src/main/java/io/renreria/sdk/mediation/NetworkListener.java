/*
 * rebuild gets the MediationManager; @NotNull makes Kotlin callers see its parameter as non-null.
 */
package io.renreria.sdk.mediation;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, so a lambda can implement it; the manager is never null.
 */
public interface NetworkListener {
    void rebuild(@NotNull MediationManager manager);
}
