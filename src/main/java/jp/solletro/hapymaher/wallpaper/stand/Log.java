package jp.solletro.hapymaher.wallpaper.stand;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Log {

    /**
     * Stays false until setDebugable runs, so d and e drop all output before that.
     */
    static boolean debugable = false;

    static void setDebugable(Context context) {
        debugable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void d (String tag,String msg) {
        if (debugable) {
            android.util.Log.d(tag, msg);
        }
    }

    static void e (String tag,String msg) {
        if (debugable) {
            android.util.Log.e(tag, msg);
        }
    }
}
