// Stand-in for the ad SDK's entry point: a(Context, listener) "initialises" the SDK and at once
// calls the listener back with an initialisation status. The ad service itself is not rebuilt.
package q0;

import android.content.Context;

import v0.b_2;
import v0.c_2;

public class o_2 {

    public static void a(Context context, c_2 listener) {
        listener.a(new b_2());
    }
}
