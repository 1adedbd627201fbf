package cn.cyvetia.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The process's one background thread for short jobs, such as loading the API catalogue for
 * ApiUrls; AppServices handles its messages on the same thread.
 */
public class TaskManager {
    private static TaskManager instance = null;
    private final Handler handler;

    private TaskManager() {
        HandlerThread thread = new HandlerThread("task-manager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
