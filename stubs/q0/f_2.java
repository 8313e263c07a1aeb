// Stand-in for the ad SDK's ad request and its builder (a_2): it holds the network extras,
// keyed by adapter class. The ad service itself is not rebuilt.
package q0;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class f_2 {

    public final Map<Class<?>, Bundle> networkExtras;

    f_2(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class a_2 {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** Adds extras for one ad network adapter. */
        public a_2 b(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        /** Builds the request. */
        public f_2 c() {
            return new f_2(new HashMap<>(networkExtras));
        }
    }
}
