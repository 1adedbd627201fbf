package cn.cyvetia.worker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.NearbyApi;

/**
 * Background thread of the main process. Message 200, sent by CacheManager every seventh location
 * fix, reports the current position to the server (NearbyApi.updateUserGps).
 */
public class BackgroundWorker {
    private static BackgroundWorker instance = null;
    private final Handler handler;

    private BackgroundWorker() {
        HandlerThread thread = new HandlerThread("background-worker");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    CacheManager location = CacheManager.getInstance();
                    StringBuilder address = new StringBuilder();
                    for (String part : new String[]{location.getProvince(), location.getCity(), location.getDistrict(), location.getStreet()}) {
                        if (part != null) {
                            address.append(part);
                        }
                    }
                    NearbyApi.updateUserGps(location.getLongitude(), location.getLatitude(), address.toString(), null);
                }
            }
        };
    }

    public static synchronized BackgroundWorker getInstance() {
        if (instance == null) {
            instance = new BackgroundWorker();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
