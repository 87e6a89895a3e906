// Stand-in for Google Mobile Ads (com.google.android.gms.ads) so the project builds without it.
package com.google.android.gms.ads.interstitial;

/** A full-screen ad; only declared by the settings screen, never loaded. */
public abstract class InterstitialAd {
}
