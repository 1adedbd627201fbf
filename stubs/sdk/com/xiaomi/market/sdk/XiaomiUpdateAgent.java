// Stand-in for the Xiaomi market update SDK's XiaomiUpdateAgent (not served by any registry), an app-store
// service: there is no store behind it, so every check reports that no update is there (status 1) to the
// listener, on the main thread after update() returns, and there is never an update to arrange.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {

    private static final int NO_UPDATE = 1;
    private static XiaomiUpdateListener listener;

    /** No update is ever found, so none is ever fetched, on Wi-Fi or not. */
    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    /** No update is ever found, so there is no dialog to pop up. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(XiaomiUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        final XiaomiUpdateListener checking = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (checking != null) {
                    checking.onUpdateReturned(NO_UPDATE, null);
                }
            }
        });
    }

    public static void arrange() {
    }
}
