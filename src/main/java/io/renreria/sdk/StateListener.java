package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, so a lambda can implement it; the state string is never null.
 */
public interface StateListener {
    void stateChanged(@NotNull String state);
}
