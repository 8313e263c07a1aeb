// Stand-in for the ad SDK's banner view: a plain View that keeps the request it was handed
// and shows no ad. The ad service itself is not rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import q0.f_2;

public class AdView extends View {

    /** The last request handed to b(), or null. */
    public f_2 request;
    public boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a banner for the request. */
    public void b(f_2 request) {
        this.request = request;
    }

    /** Destroys the banner. */
    public void a() {
        destroyed = true;
    }
}
