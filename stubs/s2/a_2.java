// Stand-in for an outside library call made on each resume (d(Activity)); the app's code shows
// nothing of its work, so this does nothing.
package s2;

import android.app.Activity;

public class a_2 {

    public static void d(Activity activity) {
    }
}
