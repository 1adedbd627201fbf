package cn.cyvetia.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.task.MainHandlers;

/**
 * Toasts for the whole app. The text forms use the application context; every toast is shown on
 * the main thread, whichever thread asks for it. Empty text shows nothing.
 */
public class Toaster {
    private static void toast(final Context context, final String text, final int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MainHandlers.getMainHandler().post(show);
        }
    }

    public static void show(String text) {
        toast(StoragePaths.getContext(), text, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(String text) {
        show(text);
    }

    public static void showWarning(String text) {
        show(text);
    }

    public static void showError(String text) {
        show(text);
    }

    public static void showLong(String text) {
        toast(StoragePaths.getContext(), text, Toast.LENGTH_LONG);
    }

    /**
     * Shows the error message of a failed request (the server's message, or the exception text
     * for the 503/417 the client reports itself); without a message, the status code. Every
     * caller passes true for the last argument; nothing says what false would change.
     */
    public static void showError(Context context, int statusCode, String message, boolean toast) {
        toast(context, TextUtils.isEmpty(message) ? String.valueOf(statusCode) : message, Toast.LENGTH_SHORT);
    }

}
