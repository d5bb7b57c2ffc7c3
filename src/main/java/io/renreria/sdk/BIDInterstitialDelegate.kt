/*
 * Lets interstitial callbacks be used wherever a fullscreen delegate is expected.
 */
package io.renreria.sdk

interface BIDInterstitialDelegate : BIDFullscreenDelegate {
}
