// Stand-in for the ad SDK's initialisation status, handed to
// OnInitializationCompleteListener.onInitializationComplete. It carries nothing.
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real interface declares getAdapterStatusMap().
 */
public interface InitializationStatus {
}
