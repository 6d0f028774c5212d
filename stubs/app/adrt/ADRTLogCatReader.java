// Stand-in for the on-device IDE's log bridge, which that IDE's build injects and no registry
// serves. The app only calls onContext to hand it the context; here the call does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideId) {
    }
}
