// Stand-in for the ad SDK's entry point: initialize(Context, listener) "initialises" the SDK and
// at once calls the listener back with an initialisation status. The ad service itself is not
// rebuilt.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once; the real SDK calls back asynchronously once initialisation ends.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
