package cn.cyvetia.task;

import android.os.Handler;
import android.os.Looper;

/**
 * The Handler of the main thread, for work that must run there.
 */
public class MainHandlers {
    private static Handler mainHandler = null;

    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
