package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Single-method interface, so a lambda can implement it; the response string is never null.
 */
public interface StateListener {
    void onResult(@NotNull String bidResponse);
}
