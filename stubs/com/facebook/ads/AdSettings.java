// Stand-in for an ad network's settings: setDataProcessingOptions is accepted and does nothing.
// The ad service itself is not rebuilt.
package com.facebook.ads;

public class AdSettings {

    /**
     * Empty here; the real SDK keeps these options for its ad requests.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
