// Stand-in for Google Mobile Ads (com.google.android.gms.ads) so the project builds without it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Banner slot; no ad is ever served, so it never reports a load and stays as its owner left it. */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stored but never called, unlike the real AdView.
     */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Nothing is requested: onAdLoaded is never called. */
    public void loadAd(AdRequest request) {
    }
}
