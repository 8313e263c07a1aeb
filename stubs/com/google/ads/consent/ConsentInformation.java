// Stand-in for the ad consent SDK: h() answers a plain fixed true, as for a user whose
// location is unknown. The consent service itself is not rebuilt.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public boolean h() {
        return true;
    }
}
