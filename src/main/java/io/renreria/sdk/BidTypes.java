/*
 * Holds three non-null string constants naming bid types: bid, rate and CPM.
 */
package io.renreria.sdk;

import org.jetbrains.annotations.NotNull;

public final class BidTypes {
    @NotNull
    public static final String BID_TYPE = "BID";
    @NotNull
    public static final String RATE_TYPE = "RATE";
    @NotNull
    public static final String CPM_TYPE = "CPM";
}
