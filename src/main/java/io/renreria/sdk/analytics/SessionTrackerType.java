/*
 * Enumerates three session tracker kinds, one each for load, show and bid.
 */
package io.renreria.sdk.analytics;

public enum SessionTrackerType {
    BIDSessionTrackerType_Load,
    BIDSessionTrackerType_Show,
    BIDSessionTrackerType_Bid
}
