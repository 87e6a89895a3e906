// Stand-in for Google Mobile Ads (com.google.android.gms.ads) so the project builds without it.
package com.google.android.gms.ads;

/** Ad events; the stand-in never raises any. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
