package adrt;

import android.content.Context;

/**
 * Stand-in for the debugging IDE's log reader, which that IDE adds to the builds it makes. The IDE
 * is a host and is not rebuilt here: outside it there is no log to hand on, so this does nothing.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String debuggerPackageName) {
    }
}
