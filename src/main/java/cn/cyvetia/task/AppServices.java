package cn.cyvetia.task;

import android.os.Handler;
import android.os.Message;

import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.NearbyApi;
import cn.cyvetia.util.AppUtils;

/**
 * The background thread of a process's start-up, cache and location jobs. Message 202 is the
 * delayed start-up the main service sends 10 s after it starts: it runs DelayedInitTask, which the
 * chat process's CoreService posts itself. Message 200, sent by CacheManager every seventh location
 * fix in the main process, reports the current position to the server (NearbyApi.updateUserGps).
 * It runs on TaskManager's thread, the process's one background thread.
 */
public class AppServices {
    private static AppServices instance = null;
    private final Handler handler;

    private AppServices() {
        handler = new Handler(TaskManager.getInstance().getHandler().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 202) {
                    new DelayedInitTask().run();
                } else if (msg.what == 200) {
                    CacheManager location = CacheManager.getInstance();
                    NearbyApi.updateUserGps(location.getLongitude(), location.getLatitude(),
                            AppUtils.joinWithAt(location.getProvince(), location.getCity(), location.getDistrict(), location.getStreet()), null);
                }
            }
        };
    }

    public static synchronized AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
