// Stand-in for Google Mobile Ads (com.google.android.gms.ads) so the project builds without it.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the real interface's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
