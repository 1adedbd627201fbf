package cn.cyvetia.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * The background thread of a process's start-up and cache jobs. Message 202 is the delayed
 * start-up the main service sends 10 s after it starts: it runs DelayedInitTask, which the chat
 * process's CoreService posts itself.
 */
public class AppServices {
    private static AppServices instance = null;
    private final Handler handler;

    private AppServices() {
        HandlerThread thread = new HandlerThread("app-services");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 202) {
                    new DelayedInitTask().run();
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
