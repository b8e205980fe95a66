// Stand-in for the media library's logging helper: errors go to android.util.Log.
package logging;

import android.util.Log;

public final class Assertions {
    private Assertions() {}

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
